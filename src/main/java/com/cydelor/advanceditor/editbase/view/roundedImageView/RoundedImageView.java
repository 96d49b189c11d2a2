package com.cydelor.advanceditor.editbase.view.roundedImageView;

import android.graphics.Bitmap;

public class RoundedImageView {
    public void setImageBitmap(Bitmap a) { }
}
