/*
 * Lets Gson fill an IAction value, which it cannot instantiate as an interface, by reading the
 * json as an Action.
 */
package com.calnonex.component.melleza.bean.typeadapter

import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.melleza.bean.Action
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a layout.json IAction as a Action.
 */
class ActionTypeAdapter : JsonDeserializer<IAction> {
    /**
     * Asking for Action, not IAction, keeps this adapter from being called again on the same json.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): IAction =
        context.deserialize(json, Action::class.java)
}
