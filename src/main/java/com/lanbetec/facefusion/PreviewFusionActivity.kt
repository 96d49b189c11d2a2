package com.lanbetec.facefusion

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.bumptech.glide.Glide
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.manager.PageBackManager
import com.cydelor.base.view.aiface.AiFaceState
import com.cydelor.common.utils.GroupNameUtils
import com.cydelor.store.extension.model.TemplateItem
import immersion.ImmersionCallback
import picture.editor.pictureeditor.pics.fx.R

/**
 * The result of a face fusion or face driving template (route /gallery/fusionpreview): the saved
 * picture, or the saved video playing in a loop, under the template's name.
 */
class PreviewFusionActivity : BaseEditActivity(), ImmersionCallback {
    override fun getRouterPath() = "/gallery/fusionpreview"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_fusion)
        val path = intent.getStringExtra("fusion_resource_path")
        if (path.isNullOrEmpty()) {
            finish()
            return
        }
        val template = intent.getParcelableExtra<TemplateItem>("key_mv_entry_info")
        findViewById<TextView>(R.id.fusion_preview_title).text = GroupNameUtils.getShowName(template?.resShowName)
        findViewById<View>(R.id.fusion_preview_back).setOnClickListener { finish() }
        val image = findViewById<ImageView>(R.id.fusion_preview_image)
        val video = findViewById<VideoView>(R.id.fusion_preview_video)
        if (path.endsWith(".mp4", true)) {
            image.visibility = View.GONE
            video.setVideoPath(path)
            video.setOnPreparedListener { it.isLooping = true; video.start() }
        } else {
            video.visibility = View.GONE
            Glide.with(this).load(path).into(image)
        }
        // the face task's result is seen: no longer pending for home's dialog
        AiFaceState.onShare(path)
    }

    override fun onPause() {
        // The template preview shows its return ad by the screen the user comes back from.
        PageBackManager.setBackFrom("PreviewFusionActivity")
        super.onPause()
    }
}
