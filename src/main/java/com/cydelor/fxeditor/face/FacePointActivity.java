/*
 * Lets the user place the face, eyes and mouth on a stretched picture and returns them scaled to
 * picture pixels. onCreate loads the bitmap through the overridable loadBitmap and stacks a FIT_XY
 * ImageView and a FacePointDisplayView in one frame, so both share a size. After layout it seeds a
 * centered face. confirm maps the shown points back to bitmap coordinates.
 */
package com.cydelor.fxeditor.face;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.ui.FacePointDisplayView;
import com.cydelor.fxeditor.BitmapCache;
import com.cydelor.fxeditor.R;

/**
 * Lets the user place the eyes and mouth by hand when no face was found. The picture comes from
 * the bitmap cache ("editoract_uniq_key"); the result carries "face_info" in picture pixels and
 * the "target_mode" to open.
 */
public class FacePointActivity extends Activity {
    protected Bitmap bitmap;
    protected FacePointDisplayView pointView;
    private ImageView imageView;

    protected Bitmap loadBitmap() {
        // A missing key is passed to the cache as -1.
        return BitmapCache.getInstance().take(getIntent().getIntExtra("editoract_uniq_key", -1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bitmap = loadBitmap();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout stage = new FrameLayout(this);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(bitmap);
        stage.addView(imageView);
        pointView = new FacePointDisplayView(this, null);
        stage.addView(pointView);
        // Weight 1 with zero height gives the frame all the height the button leaves; children of
        // a FrameLayout fill it by default, so the picture and the points share one box.
        root.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setId(R.id.editor_button_confirm);
        done.setText(R.string.dialog_str_yes);
        done.setOnClickListener(v -> confirm());
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        root.setGravity(Gravity.CENTER);
        setContentView(root);
        // Posted so it runs after layout, when the point view has its real size.
        pointView.post(this::placeDefaultPoints);
    }

    /** Starts from a face in the middle of the view. */
    private void placeDefaultPoints() {
        int w = Math.max(1, pointView.getWidth());
        int h = Math.max(1, pointView.getHeight());
        // A square half the shorter side wide, centered: a 1080x1200 view gives size 540 and the
        // rect from (270,330) to (810,870).
        int size = Math.min(w, h) / 2;
        pointView.setFaceInfo(FaceInfo.fromFaceRect(new Rect((w - size) / 2, (h - size) / 2,
                (w + size) / 2, (h + size) / 2)));
    }

    private Rect toPicture(Rect r, float sx, float sy) {
        return r == null ? null : new Rect((int) (r.left * sx), (int) (r.top * sy), (int) (r.right * sx), (int) (r.bottom * sy));
    }

    protected void confirm() {
        FaceInfo shown = pointView.getFaceInfo();
        // With no points or no picture, the screen closes as cancelled.
        if (shown == null || bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Separate x and y factors undo the FIT_XY stretch: a 1000x2000 bitmap in a 500x800 view
        // gives 2 and 2.5, so the view point (100,100) becomes (200,250); max(1, ...) avoids a
        // division by zero before layout.
        float sx = bitmap.getWidth() / (float) Math.max(1, pointView.getWidth());
        float sy = bitmap.getHeight() / (float) Math.max(1, pointView.getHeight());
        FaceInfo info = new FaceInfo(toPicture(shown.face, sx, sy), toPicture(shown.eye1, sx, sy),
                toPicture(shown.eye2, sx, sy), toPicture(shown.mouth, sx, sy));
        Intent data = new Intent();
        data.putExtra("face_info", info);
        // Passes back the caller's target mode, or 0 when the caller gave none.
        data.putExtra("target_mode", getIntent().getIntExtra("target_mode", 0));
        setResult(RESULT_OK, data);
        finish();
    }
}
