/*
 * Full-screen tutorial player whose subclasses only name an asset video path. onCreate inflates
 * the layout and initViews copies the asset into app storage on first use, then gives that file
 * path to the VideoView. A cover image with a play action is hidden once the video is prepared,
 * shown again when it completes, and tapping it starts playback. Playback starts in onResume and
 * stops in onDestroy, and onPause finishes the activity, so leaving the screen closes the
 * tutorial. The boolean extra "isAuto" only controls whether the cover is shown at first.
 */
package com.cydelor.advanceditor.photoedit.course;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.base.util.FileUtil;

import java.io.File;

public abstract class CourseBaseActivity extends Activity implements View.OnClickListener {
    protected String videoPath;
    protected VideoView videoView;
    protected ImageView coverView;
    protected boolean autoPlay = false;

    protected abstract String getVideoPath();

    /**
     * Maps an asset path to the same relative path under getFilesDir, for example
     * "course/slim.mp4" to filesDir/course/slim.mp4. An existing file is reused as it is, and a
     * null context or any failure returns the raw asset path instead.
     */
    public static String getAssetFilePath(Context context, String assetPath) {
        if (context != null) {
            try {
                String filePath = context.getFilesDir().getAbsolutePath() + "/" + assetPath;
                if (new File(filePath).exists()) {
                    return filePath;
                } else {
                    // 首次使用时把 assets 中的文件复制到应用私有目录
                    FileUtil.saveStreamToFile(filePath, context.getAssets().open(assetPath));
                    return filePath;
                }
            } catch (Throwable e) {
                Log.e("AssetsFileManager", "" + e);
                return assetPath;
            }
        } else {
            return assetPath;
        }
    }

    private void initViews() {
        autoPlay = getIntent().getBooleanExtra("isAuto", false);
        //Open a video.
        videoView = (VideoView) findViewById(R.id.vv_course);
        videoPath = getVideoPath();
        // These listeners are set before coverView is assigned, hence the null checks inside them.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if (coverView != null) coverView.setVisibility(View.GONE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (coverView != null) coverView.setVisibility(View.VISIBLE);
            }
        });
        // With a null or empty path, no video source is set.
        if (videoPath != null && !videoPath.isEmpty()) {
            String videoPathN = getAssetFilePath(this, videoPath);
            videoView.setVideoPath(videoPathN);
        }
        coverView = (ImageView) findViewById(R.id.iv_play);
        coverView.setOnClickListener(this);
        // autoPlay only decides whether the cover is shown at first; playback is started in
        // onResume in either case.
        coverView.setVisibility(autoPlay ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_play) {
            // A tap starts playback only when the video is not already playing.
            if (videoView != null && !videoView.isPlaying()) {
                videoView.start();
                coverView.setVisibility(View.GONE);
            }
        } else if (view.getId() == R.id.btn_close) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_course);
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
        // Finishing here means the tutorial does not stay in the back stack once the screen leaves
        // the foreground.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.start();
        }
    }
}
