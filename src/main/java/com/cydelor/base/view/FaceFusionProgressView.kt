/*
 * A ConstraintLayout that inflates a data-bound layout into itself and feeds it three
 * MutableLiveData fields: avatar path, progress and tip text. The public setters only write those
 * fields, and the binding turns the changes into views. The binding reacts to later LiveData
 * updates only once setOwner has given it a lifecycle owner, so that call belongs right after
 * construction. The companion's static helpers load a circular image and choose between the given
 * text and the success string.
 */
package com.cydelor.base.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.cydelor.base.LayoutIds
import com.cydelor.base.StringIds
import com.cydelor.common.utils.Logger2
import rb.FaceFusionProgressBinding

/**
 * Shows the avatar, progress and tips of a face fusion task; its state is kept in
 * [MutableLiveData] fields that are handed to the [FaceFusionProgressBinding].
 */
class FaceFusionProgressView : ConstraintLayout {

    /**
     * Delegates with defStyleAttr 0, so initBinding runs exactly once per instance.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    ) {
        initBinding()
    }

    companion object {

        @JvmStatic
        fun loadImage(view: ImageView, path: String?) {
            // A null path starts no Glide request, so the view keeps whatever image it already
            // shows.
            if (path != null) {
                Glide.with(view.context)
                        .load(path)
                        .circleCrop()
                        .into(view)
            }
        }

        // Once the progress reaches 100 the given text is replaced by the success string.
        @JvmStatic
        fun setProgressText(view: TextView, text: String?, progress: Int) {
            // For example, progress 100 or 150 shows the success string, while 99 shows the given
            // text, and a null text clears it.
            if (progress >= 100) {
                view.text = view.context.resources.getString(StringIds.success)
            } else {
                view.text = text
            }
        }
    }

    private lateinit var binding: FaceFusionProgressBinding

    private val success by lazy {
        resources.getString(StringIds.success)
    }

    private val progress = MutableLiveData<Int>()

    private val avatar = MutableLiveData<String>()

    private val tips = MutableLiveData<String>()

    private fun initBinding() {
        // attachToParent is true, so the inflated layout is added as a child of this view.
        binding = DataBindingUtil.inflate(
                LayoutInflater.from(context),
                LayoutIds.faceFusionProgress,
                this,
                true
        )

        elevation = 0f

        // The binding gets these same LiveData instances, so every later value written by the
        // setters reaches the layout.
        binding.setProgress(progress)
        binding.setAvatar(avatar)
        binding.setTips(tips)
    }

    fun setAvatar(path: String?) {
        Logger2.debug("FaceFusionProgressView", "devtag::debug Avatar path=$path")
        // A null or empty path is ignored, and the previous avatar stays.
        if (!TextUtils.isEmpty(path)) {
            avatar.value = path
        }
    }

    fun setOwner(owner: LifecycleOwner) {
        // Without this the binding does not observe the LiveData fields, and later setter calls do
        // not update the views.
        binding.setLifecycleOwner(owner)
    }

    fun setProgress(newProgress: Int) {
        Logger2.debug("FaceFusionProgressView", "devtag::debug progress $newProgress")
        // setValue must be called on the main thread.
        progress.value = newProgress
    }

    /**
     * Writes the same field as setTips, so whichever of the two runs last decides the shown tip.
     */
    fun setProgressMvTips(tip: String) {
        tips.value = tip
    }

    fun setTips(tip: String) {
        tips.value = tip
    }
}
