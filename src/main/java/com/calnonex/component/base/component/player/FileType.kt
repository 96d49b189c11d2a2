/*
 * Maps each player file type to its file name extension, such as ".mp4".
 */
package com.calnonex.component.base.component.player

enum class FileType(val value: String) {
    JPG(".jpg"),
    MP4(".mp4")
}
