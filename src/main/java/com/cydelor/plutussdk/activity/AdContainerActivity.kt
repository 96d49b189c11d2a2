package com.cydelor.plutussdk.activity

/** Holds a splash ad of the networks that draw into a view of their own (Mintegral, TopOn). */
class AdContainerActivity : AdSceneActivity() {
    override fun prepare() = addSkipButton()
}
