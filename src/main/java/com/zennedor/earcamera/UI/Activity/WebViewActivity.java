/*
 * Loads the page whose address arrives in the "url" intent extra into a WebView with JavaScript
 * and DOM storage enabled, with a back button that closes the screen.
 */
package com.zennedor.earcamera.UI.Activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zennedor.earcamera.R;

public class WebViewActivity extends AppCompatActivity {
    private ImageView back_imageview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // The address is read once here and loaded at the end of onCreate.
        String url = getIntent().getStringExtra("url");
        setContentView(R.layout.activity_web_view);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        back_imageview = findViewById(R.id.back_imageview);
        back_imageview.setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // Enables scripts and web storage so that pages depending on them can render.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        //设置不用系统浏览器打开,直接显示在当前Webview
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
