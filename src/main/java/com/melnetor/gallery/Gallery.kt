package com.melnetor.gallery

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Opens a photo picker: Gallery.build(count).addIntent(intent).exec(context, requestCode, picker)
 * starts [picker] with the intent's extras and the number of photos to pick; the picker answers
 * the request with the chosen path.
 */
class Gallery private constructor(private val count: Int) {
    private val extras = Intent()

    fun addIntent(intent: Intent): Gallery {
        intent.extras?.let { extras.putExtras(it) }
        return this
    }

    fun exec(context: Context, requestCode: Int, picker: Class<out Activity>) {
        val intent = Intent(context, picker).putExtras(extras).putExtra(EXTRA_COUNT, count)
        if (context is Activity) {
            context.startActivityForResult(intent, requestCode)
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        const val EXTRA_COUNT = "gallery_pick_count"

        @JvmStatic
        fun build(count: Int) = Gallery(count)
    }
}
