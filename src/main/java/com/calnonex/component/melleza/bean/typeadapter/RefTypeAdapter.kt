/*
 * Lets Gson read an IRef interface value by building a Ref from the same json.
 */
package com.calnonex.component.melleza.bean.typeadapter

import com.calnonex.component.base.component.static_edit.icellview.IRef
import com.calnonex.component.melleza.bean.Ref
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a layout.json IRef as a Ref.
 */
class RefTypeAdapter : JsonDeserializer<IRef> {
    /**
     * Naming Ref, not IRef, avoids this adapter calling itself.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): IRef =
        context.deserialize(json, Ref::class.java)
}
