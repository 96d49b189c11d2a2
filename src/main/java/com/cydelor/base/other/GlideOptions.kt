package com.cydelor.base.other

import com.bumptech.glide.request.RequestOptions

/** The app's Glide request options (what Glide's generated API would name GlideOptions). */
class GlideOptions : RequestOptions()
