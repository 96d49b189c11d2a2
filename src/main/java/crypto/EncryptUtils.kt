package crypto

import java.security.MessageDigest

object EncryptUtils {
    /** Lower-case hex MD5 of the UTF-8 text (the sign of signed server calls). */
    @JvmStatic
    fun getMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
