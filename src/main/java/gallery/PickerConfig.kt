package gallery

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * How the gallery picks one item to replace a slot of the caller: [index] of the slot, whether a
 * video may be picked ([enableVideo], with the slot's [duration] in ms), the tab set ([tabs]: 1
 * photos, 273 photos and videos), whether its sound plays, whether the template is an AIGC one, and
 * the template category ([fillType]).
 */
@Parcelize
data class PickerConfig(
    val index: Int = 0,
    val enableVideo: Boolean = false,
    val duration: Long = 0,
    val tabs: Int = 1,
    val playAudio: Boolean = false,
    val isAigcTemplate: Boolean = false,
    val fillType: Int = -1,
) : Parcelable
