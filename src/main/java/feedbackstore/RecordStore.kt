/*
 * Appends each feedback record, serialized by Gson, to one JSON array file under the app's private
 * files directory, and rewrites the whole file on every save.
 */
package feedbackstore

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.cydelor.other.setting.feedback.FeedbackRecord
import java.io.File

/**
 * Keeps the submitted feedback on the device, newest last, in files/feedback/records.json.
 */
object RecordStore {

    fun file(context: Context) = File(context.filesDir, "feedback/records.json")

    @JvmStatic
    fun save(context: Context, record: FeedbackRecord?) {
        if (record == null) return
        val file = file(context)
        // A missing, empty or unparseable file yields a new empty array, so the first save starts
        // the list.
        val all = runCatching { JsonParser.parseString(file.readText()).asJsonArray }.getOrElse { JsonArray() }
        all.add(Gson().toJsonTree(record))
        // Creates the feedback folder before writing, since writeText cannot create missing
        // directories.
        file.parentFile?.mkdirs()
        file.writeText(all.toString())
    }
}
