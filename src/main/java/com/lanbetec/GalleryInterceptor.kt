package com.lanbetec

import callback.InterceptorCallback
import com.cydelor.base.album.AlbumBannerData
import interception.RouteInterceptor
import route.RouteBuilder

/**
 * The gallery module's interceptor. A home banner opens the gallery with its banner data
 * ("key_banner_single_data"); the gallery reads the template to make under "key_gallery_template",
 * so the banner's template is put there (a template "make" from the banner). Every route goes on.
 */
class GalleryInterceptor : RouteInterceptor {
    override fun init() {}

    override fun intercept(builder: RouteBuilder?, callback: InterceptorCallback?) {
        val extras = builder?.getExtras()
        if (builder?.getPath() == "/gallery/gallery" && extras != null && !extras.containsKey("key_gallery_template")) {
            extras.getParcelable<AlbumBannerData>("key_banner_single_data")?.let { banner ->
                builder.withParcelable("key_gallery_template", banner.template)
                    .withInt("key_gallery_opt", if (banner.template.imageNum > 1) 2 else 0)
                    .withString("key_intent_category_type", banner.template.category.toString())
                    .withString("key_extra_from", "banner")
            }
        }
        callback?.onContinue(builder)
    }
}
