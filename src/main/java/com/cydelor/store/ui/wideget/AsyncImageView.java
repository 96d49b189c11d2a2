/*
 * Image view that shows a loading drawable until real content is set, starting it as an animation
 * when it is an AnimationDrawable, and that can force its height from its width and a set aspect
 * ratio. Both constructors run initLoading. setBmpDefault swaps the placeholder and applies the
 * loading scale type. The loaded scale type and the download task are only held here for callers
 * to read through their getters.
 */
package com.cydelor.store.ui.wideget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.cydelor.store.R;
import com.cydelor.store.task.BitmapDownloadTask;

/**
 * 异步加载的 imageView。
 */
public class AsyncImageView extends AppCompatImageView {

    private BitmapDownloadTask bitmapDownloadTask = null;
    private Drawable bmpDefault = null;
    private ImageView.ScaleType loadedScaleType = ScaleType.CENTER_CROP;
    private ImageView.ScaleType loadingScaleType = ImageView.ScaleType.CENTER;
    /**
     * Width divided by height; 0 turns the fixed-ratio measuring off and leaves measuring to the
     * superclass.
     */
    private float aspect = 0;

    public void initLoading(Context con) {
        bmpDefault = con.getResources().getDrawable(R.drawable.anim_loading);
        setImageDrawable(bmpDefault);
        // CENTER is applied directly here; loadingScaleType has the same default, and a later
        // setBmpDefault call applies whatever loading type was set by then.
        setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = getDrawable();
        if (drawable instanceof AnimationDrawable) {
            final AnimationDrawable animDrawable = (AnimationDrawable)drawable;
            // Starting is posted to the view's queue so the animation begins once the view is
            // attached and drawing, not inside the constructor.
            post(new Runnable() {
                @Override
                public void run() {
                    animDrawable.start();
                }
            });
        }
    }


    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoading(context);
    }

    public AsyncImageView(Context context) {
        super(context);
        initLoading(context);
    }

    public BitmapDownloadTask getBitmapDownloadTask() {
        return bitmapDownloadTask;
    }

    public ScaleType getmLoadedScaleType() {
        return loadedScaleType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Only the width spec's size is used, and the height spec's mode is ignored in this
        // branch. Example: aspect 1.5 and width 300 give height 200; if the spec already offers
        // 200, the normal measure runs instead.
        if(aspect != 0 && width/aspect != height){
            setMeasuredDimension(width, (int) (width/aspect));
        }else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
    }

    public void setBmpDefault(Drawable bmpDefault) {
        this.bmpDefault = bmpDefault;
        // The placeholder replaces whatever image is shown now, not only the initial loading one.
        setImageDrawable(bmpDefault);
        setScaleType(loadingScaleType);
    }

    public void setLoadedScaleType(ImageView.ScaleType loadedScaleType) {
        this.loadedScaleType = loadedScaleType;
    }

    public void setLoadingScaleType(ImageView.ScaleType loadingScaleType) {
        this.loadingScaleType = loadingScaleType;
    }
}
