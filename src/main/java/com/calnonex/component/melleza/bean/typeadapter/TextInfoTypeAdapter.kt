/*
 * Gson cannot construct the ITextInfo interface, so each such json value is read as a TextInfo
 * instead.
 */
package com.calnonex.component.melleza.bean.typeadapter

import com.calnonex.component.base.component.static_edit.icellview.ITextInfo
import com.calnonex.component.melleza.bean.TextInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a layout.json ITextInfo as a TextInfo.
 */
class TextInfoTypeAdapter : JsonDeserializer<ITextInfo> {
    /**
     * Deserializing to TextInfo rather than ITextInfo prevents recursion into this adapter.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ITextInfo =
        context.deserialize(json, TextInfo::class.java)
}
