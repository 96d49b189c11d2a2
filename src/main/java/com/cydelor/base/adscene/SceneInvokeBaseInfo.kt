package com.cydelor.base.adscene

import java.io.Serializable

/** The parameters a scene request carries: the scene's id. */
data class SceneInvokeBaseInfo(
    var sceneId: String? = null,
) : Serializable
