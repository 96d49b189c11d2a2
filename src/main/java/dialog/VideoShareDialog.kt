/*
 * A dialog built in code, with a title and one full-width button. A tap on the button copies the
 * video at the set path into the media store, opens the system chooser with an ACTION_SEND intent
 * for that entry, tells the listener and closes. setVideoPath has to come before the tap, or the
 * button does nothing; release drops the listener reference.
 */
package dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cydelor.base.util.MediaStoreUtils
import listener.ShareDialogListener
import picture.editor.pictureeditor.pics.fx.R
import java.io.File

/**
 * Offers the finished template video for sharing: "Share" hands it (through the gallery) to the
 * apps that take videos.
 */
class VideoShareDialog(private val activity: Activity) : Dialog(activity, R.style.HomeDialogTheme) {

    /**
     * Told of the shared path after the chooser opens; cleared by release.
     */
    private var listener: ShareDialogListener? = null
    private var videoPath: String? = null

    init {
        // 20 dp in pixels, used for the padding and the button's top margin; at density 2.0 this
        // is 40 px.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            setBackgroundResource(R.drawable.home_dialog_bg)
            addView(TextView(activity).apply {
                setText(R.string.share_video_title)
                setTextColor(activity.resources.getColor(R.color.home_text_primary))
            })
            addView(TextView(activity).apply {
                id = R.id.share_video_button
                setText(R.string.share_video_button)
                gravity = Gravity.CENTER
                setTextColor(activity.resources.getColor(R.color.home_text_primary))
                setBackgroundResource(R.drawable.home_btn_primary)
                // The whole share flow runs from this click.
                setOnClickListener { share() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * activity.resources.displayMetrics.density).toInt()).apply { topMargin = pad })
        })
    }

    fun setShareListener(listener: ShareDialogListener?) {
        this.listener = listener
    }

    fun setVideoPath(path: String) {
        videoPath = path
    }

    private fun share() {
        // With no path set the tap is ignored and the dialog stays open.
        val path = videoPath ?: return
        // When the media store copy yields no uri nothing is sent, the listener is not told and
        // the dialog stays open.
        val uri = MediaStoreUtils.saveToMediaStore(activity, path, File(path).name, MediaStoreUtils.VIDEO) ?: return
        // The read grant lets the receiving app open the media store entry through the uri.
        val send = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_send_to)))
        // Called as soon as the chooser is started, not when an app is picked, so it also fires if
        // the user backs out of the chooser.
        listener?.onVideoShared(path)
        dismiss()
    }

    /**
     * Only drops the listener; it does not dismiss the dialog.
     */
    fun release() {
        listener = null
    }
}
