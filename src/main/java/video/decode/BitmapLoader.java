package video.decode;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.cydelor.base.rcycleply.video.ShortVideoDrawable;

/** The drawable of a decoded short video file: its frames come from the file's decoder. */
public class BitmapLoader extends ShortVideoDrawable {
    public BitmapLoader(Context context, FrameSource source, Transformation<Bitmap> transformation,
            int width, int height, Bitmap firstFrame) {
        super(context, source, transformation, width, height, firstFrame);
    }
}
