/*
 * Opens the face-combine or combine-edit screen for an auto-effect task through the router. For
 * each task element, both paths take the effect image path when the element reports a valid effect
 * image, and the target image path otherwise. They stop without navigating when no path is found
 * or the task has no template item. openFaceCombine reads the current task from
 * ComponentAutoEffectJob, while openCombineEdit takes one as an argument and clears the job's
 * pending flag after navigating.
 */
package com.cydelor.base.manager

import androidx.fragment.app.FragmentActivity
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.RouterHelper
import com.cydelor.base.component.ComponentAutoEffectJob
import com.cydelor.base.component.TaskInfo
import com.cydelor.base.util.ARouterHelper

object AutoEffectNavigator {

    fun openFaceCombine(activity: BaseEditActivity) {
        val job = ComponentAutoEffectJob.getTaskInfo() ?: return
        val galleryPaths = ArrayList<String?>()
        job.elements?.forEach {
            val path = if (it.valideEffectImage()) it.localImageEffectPath else it.localImageTargetPath
            // Empty or null paths are skipped, so an element with neither image adds nothing.
            if (!path.isNullOrEmpty()) {
                galleryPaths.add(path)
            }
        }
        // The collected paths only prove that at least one element has an image; the route
        // receives the elements themselves.
        if (galleryPaths.isEmpty() || job.templateItem == null) {
            return
        }
        val postcard = RouterHelper.getInstance().build("/gallery/facecombinetask")
            .withFloat("compound_ratio", job.templateItem!!.calcVideoRatio)
            .withString("compound_resource", job.templateItem!!.localPath)
            .withString("face_fusion_from", "arg_from_home_or_detail_to_pre_edit_mv")
            .withParcelableArrayList("compound_elements_list", job.elements)
            .withParcelable("key_mv_entry_info", job.templateItem!!)
        ARouterHelper.navigateWithTransition(postcard,activity,209714)
    }

    fun openCombineEdit(activity: FragmentActivity, info: TaskInfo?) {
        if (info == null) return
        val galleryPaths = ArrayList<String?>()
        info.elements?.forEach {
            val path = if (it.valideEffectImage()) it.localImageEffectPath else it.localImageTargetPath
            if (!path.isNullOrEmpty()) {
                galleryPaths.add(path)
            }
        }
        // ensureLocalPath must return true, so a template without a usable local file stops
        // navigation here.
        if (galleryPaths.isEmpty() || info.templateItem == null || !info.templateItem!!.ensureLocalPath(activity)) {
            return
        }
        RouterHelper.getInstance().build("/edit/combineedit")
            .withParcelable("template_category_type_detail", info.templateItem!!.categoryDetail)
            .withInt("template_category_type", info.templateItem!!.categoryType)
            .withStringArrayList("gallerylist", galleryPaths)
            .withParcelableArrayList("elementList", info.elements)
            .withString("resource", info.templateItem!!.localPath)
            .withInt("template_image_size", info.templateItem!!.imageNum)
            .withParcelable("key_mv_entry_info", info.templateItem!!)
            .apply {
                ARouterHelper.navigateOptional(this, activity)
            }
        // Reached only after navigation is attempted; the early returns above leave the pending
        // flag as it was.
        ComponentAutoEffectJob.setTaskPending(false)
    }

}
