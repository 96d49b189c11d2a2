package com.cydelor.common.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Loads a picture from a URL or path into an image view. */
public class ImageLoader {
    public void loadImage(Context context, String url, ImageView view) {
        Glide.with(context).load(url).into(view);
    }
}
