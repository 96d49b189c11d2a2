package launcher

import android.app.Activity
import com.cydelor.base.RouterHelper
import com.cydelor.base.album.Property
import com.cydelor.base.bean.isMv
import com.cydelor.base.util.ARouterHelper
import com.cydelor.store.extension.model.TemplateItem
import gallery.PickerConfig

/**
 * Opens the gallery (/gallery/gallery): to pick the photos a template is made with, or to pick one
 * item for a caller, which gets it back as the result of [requestCode] ("key_gallery_rp_data").
 */
object PickerLauncher {

    /** [isFromCitizenCard]: the picker is opened from the photo requirements notice. */
    @JvmStatic
    fun openTemplate(template: TemplateItem, activity: Activity, isFromCitizenCard: Boolean = false) {
        // MV templates take photos and videos; the others photos.
        val property = if (isMv(template.category)) Property(tabMode = 273, mediaMode = 17) else Property(mediaMode = 1)
        // A template of several photos opens the gallery as entry type 2, which offers the camera
        // tile (its capture runs in multi-select mode only); one photo, type 0.
        ARouterHelper.navigateOptional(
            RouterHelper.getInstance().build("/gallery/gallery")
                .withParcelable("key_gallery_template", template)
                .withParcelable("key_gallery_property", property)
                .withInt("key_gallery_opt", if (template.imageNum > 1) 2 else 0)
                .withString("key_intent_category_type", template.category.toString())
                .withString("key_extra_from", if (isFromCitizenCard) "notice" else "detail"),
            activity
        )
    }

    /** Picks one item for a slot of the caller as [config] says. */
    @JvmStatic
    fun launch(config: PickerConfig, activity: Activity, requestCode: Int, templateItem: TemplateItem? = null) {
        val property = Property(
            tabMode = if (config.enableVideo) config.tabs else 1,
            mediaMode = if (config.enableVideo) 17 else 1,
            startWithVideo = config.enableVideo && config.duration > 0,
        )
        val route = RouterHelper.getInstance().build("/gallery/gallery")
            .withParcelable("key_gallery_picker_config", config)
            .withParcelable("key_gallery_property", property)
            .withInt("key_gallery_opt", 1)
            .withString("key_extra_from", "replace")
        templateItem?.let { route.withParcelable("key_gallery_template", it) }
        route.navigateForResult(activity, requestCode)
    }

    /** The picking of one photo. */
    @JvmStatic
    fun getLauncher(): PickerConfig = PickerConfig()

    @JvmStatic
    fun pickImage(config: PickerConfig, activity: Activity, requestCode: Int) = launch(config, activity, requestCode)
}
