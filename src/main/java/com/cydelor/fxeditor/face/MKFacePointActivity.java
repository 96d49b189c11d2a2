package com.cydelor.fxeditor.face;

import android.graphics.Bitmap;

import com.cydelor.advanceditor.editbase.util.EditCache;

/** Placing the face by hand for the makeup editor: the picture is the makeup working copy. */
public class MKFacePointActivity extends FacePointActivity {
    @Override
    protected Bitmap loadBitmap() {
        Bitmap bitmap = EditCache.cachedBitmap;
        if (bitmap != null && getIntent().getBooleanExtra("mirror", false)) {
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.preScale(-1, 1);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        }
        return bitmap;
    }
}
