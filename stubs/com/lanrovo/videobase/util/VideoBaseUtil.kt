// Stand-in for the video base SDK's file-type helper (com.lanrovo.videobase.util): whether a path
// names a picture rather than a video.
package com.lanrovo.videobase.util

fun isImageSuffix(path: String?): Boolean =
    listOf(".jpg", ".jpeg", ".png", ".webp", ".bmp", ".heic").any { path?.lowercase()?.endsWith(it) == true }
