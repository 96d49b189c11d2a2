// Stand-in for the native face animation encoder's job (com.cydelor.faceanimtool.encoder): the face
// picture, the driven video pieces and audio to lay it into, and the video to write.
package com.cydelor.faceanimtool.encoder

data class AnimateBlendConfig(
    val imagePath: String,
    val videos: List<String>?,
    val audioPath: String?,
    val outputPath: String,
)
