package launcher

import android.app.Activity
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import com.cydelor.store.extension.model.TemplateItem

/**
 * Starts making a template: the photo picker for it, after the photo requirements notice for
 * templates that work on a face.
 */
object TemplateLauncher {

    /** Face fusion (103, 105), face driving (104, 106), AIGC (110), live portrait (111), AI photo (1800). */
    private val FACE_CATEGORIES = setOf(103, 104, 105, 106, 110, 111, 1800)

    @JvmStatic
    fun launch(item: TemplateItem, activity: Activity) {
        if (item.category in FACE_CATEGORIES) {
            ARouterHelper.navigateOptional(
                RouterHelper.getInstance().build("/gallery/facenotice").withParcelable("key_mv_entry_info", item),
                activity
            )
        } else {
            PickerLauncher.openTemplate(item, activity, false)
        }
    }
}
