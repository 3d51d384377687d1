/*
 * Launch screen that gates the app on a privacy consent flag stored in SPUtil. When the flag is
 * already true, the consent panel is hidden and MainActivity opens after a short delay. Otherwise
 * Agree stores the flag and opens MainActivity, and Disagree closes the screen. initView also
 * turns the localized policy phrase in the consent text into a blue, non-underlined link that
 * opens the policy in WebViewActivity.
 */
package com.zennedor.earcamera.UI.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.SPUtil;
import com.zennedor.earcamera.Tool.SystemTool;

public class APPLaunchActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before moving on when consent is already stored.
     */
    private static final int SPLASH_DELAY = 200;
    private TextView content_textview;
    private TextView agree_button;
    private TextView disagree_button;
    private ConstraintLayout privacy_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // initView reads the same key. It only hides the panel, and navigation happens here.
        if(SPUtil.getInstance().getBoolean("rxh_is_agreen_privacy",false)){
            SystemTool.getInstance().printSystemVersionTest();

            // 显示启动页面
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 跳转到主界面
                    navigateToMainActivity();
                }
            }, SPLASH_DELAY);
        }


    }

    private void initView(){
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_applaunch);
        content_textview=findViewById(R.id.content_textview);
        agree_button=findViewById(R.id.agree_button);
        disagree_button=findViewById(R.id.disagree_button);
        privacy_layout=findViewById(R.id.privacy_layout);

        if(SPUtil.getInstance().getBoolean("rxh_is_agreen_privacy",false)){
            SystemTool.getInstance().printSystemVersionTest();
            privacy_layout.setVisibility(View.GONE);
        }

        //同意隐私政策
        agree_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 记录同意隐私政策的状态
                SPUtil.getInstance().put("rxh_is_agreen_privacy",true);
                navigateToMainActivity();
            }
        });

        //拒绝隐私政策
        disagree_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without storing anything, so the panel appears again on the next launch.
                finish();
            }
        });
        // 获取文本内容
        String text = content_textview.getText().toString();

        // 创建可点击的 SpannableStringBuilder
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        // 找出"隐私政策"的位置（这里假设文本是 "请您在点击同意前，仔细阅读并理解我们的隐私政策。"）
        int start = text.lastIndexOf(" 隐私政策");
        // end is computed even when start is -1. The next branch overwrites both values in that
        // case.
        int end =start+" 隐私政策".length();

        if(start<0){
            start = text.lastIndexOf(" 隱私政策");
            end = start + " 隱私政策".length();
        }

        if(start<0){
            start = text.lastIndexOf("the Privacy Policy.");
            end = start + "the Privacy Policy.".length();
        }

        if(start<0){
            start = text.lastIndexOf(" politique de confidentialité.");
            end = start + " politique de confidentialité.".length();
        }

        if(start<0){
            start = text.lastIndexOf(" Datenschutzrichtlinie lesen.");
            end = start + " Datenschutzrichtlinie lesen.".length();
        }

        if(start<0){
            start = text.lastIndexOf("Politica sulla Privacy.");
            end = start + "Politica sulla Privacy.".length();
        }

        if(start<0){
            start = text.lastIndexOf("プライバシーポリシー");
            end = start + "プライバシーポリシー".length();
        }

        if(start<0){
            start = text.lastIndexOf(" 개인정보 처리방침을 ");
            end = start + " 개인정보 처리방침을 ".length();
        }

        if(start<0){
            start = text.lastIndexOf(" конфиденциальности.");
            end = start + " конфиденциальности.".length();
        }

        if(start<0){
            start = text.lastIndexOf(" la Política de Privacidad.");
            end = start + " la Política de Privacidad.".length();
        }

        // If no phrase matches, the method returns before the link is set up, and the text stays
        // plain and unclickable.
        if(start<0) return;
        // 设置可点击的 Span
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 处理点击事件
                Intent intent = new Intent(APPLaunchActivity.this, WebViewActivity.class);
                // 跳转到隐私政策页面
                intent.putExtra("url", "http://docs.example:8080/Files/HTML/PrivacyPolicy.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // 设置文本颜色为蓝色
                ds.setColor(Color.BLUE);
                // 去掉下划线
                ds.setUnderlineText(false);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置 TextView 的文本
        content_textview.setMovementMethod(LinkMovementMethod.getInstance());
        content_textview.setHighlightColor(Color.TRANSPARENT); // 点击时去除高亮
        // The spans are already attached, so setting the text shows the link.
        content_textview.setText(spannable);


    }

    private void navigateToMainActivity() {
        Intent intent = new Intent(APPLaunchActivity.this, MainActivity.class);
        // finish() removes the launch screen from the back stack, so Back from MainActivity does
        // not return here.
        startActivity(intent);
        finish();
    }

}
