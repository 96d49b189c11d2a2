package com.cydelor.other.setting.feedback

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.widget.TextView
import otherres.R

/**
 * The images picked for a feedback, at most [MAX_IMAGES]; the pick button shows how many.
 */
class PhotoSelector(private val activity: Activity, private val handler: Handler?) {

    private val picked = mutableListOf<Uri>()

    /** True while another image may be added. */
    val isAvailable: Boolean
        get() = picked.size < MAX_IMAGES

    fun addImage(uri: Uri) {
        if (!isAvailable || picked.contains(uri)) return
        picked.add(uri)
        handler?.post {
            activity.findViewById<TextView>(R.id.pick_image_button)?.text =
                activity.getString(R.string.feedback_add_image_count, picked.size, MAX_IMAGES)
        }
    }

    fun images(): List<Uri> = picked

    fun selectedImages(): List<String> = picked.map { it.toString() }

    companion object {
        const val MAX_IMAGES = 3
    }
}
