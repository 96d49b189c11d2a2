package video

import com.cydelor.base.rcycleply.video.ShortVideoDrawable

/** What Glide decodes a short video to: the drawable that plays it. */
typealias VideoData = ShortVideoDrawable
