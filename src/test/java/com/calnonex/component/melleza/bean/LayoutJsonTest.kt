/*
 * Parses a two-layer template with Gson, registering a type adapter for each of IRef, IAction,
 * ITextInfo and IProperty, and checks the canvas size, which layer can be replaced, the media
 * layer's reference and its action types.
 */
package com.calnonex.component.melleza.bean

import com.calnonex.component.base.component.static_edit.ActionType
import com.calnonex.component.base.component.static_edit.icellview.IAction
import com.calnonex.component.base.component.static_edit.icellview.IProperty
import com.calnonex.component.base.component.static_edit.icellview.IRef
import com.calnonex.component.base.component.static_edit.icellview.ITextInfo
import com.calnonex.component.melleza.bean.typeadapter.ActionTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.PropertyTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.RefTypeAdapter
import com.calnonex.component.melleza.bean.typeadapter.TextInfoTypeAdapter
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutJsonTest {
    /**
     * canvas_size is a string that must come out as x 720 and y 1280; m1 refs bg and lists a
     * segment_sky action and a filter with intensity 0.5.
     */
    private val json = """
        {"canvas_size":"{720,1280}","layers":[
          {"id":"bg","type":"image","path":"bg.png","constraints":[0,0,0,0]},
          {"id":"m1","type":"media","constraints":[0.1,0.2,0.3,0.2],
           "refs":[{"type":"image","id":"bg"}],
           "actions":[{"type":"segment_sky"},{"type":"filter","path":"f/warm","intensity":0.5}]}
        ]}
    """.trimIndent()

    @Test
    fun aTemplateLayoutLoadsWithItsLayersRefsAndActions() {
        // Gson cannot create an instance of an interface by itself, so each interface-typed field
        // needs its adapter here.
        val gson = GsonBuilder()
            .registerTypeAdapter(IRef::class.java, RefTypeAdapter())
            .registerTypeAdapter(IAction::class.java, ActionTypeAdapter())
            .registerTypeAdapter(ITextInfo::class.java, TextInfoTypeAdapter())
            .registerTypeAdapter(IProperty::class.java, PropertyTypeAdapter())
            .create()
        val layout = gson.fromJson(json, Layout::class.java)
        assertEquals(720, layout.canvasSize.x)
        assertEquals(1280, layout.canvasSize.y)
        val media = layout.layers[1]
        assertTrue(media.canReplace())
        assertFalse(layout.layers[0].canReplace())
        // referenceId is expected to be bg, the id named in m1's refs.
        assertEquals("bg", media.referenceId)
        assertEquals(listOf(ActionType.SEGMENT_SKY, ActionType.FILTER), media.actions.map { it.getActionType() })
        assertEquals(0.5f, media.actions[1].intensity)
    }
}
