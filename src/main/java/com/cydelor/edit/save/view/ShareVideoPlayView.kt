/*
 * Lays out a preview frame, with a video view, an image view and a logo label stacked in it, above
 * a row of share channel labels. setData only stores the paths and options. initShareChannel fills
 * the row from the installed apps. showContent previews the first path as video or image, chosen
 * by its extension. share sends every path in one intent, using content uris from FileProvider,
 * then the media store, then a plain file uri. The lifecycle callbacks start, pause and stop the
 * video.
 */
package com.cydelor.edit.save.view

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.core.content.FileProvider
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import analytics.Analytics
import com.cydelor.edit.save.CombineShareActivity
import com.cydelor.edit.save.ShareTarget
import picture.editor.pictureeditor.pics.fx.R
import java.io.File

/**
 * Share content of a saved template: the video (or the first photo) plays on top, the share
 * channels sit below it. A channel sends the file to its app; "More" opens the system chooser.
 */
open class ShareVideoPlayView(context: Context) : LinearLayout(context),
    CombineShareActivity.ShareSurface, DefaultLifecycleObserver {

    companion object {
        /** The channels offered when their app is installed, in this order. */
        val TARGETS = listOf(
            ShareTarget(0, "Instagram", listOf("com.instagram.android")),
            ShareTarget(1, "TikTok", listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")),
            ShareTarget(2, "WhatsApp", listOf("com.whatsapp")),
            ShareTarget(3, "Facebook", listOf("com.facebook.katana")),
        )
    }

    /**
     * Only the first path is previewed, but every path is shared.
     */
    protected var paths: List<String> = emptyList()
    protected var templateName: String = ""
    protected var from: String? = null
    private var ratio = 1f
    private var showLogo = true
    private var category = 0

    protected val preview = FrameLayout(context)
    private val videoView = VideoView(context)
    private val imageView = ImageView(context)
    /**
     * The logo is drawn at the bottom-right of the preview in half-transparent white.
     */
    private val logoView = TextView(context).apply { setText(R.string.app_name_x); setTextColor(0x80FFFFFF.toInt()) }
    val channelRow = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER }

    init {
        orientation = VERTICAL
        preview.addView(videoView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        preview.addView(imageView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        preview.addView(logoView, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
        // The preview takes all height left over after the channel row (weight 1 with height 0).
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(channelRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Nothing is shown until showContent runs, and the channel row stays empty until
     * initShareChannel runs.
     */
    fun setData(paths: List<String>, templateName: String, from: String?, ratio: Float, showLogo: Boolean, category: Int) {
        this.paths = paths
        this.templateName = templateName
        this.from = from
        this.ratio = ratio
        this.showLogo = showLogo
        this.category = category
        logoView.visibility = if (showLogo) View.VISIBLE else View.GONE
    }

    /** The channels whose app is installed, then "More". */
    fun initShareChannel() {
        channelRow.removeAllViews()
        val pm = context.packageManager
        for (target in TARGETS) {
            // The first installed package of a target wins. If a target lists two packages and
            // only the second is installed, sharing goes to the second. A target with none
            // installed is skipped.
            val pkg = target.packageName.firstOrNull { pm.getLaunchIntentForPackage(it) != null } ?: continue
            addChannel(target.appName) { share(pkg) }
        }
        // "More" is always added last, so the row is never empty.
        addChannel(context.getString(R.string.share_more_p11)) { share(null) }
    }

    private fun addChannel(name: String, action: () -> Unit) {
        channelRow.addView(TextView(context).apply {
            text = name
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(24, 24, 24, 24)
            setOnClickListener { action() }
        })
    }

    fun showContent(play: Boolean, showChannels: Boolean) {
        channelRow.visibility = if (showChannels) View.VISIBLE else View.GONE
        // With no paths, the channel visibility still applies but the preview is left as it was.
        val path = paths.firstOrNull() ?: return
        if (isVideo(path)) {
            imageView.visibility = View.GONE
            videoView.setVideoPath(path)
            // Looping is set once the player is prepared, so the clip restarts on its own.
            videoView.setOnPreparedListener { it.isLooping = true }
            // When play is false the video is loaded but not started; onResume starts it later.
            if (play) videoView.start()
        } else {
            videoView.visibility = View.GONE
            imageView.setImageURI(Uri.fromFile(File(path)))
        }
    }

    fun hideLogo() {
        logoView.visibility = View.GONE
    }

    /**
     * Only a ".mp4" ending counts as video, in any letter case (so "clip.MP4" counts too); every
     * other path is treated as an image.
     */
    private fun isVideo(path: String) = path.endsWith(".mp4", true)

    /** Sends the files to [pkg], or to the system chooser when it is null. */
    fun share(pkg: String?) {
        // With nothing to share, no event is logged and no intent is sent.
        if (paths.isEmpty()) return
        Analytics.logEventWithParams("share_click", mapOf("templates" to templateName, "to" to (pkg ?: "more")))
        val uris = ArrayList(paths.map { uriOf(File(it)) })
        // The MIME type is taken from the first file alone.
        val video = isVideo(paths[0])
        // Several files go as one multiple send carrying a list of streams; a single file goes as
        // one stream.
        val intent = if (uris.size > 1) {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        } else {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        }
        intent.type = if (video) "video/mp4" else "image/*"
        // Lets the receiving app read the content uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            if (pkg != null) {
                context.startActivity(intent.setPackage(pkg))
            } else {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_send_to)))
            }
        } catch (e: ActivityNotFoundException) {
            toast.ToastUtils.show(context, R.string.share_failed)
        }
    }

    private fun uriOf(file: File): Uri = try {
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    } catch (e: IllegalArgumentException) {
        // a file outside the provider's folders (a public media folder) goes as its media store uri
        mediaUriOf(file) ?: Uri.fromFile(file)
    }

    /**
     * Looks up the row whose DATA column equals the file's absolute path, in the video or image
     * collection chosen by extension, and adds its id to that collection's uri. Returns null when
     * no row matches or the query gives no cursor, and the cursor is closed by use.
     */
    private fun mediaUriOf(file: File): Uri? {
        val base = if (isVideo(file.path)) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(base, arrayOf(MediaStore.MediaColumns._ID),
            MediaStore.MediaColumns.DATA + "=?", arrayOf(file.absolutePath), null)?.use {
            if (it.moveToFirst()) return ContentUris.withAppendedId(base, it.getLong(0))
        }
        return null
    }

    override fun onResume(owner: LifecycleOwner) {
        // Playback restarts only when the video view is in use (it is hidden for image previews)
        // and there is something to play.
        if (videoView.visibility == View.VISIBLE && paths.isNotEmpty()) videoView.start()
    }

    override fun onPause(owner: LifecycleOwner) {
        // Pauses only when playing.
        if (videoView.isPlaying) videoView.pause()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Stops playback.
        videoView.stopPlayback()
    }
}
