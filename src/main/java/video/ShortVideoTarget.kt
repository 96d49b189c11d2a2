package video

import android.widget.ImageView
import com.bumptech.glide.request.target.ImageViewTarget
import com.cydelor.base.rcycleply.video.ShortVideoDrawable

/** Shows a loaded short video in an image view; the video plays while the view's page runs. */
class ShortVideoTarget(view: ImageView) : ImageViewTarget<ShortVideoDrawable>(view) {
    override fun setResource(resource: ShortVideoDrawable?) {
        view.setImageDrawable(resource)
    }
}
