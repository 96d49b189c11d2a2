/*
 * Wraps a SeekBar with a progress label that follows the thumb sideways and fades after dragging
 * stops. Changes from the bar pass through the inner listener into setProgress(progress, true),
 * which updates the label's text and offset, then go on to any outside listener. Starting a drag
 * shows the label fully opaque and cancels a pending or running fade. Releasing schedules
 * hideRunnable, which fades the label over 600 ms two seconds later. The same fade is first
 * scheduled when the bar is about to be drawn for the first time.
 */
package com.cydelor.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.OneShotPreDrawListener;

import com.cydelor.fxeditor.R;

public class SeekBarLayout extends FrameLayout {
    private SeekBar seekBar;
    private TextView progressText;

    /**
     * Only stored for callers; nothing here applies it to the bar.
     */
    private int defaultValue;
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    private final ProgressTransformer defaultTransformer = new ProgressTransformer() {
        @Override
        public String format(int progress) {
            return String.valueOf(progress);
        }
    };
    /**
     * Turns progress into label text; it defaults to the plain number.
     */
    private ProgressTransformer progressTransformer = defaultTransformer;

    private ViewPropertyAnimator hideAnimator;

    public SeekBarLayout(Context context) {
        super(context);
        init();
    }

    public SeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // SeekBarLayout 只是 SeekBar 的一层封装, 在此基础上实现显示进度文字的功能
        LayoutInflater.from(getContext()).inflate(R.layout.edit_panel_seekbar, this, true);
        seekBar = findViewById(R.id.seekbar);
        // Fades the label two seconds after the bar's first draw, even if the user never touches
        // it.
        OneShotPreDrawListener.add(seekBar, () -> postDelayed(hideRunnable, 2000L));
        progressText = findViewById(R.id.tv_progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Passing true means setProgress does not set the bar again from the bar's own
                // callback.
                setProgress(progress, true);
                if (seekBarListener != null) {
                    seekBarListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (seekBarListener != null) {
                    seekBarListener.onStartTrackingTouch(seekBar);
                }
                onTrackingStart();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBarListener != null) {
                    seekBarListener.onStopTrackingTouch(seekBar);
                }
                onTrackingStop();
            }
        });
    }

    private void onTrackingStart() {
        // Drops a scheduled fade and stops a running one before showing the label fully opaque.
        removeCallbacks(hideRunnable);
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        progressText.setAlpha(1);
        progressText.setVisibility(View.VISIBLE);
    }

    private void onTrackingStop() {
        removeCallbacks(hideRunnable);
        // Each release restarts the two-second countdown.
        postDelayed(hideRunnable, 2000);
    }

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (hideAnimator != null) {
                hideAnimator.cancel();
            }
            // The fade leaves the label VISIBLE at alpha 0; onTrackingStart restores alpha to
            // bring it back.
            hideAnimator = progressText.animate().alpha(0f).setDuration(600);
            hideAnimator.start();
        }
    };

    public interface ProgressTransformer {
        String format(int progress);
    }

    public static class SimpleOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public void setDefaultProgressTransformer() {
        progressTransformer = defaultTransformer;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBarListener = listener;
    }

    public void setProgress(int progress, boolean fromUser) {
        // With fromUser false, the bar is moved first. If the value changes, the bar's listener
        // calls back here with true, so the text and offset are set again for the same value.
        if (!fromUser) {
            seekBar.setProgress(progress);
        }
        progressText.setText(progressTransformer.format(progress));

        // If the bar has no width yet, the offset waits for the next pre-draw. Returning false
        // there skips that frame, so the label is not first drawn unshifted.
        if (seekBar.getWidth() > 0) {
            setSeekBarTranslation(progress);
        } else {
            seekBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    setSeekBarTranslation(progress);
                    seekBar.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        }
    }

    public void setProgressTransformer(ProgressTransformer transformer) {
        progressTransformer = transformer;
    }

    private void setSeekBarTranslation(int progress) {
        int center = 50;
        // Maps progress 50 to no shift, and 0 or 100 to half the track width left or right. For
        // example, progress 75 on a 400 px track gives a ratio of 0.5 and shifts the label 100 px
        // right.
        float radio = (progress - center) * 1f / center;
        int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float tx = radio * width / 2;
        progressText.setTranslationX(tx);
    }

    public void setTextDisplay(TextView textDisplay) {
        // Null is ignored. Otherwise the given view replaces the built-in label, which is hidden.
        // The new label starts INVISIBLE, and later text, offsets and fades go to it.
        if (textDisplay == null) {
            return;
        }
        progressText.setVisibility(GONE);
        progressText = textDisplay;
        progressText.setVisibility(INVISIBLE);
    }
}
