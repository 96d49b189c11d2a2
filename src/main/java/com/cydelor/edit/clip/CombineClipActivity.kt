package com.cydelor.edit.clip

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.cydelor.base.BaseEditActivity
import com.cydelor.edit.DrawableRes
import com.cydelor.edit.EditResourceIds
import com.cydelor.edit.StringRes2
import com.cydelor.edit.music.bean.BeatMusicItem
import immersion.ImmersionCallback
import listener.MusicClipListener
import toast.ToastUtils

/**
 * Music clip page (/edit/combineclip): the music given as "audioInfo" is shown as a wave on which
 * the user picks where the template's music starts; clipping hands the clipped music back as
 * "audioInfo".
 * The clip is as long as "template_duration" (ms), 15 s when none is given.
 */
class CombineClipActivity : BaseEditActivity(), ImmersionCallback, MusicClipListener {

    private lateinit var clipView: MusicClipView

    override fun getPagePath(): String = "/edit/combineclip"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val item = intent.getSerializableExtra("audioInfo") as? BeatMusicItem
        if (item?.path.isNullOrEmpty()) {
            finish()
            return
        }
        // the first clip of a music is cut from the file it came with
        if (item!!.originalPath.isNullOrEmpty()) item.originalPath = item.path
        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        clipView = MusicClipView(this, null)
        root.addView(clipView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        root.addView(ImageView(this).apply {
            id = EditResourceIds.backButton
            setImageResource(DrawableRes.back)
            setOnClickListener { onBackPressed() }
        }, FrameLayout.LayoutParams(144, 144))
        setContentView(root)
        clipView.setOnMusicClipListener(this)
        clipView.setAudioInfo(item)
        clipView.setDuration(item.getDuration())
        clipView.setClipDurationTime(intent.getLongExtra("template_duration", DEFAULT_CLIP_MS))
        clipView.show()
    }

    override fun onSelectionChanged(time: Long) {}
    override fun onPlay() {}
    override fun onStopped() {}
    override fun onClipping(clipping: Boolean) {}
    override fun isClipEnabled(): Boolean = true

    /** Confirming hands back the music as it stands (the last clip, or the music as given). */
    override fun onConfirm() {
        onMusicItemSelected(clipView.getAudioInfo())
    }

    override fun onMusicItemSelected(item: BeatMusicItem?) {
        // the clip result comes from the music component's worker
        runOnUiThread {
            if (isActivityDestroyed()) return@runOnUiThread
            if (item == null) {
                ToastUtils.show(this, StringRes2.clipFailedMessage)
                return@runOnUiThread
            }
            setResult(Activity.RESULT_OK, Intent().putExtra("audioInfo", item))
            finish()
        }
    }

    override fun onDestroy() {
        if (::clipView.isInitialized) clipView.onDestroy()
        super.onDestroy()
    }

    companion object {
        private const val DEFAULT_CLIP_MS = 15_000L
    }
}
