/*
 * Builds a hidden, vertical music panel: a line naming the music in use and a row of text choices
 * for no music, local music, cloud music and closing. Choices that need another screen go to the
 * MusicViewCallback. The picked music comes back through handleActivityResult, which either asks
 * the callback to clip it or applies it at once through use(). Showing and hiding report the new
 * visibility to the callback.
 */
package com.cydelor.edit.view

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.calnonex.component.base.component.music.IMusicConfig
import com.cydelor.edit.R
import com.cydelor.edit.music.bean.BeatMusicItem
import musicpanel.MusicPanelView
import musicpanel.MusicViewCallback
import java.io.File

/**
 * The template editor's music panel: the music in use, and the choices no music, the template's
 * own (Default), local music and the music library. A picked music longer than the video goes to
 * the clip screen first; a shorter one, or a clip, is used as it is.
 */
class MusicPanel(context: Context) : LinearLayout(context), MusicPanelView {
    private var callback: MusicViewCallback? = null
    private val currentText = TextView(context).apply { setTextColor(0xFFFFFFFF.toInt()) }
    private var hasDefault = false

    init {
        orientation = VERTICAL
        setBackgroundColor(0xEE222222.toInt())
        visibility = View.GONE
        addView(currentText)
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER }
        // The none choice passes the literal path "None", with the localized label as the name
        // shown.
        row.addView(choice(R.string.edit_music_none_p11) { use("", "None", context.getString(R.string.edit_music_none_p11)) })
        row.addView(choice(R.string.edit_music_local_p11) { callback?.openLocalMusic() })
        row.addView(choice(R.string.edit_music_cloud_p11) { callback?.openCloudMusic() })
        // The use choice only hides the panel; it sends no music itself.
        row.addView(choice(R.string.edit_use) { hide() })
        addView(row)
    }

    private fun choice(text: Int, action: () -> Unit) = TextView(context).apply {
        setText(text)
        setTextColor(0xFFFFFFFF.toInt())
        setPadding(24, 24, 24, 24)
        setOnClickListener { action() }
    }

    private fun use(icon: String, path: String, name: String?) {
        // A given name wins; without one, the file name of the path shows, so /music/a.mp3 shows
        // a.mp3.
        currentText.text = name ?: File(path).name
        callback?.updateMusic(icon, path)
    }

    private fun hide() {
        // Returns early when already hidden, so the callback hears false only when the visibility
        // really changes.
        if (visibility != View.VISIBLE) return
        visibility = View.GONE
        callback?.onVisibilityChanged(false)
    }

    override fun setCallback(callback: MusicViewCallback?) {
        this.callback = callback
    }

    override fun setUp(config: IMusicConfig) {
        hasDefault = true
        // The label takes the config's file name first, then the last segment of its path; when
        // both are null, the text is set to null.
        currentText.text = config.filename ?: config.filePath?.let { File(it).name }
    }

    override fun show() {
        visibility = View.VISIBLE
        callback?.onVisibilityChanged(true)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, musicItem: BeatMusicItem?) {
        // Results that are not OK, a null item, and items with neither filePath nor path are all
        // ignored.
        if (resultCode != Activity.RESULT_OK || musicItem == null) return
        val path = musicItem.filePath ?: musicItem.path ?: return
        // Results of request 582 are always applied as they are; for other requests, music the
        // callback judges long enough goes to clipMusic and is not applied here.
        if (requestCode != 582 && callback?.isMusicLongEnough(musicItem) == true) {
            callback?.clipMusic(musicItem)
        } else {
            use("", path, musicItem.name)
        }
    }

    override fun onBackPressed(): Boolean {
        // Back is consumed only while the panel shows; the callback hears onCancel before the
        // panel hides.
        if (visibility != View.VISIBLE) return false
        callback?.onCancel()
        hide()
        return true
    }

    override fun onResume() = Unit

    override fun onPause() = Unit

    override fun onDestroy() {
        // Without a callback, later clicks and results reach no one.
        callback = null
    }
}
