/*
 * Plays one video whose URI string arrives in the "video_uri" intent extra, using the platform
 * media controller, with a back button that closes the screen. onPause captures the playback
 * position and whether the video was playing. Those two values are carried across recreation
 * through the saved-state bundle. onResume applies them by seeking and restarting unless the user
 * had paused. The prepared listener starts playback once the source is ready.
 */
package com.zennedor.earcamera.UI.Activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zennedor.earcamera.R;
import com.zennedor.earcamera.Tool.RXHLog;

public class LocalVideoPlayActivity extends AppCompatActivity {
    private VideoView videoView;
    private MediaController mMediaController;
    private ImageView back_imageview;
    private String video_uri;

    /**
     * Last known playback position in milliseconds, as returned by getCurrentPosition; zero means
     * start from the beginning.
     */
    private int mCurrentPosition = 0;
    /**
     * True when the video was not playing at the last onPause; it starts false, so a freshly
     * opened screen plays automatically.
     */
    private boolean mIsPause = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_local_video_play);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        back_imageview = findViewById(R.id.back_imageview);

        // get VideoView
        videoView = findViewById(R.id.videoView);
        // Attaching the controller gives the view its built-in play, pause and seek overlay.
        mMediaController = new MediaController(this);
        videoView.setMediaController(mMediaController);


    }

    private void initData() {
        video_uri = getIntent().getStringExtra("video_uri");
        Uri uri = Uri.parse(video_uri);
        videoView.setVideoURI(uri);
        // Starting only once prepared means start is never called before the source is ready; a
        // video paused by the user stays paused when it is prepared again.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (!mIsPause) {
                    videoView.start();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                RXHLog.logCustomMessage("播放完成");
            }
        });
        videoView.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On recreation this runs after onRestoreInstanceState, so the restored position and pause
        // flag are the ones applied here; on first launch it seeks to 0.
        videoView.seekTo(mCurrentPosition);
        if (!mIsPause) {
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCurrentPosition = videoView.getCurrentPosition();
        // This is read before pause() is called, because afterwards isPlaying would report false
        // and every resume would then stay paused.
        mIsPause = !videoView.isPlaying();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            // Stops playback in the view when the screen goes away.
            videoView.stopPlayback();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onPause has already paused the view and kept its position and state.
        outState.putInt("current_position", mCurrentPosition);
        outState.putBoolean("is_paused", mIsPause);

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The defaults of 0 and false match the fields' initial values, so a missing key behaves
        // like a fresh start.
        mCurrentPosition = savedInstanceState.getInt("current_position", 0);
        mIsPause = savedInstanceState.getBoolean("is_paused", false);
    }

    private void initListener() {
        // Back only finishes the activity; the lifecycle then runs onPause and onDestroy, which
        // pause and stop playback.
        back_imageview.setOnClickListener(v -> finish());


    }
}
