package bannerholder

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of a banner page that is a single image.
 */
class ImageHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
