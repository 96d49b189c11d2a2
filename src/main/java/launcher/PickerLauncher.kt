package launcher

import android.app.Activity
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import com.cydelor.store.extension.model.TemplateItem

/**
 * Opens the photo picker of the gallery (/gallery/gallery) for making a template.
 */
object PickerLauncher {

    /** [isFromCitizenCard]: the picker is opened from the photo requirements notice. */
    @JvmStatic
    fun openTemplate(template: TemplateItem, activity: Activity, isFromCitizenCard: Boolean = false) {
        ARouterHelper.navigateOptional(
            RouterHelper.getInstance().build("/gallery/gallery")
                .withParcelable("key_gallery_template", template)
                .withInt("key_gallery_opt", 0)
                .withString("key_intent_category_type", template.category.toString())
                .withString("key_extra_from", if (isFromCitizenCard) "notice" else "detail"),
            activity
        )
    }
}
