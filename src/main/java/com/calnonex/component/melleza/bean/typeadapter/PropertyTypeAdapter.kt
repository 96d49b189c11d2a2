/*
 * Gives Gson a concrete class for IProperty values: the json is read as a Property.
 */
package com.calnonex.component.melleza.bean.typeadapter

import com.calnonex.component.base.component.static_edit.icellview.IProperty
import com.calnonex.component.melleza.bean.Property
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a layout.json IProperty as a Property.
 */
class PropertyTypeAdapter : JsonDeserializer<IProperty> {
    /**
     * Requesting Property rather than IProperty stops Gson from invoking this adapter recursively.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): IProperty =
        context.deserialize(json, Property::class.java)
}
