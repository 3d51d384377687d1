/*
 * Settings screen that shows a single entry, the privacy policy, in a vertical list, with a back
 * button that closes it. Tapping the entry opens WebViewActivity and passes the page address in
 * its "url" extra.
 */
package com.zennedor.earcamera.UI.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennedor.earcamera.R;
import com.zennedor.earcamera.UI.Adapter.SetRecyclerviewAdapter;

import java.util.List;

public class SetActivity extends AppCompatActivity {
    private ImageView back_imageview;
    private RecyclerView recyclerview;
    private SetRecyclerviewAdapter setRecyclerviewAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set);
        // Pads the root view by the system bar insets, since edge-to-edge drawing would otherwise
        // let content run under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        back_imageview = findViewById(R.id.back_imageview);
        back_imageview.setOnClickListener(v -> finish());
        recyclerview = findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerview.setLayoutManager(linearLayoutManager);
        setRecyclerviewAdapter = new SetRecyclerviewAdapter();
        recyclerview.setAdapter(setRecyclerviewAdapter);
        // List.of builds an unmodifiable one-element list, so the only row the adapter receives is
        // the privacy policy label.
        List<String> array = List.of(getString(R.string.Privacy_Policy));
        setRecyclerviewAdapter.setData_array(array);
        setRecyclerviewAdapter.setOnItemClickListener(new SetRecyclerviewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // jump to privacy policy page
                Intent intent = new Intent(SetActivity.this, WebViewActivity.class);
                // The position argument is never checked, so any row added to the list above would
                // open this same page.
                intent.putExtra("url", "http://app-download.example:8080/Files/HTML/LifeCamPrivacy.html");
                startActivity(intent);
            }
        });
    }
}
