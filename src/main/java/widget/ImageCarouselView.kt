package widget

import android.content.Context
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide

/** A row of images (a native ad's several pictures) that scrolls sideways. */
class ImageCarouselView(context: Context) : HorizontalScrollView(context) {
    private val row = LinearLayout(context)

    init {
        addView(row)
    }

    /** Shows the images, each as high as the view and as wide as the width:height the ad gives. */
    fun setImageUrls(urls: List<String>, width: Int, height: Int) {
        row.removeAllViews()
        val h = if (layoutParams != null && layoutParams.height > 0) layoutParams.height else resources.displayMetrics.widthPixels * 9 / 16
        val w = if (width > 0 && height > 0) h * width / height else h
        for (url in urls) {
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            row.addView(image, LinearLayout.LayoutParams(w, h))
            Glide.with(image).load(url).into(image)
        }
    }
}
