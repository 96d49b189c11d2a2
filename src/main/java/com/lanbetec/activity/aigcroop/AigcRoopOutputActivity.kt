/*
 * Shows the file paths of the latest AI face results from AiFaceManager in a two-column grid
 * loaded by Glide. The back button just closes the screen. The regenerate button routes to the
 * face-AIGC gallery screen, marked as coming from the result, and then closes this one.
 */
package com.lanbetec.activity.aigcroop

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.navigateOptional
import com.cydelor.base.view.aiface.AiFaceManager
import com.cydelor.common.utils.DensityUtils
import picture.editor.pictureeditor.pics.fx.R

/**
 * The magic AI portraits of the last generation, two a row. "Generate again" goes back to the
 * generation screen for a new batch of the same template and photo.
 */
class AigcRoopOutputActivity : BaseEditActivity() {
    private class ResultHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aigc_roop_output)
        /**
         * Results without a resultPath are dropped, and the list is taken once at creation, so
         * later results do not appear until the screen is opened again.
         */
        val results = AiFaceManager.results().mapNotNull { it.resultPath }
        val list = findViewById<RecyclerView>(R.id.aigc_roop_results)
        list.layoutManager = GridLayoutManager(this, 2)
        list.adapter = object : RecyclerView.Adapter<ResultHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
                val image = ImageView(parent.context)
                // Uses half the parent's width and makes items 1.5 times that tall, so a 1080 px
                // list gives 540 and then 810 px; before layout the width is 0, so 240 dp is used.
                val size = parent.width / 2
                image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (size > 0) size * 3 / 2 else DensityUtils.dp2px(parent.context, 240f))
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                // The padding is 8 raw pixels, not dp, so it looks thinner on denser screens.
                image.setPadding(8, 8, 8, 8)
                return ResultHolder(image)
            }

            override fun onBindViewHolder(holder: ResultHolder, position: Int) {
                Glide.with(holder.image).load(results[position]).into(holder.image)
            }

            override fun getItemCount(): Int = results.size
        }
        findViewById<ImageView>(R.id.aigc_roop_back).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.aigc_roop_regenerate).setOnClickListener {
            RouterHelper.getInstance().build("/gallery/faceaigc")
                .withString("face_fusion_from", "ARG_FROM_FACEAIGC_RESULT")
                .navigateOptional(this)
            // Finishing after routing keeps this result screen off the back stack, so going back
            // from the new screen skips it.
            finish()
        }
    }
}
