/*
 * Shows a swipeable pager of the images passed in the "imageInfoList" extra. It opens at the index
 * given in "position" and shows a one-based counter such as 2/5 in the title. initData builds a
 * list of URI strings from the received items and hands it to the pager adapter. It then jumps to
 * the start page without animation and keeps the counter in step with page changes.
 */
package com.zennedor.earcamera.UI.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.RXHLog;
import com.zennedor.earcamera.UI.Adapter.ImagePagerAdapter;
import com.zennedor.earcamera.UI.Model.MediaModelInfo;

import java.util.ArrayList;
import java.util.List;

public class ViewPictureDetailActivity extends AppCompatActivity {
    private ViewPager2 viewPager;
    private ImagePagerAdapter adapter;
    private TextView tv_title;
    private ImageView back_imageview;
    private List<String> imageList;
    List<MediaModelInfo> media_model_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_view_picture_detail);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        back_imageview = findViewById(R.id.back_imageview);
        tv_title = findViewById(R.id.tv_title);
        viewPager = findViewById(R.id.viewPager);
        // A negative Z draws the pager beneath sibling views such as the back button and title.
        viewPager.setZ(-1);
    }

    private void initData() {

        media_model_list = (List<MediaModelInfo>) getIntent().getSerializableExtra("imageInfoList");
        int startPosition = getIntent().getIntExtra("position", 0);
        RXHLog.logCustomMessage("startPosition:"+startPosition);

        imageList = new ArrayList<>();
        for (MediaModelInfo mediaModelInfo : media_model_list) {
            // Only the string form of each URI is read; MediaLibraryCenterActivity fills it in
            // before serializing the list.
            imageList.add(mediaModelInfo.imageUriString);
        }

        adapter = new ImagePagerAdapter(this, imageList);
        viewPager.setAdapter(adapter);
        // Passing false jumps straight to the page instead of animating through the earlier ones.
        viewPager.setCurrentItem(startPosition, false);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                RXHLog.logCustomMessage("position:"+ position);
                updateIndicator(position);
            }
        });

        // Sets the counter for the start page directly rather than relying on the callback, which
        // was registered after the jump.
        updateIndicator(startPosition);
    }

    private void updateIndicator(int currentPosition) {
        // The counter is written only while the title is visible. For example, position 0 of 3
        // images shows 1/3.
        if(tv_title.getVisibility()==View.VISIBLE) {
            RXHLog.logCustomMessage("currentPosition:"+ currentPosition);
            tv_title.setText((currentPosition + 1) + "/" + imageList.size());
        }
    }

    private void initListener() {
        back_imageview.setOnClickListener(v -> finish());
    }

}
