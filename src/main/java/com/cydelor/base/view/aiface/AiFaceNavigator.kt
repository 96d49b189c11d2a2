/*
 * Routes the user to the AI face screens through RouterHelper, choosing between a result preview
 * and a new task from the state held in AiFaceState. openPendingResult is invoked by the start
 * dialog's confirm button: it reads the stored template, result and image paths and delegates to
 * openFusionPreview or openFaceFusionTask. Both build a route carrying the template as a
 * Parcelable under key_mv_entry_info and navigate through ARouterHelper.navigateOptional.
 */
package com.cydelor.base.view.aiface

import androidx.fragment.app.FragmentActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cydelor.base.AppConfigCache
import com.cydelor.base.RouterHelper
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.util.ARouterHelper

/**
 * 封装界面跳转代码
 */
object AiFaceNavigator {
    fun openPendingResult(context: FragmentActivity) {
        val template = AiFaceState.template
        // With no stored template nothing happens; the preview opens only when the task succeeded
        // and its saved path is non-empty, otherwise the task screen is opened again with the
        // stored image paths.
        if (template != null) {
            if (AiFaceState.isSuccess() && !AiFaceState.isSavedPathEmpty()) {
                openFusionPreview(
                    context,
                    AiFaceState.savedPath!!,
                    "open_face_fusion_from_dialog",
                    template
                )
            } else {
                openFaceFusionTask(
                    context,
                    AiFaceState.imagePaths,
                    template,
                    "open_face_fusion_from_dialog"
                )
            }
        }
    }

    @JvmStatic
    fun openFaceFusionTask(
        context: FragmentActivity,
        imagePath: List<String>,
        template: TemplateItem,
        from: String?
    ) {
        // An empty list exits before any navigation, which also guarantees that imagePath[0] below
        // exists.
        if (imagePath.isEmpty()) {
            return
        }
        // The chosen route is never navigated to; it only decides below whether bad template
        // parameters are logged. taskType 1 yields one of the two facefusion routes and every
        // other value a facedriven route.
        val taskType = when (AiFaceState.taskType) {
            1 -> {
                if (AppConfigCache.isFaceFusionAvailable(false)) {
                    "/gallery/facefusion"
                } else {
                    "/gallery/facefusionspeed"
                }
            }
            else -> {
                if (AppConfigCache.isFaceFusionAvailable(false)) {
                    "/gallery/facedriven"
                } else {
                    "/gallery/facedrivenspeed"
                }
            }
        }

        // Every task type lands on the same combine task screen; the type only changes how the
        // paths are passed.
        val navigation = RouterHelper.getInstance().build("/gallery/facecombinetask")
        navigation.withParcelable("key_mv_entry_info", template)
        if (from != null) {
            navigation.withString("face_fusion_from", from)
        }
        // Types 1 and 4 pass the whole list as an ArrayList; any other type passes just the first
        // path, so with paths [a, b] and taskType 2 only a is sent.
        if (AiFaceState.taskType == 1 || AiFaceState.taskType == 4) {
            // 多图
            navigation.withStringArrayList("intent_photo_path", ArrayList(imagePath))
        } else {
            // 单图
            navigation.withString("intent_photo_path", imagePath[0])
        }
        // Navigation happens before the check, so invalid parameters are reported but do not stop
        // the screen from opening.
        ARouterHelper.navigateOptional(navigation, context)
        // 打印参数错误
        if (!template.isValidAIFaceParams() && (taskType == "/gallery/facefusion" ||
                    taskType == "/gallery/facefusionspeed")
        ) {
            // 数据传递异常，记录ModelId、projectId、resId日志
            val exception = RuntimeException(
                "toOpenAiFace  error --> ModelId: " + template.modelId + ", ProjectId :"
                        + template.projectId + ", templateId : " + template.templateId + "resId : " + template.resId
                        + ", extraObject : " + template.extraObject?.toString()
            )
            // Only taskType 1 reaches this, because only it produces a facefusion route; the
            // exception is recorded, not thrown.
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
    }

    @JvmStatic
    fun openFusionPreview(context: FragmentActivity, savedPath: String, from: String?, template: TemplateItem) {
        // Category 106 goes to the combine task screen with the result under
        // face_driven_save_path, and every other category opens the fusion preview; the caller tag
        // uses key_mv_from on the preview and face_fusion_from on the task screen.
        if (template.category != 106) {
            val navigation = RouterHelper.getInstance().build("/gallery/fusionpreview")
                .withParcelable("key_mv_entry_info", template)
                .withString("fusion_resource_path", savedPath)
            if (from != null) {
                navigation.withString("key_mv_from", from)
            }
            ARouterHelper.navigateOptional(navigation, context)
        } else {
            val navigation = RouterHelper.getInstance().build("/gallery/facecombinetask")
                .withParcelable("key_mv_entry_info", template)
                .withString("face_driven_save_path", savedPath)
            if (from != null) {
                navigation.withString("face_fusion_from", from)
            }
            ARouterHelper.navigateOptional(navigation, context)
        }
    }
}
