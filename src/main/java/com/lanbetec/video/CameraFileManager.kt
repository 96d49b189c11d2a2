/*
 * Singleton holding the current camera capture; setting a non-null photoInfo also points
 * cameraFile at its _data path.
 */
package com.lanbetec.video

import android.util.Log
import com.cydelor.base.album.PhotoInfo
import com.cydelor.common.utils.Logger2
import java.io.File

object CameraFileManager {

    var cameraFile: File? = null
        set(value) {
            Log.d("CameraFileManager", "setCameraFile : $value")
            field = value
        }

    var photoInfo: PhotoInfo? = null
        set(value) {
            Logger2.log("CameraFileManager", "setPhotoInfo: $value")
            // A null photoInfo leaves cameraFile as it was.
            value?.let {
                cameraFile = File(it._data)
            }
            field = value
        }
}
