package target

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * A Glide target that ignores what it receives; subclasses override what they need.
 */
open class BaseTarget<T : Any> : CustomTarget<T>() {
    override fun onResourceReady(resource: T, transition: Transition<in T>?) {}

    override fun onLoadCleared(placeholder: Drawable?) {}
}
