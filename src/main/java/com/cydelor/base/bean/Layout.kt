/*
 * Describes a layout as canvas settings (rootPath, version, canvas_size text such as "{375,667}",
 * aspect_ratio) plus a list of Layer objects, and moves it between Android parcels. Layout writes
 * its own fields and then the layers with writeTypedList, and each Layer is rebuilt through
 * Layer.CREATOR. In every class here the parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Ref, Action and TextInfo follow the same pattern with their own
 * CREATOR objects and string constants.
 */
package com.cydelor.base.bean

import android.os.Parcel
import android.os.Parcelable

open class Layout() : Parcelable {
    companion object CREATOR : Parcelable.Creator<Layout> {
        override fun createFromParcel(parcel: Parcel): Layout {
            return Layout(parcel)
        }

        override fun newArray(size: Int): Array<Layout?> {
            return arrayOfNulls(size)
        }
    }

    var rootPath: String = ""

    var version: Double = 2.0
    var canvas_size: String = "{375,667}"
    var aspect_ratio: String = "16:9"

    var layers: List<Layer>? = null

    /**
     * Strips the braces, splits on the comma and returns the second number minus the first, never
     * below zero: "{375,667}" gives 667 - 375 = 292, while "{667,375}" gives 0. The getter also
     * saves the brace-free text back into canvas_size. Text without a comma throws an index
     * exception, and non-integer parts throw NumberFormatException.
     */
    val canvasWidth: Int
        get() {
            canvas_size = canvas_size.replace("{", "")
            canvas_size = canvas_size.replace("}", "")

            val parts = canvas_size.split(Regex(",")).toTypedArray()
            return (parts[1].toInt() - parts[0].toInt()).coerceAtLeast(0)
        }

    /**
     * The string templates turn a null read into the text "null", so the three string fields keep
     * their non-null types.
     */
    constructor(parcel: Parcel) : this() {
        rootPath = "${parcel.readString()}"
        version = parcel.readDouble()
        canvas_size = "${parcel.readString()}"
        aspect_ratio = "${parcel.readString()}"
        layers = parcel.createTypedArrayList(Layer.CREATOR)
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(rootPath)
        parcel.writeDouble(version)
        parcel.writeString(canvas_size)
        parcel.writeString(aspect_ratio)
        // A null list is written as a marker that makes createTypedArrayList return null, so
        // layers stays null across the parcel.
        parcel.writeTypedList(layers)
    }

    /**
     * The TYPE_ constants are the string values for type, and NO and YES are the 0 and 1 values
     * for editable.
     */
    open class Layer : Parcelable {
        companion object CREATOR : Parcelable.Creator<Layer> {
            override fun createFromParcel(parcel: Parcel): Layer {
                return Layer(parcel)
            }

            override fun newArray(size: Int): Array<Layer?> {
                return arrayOfNulls(size)
            }

            const val TYPE_IMAGE = "image"
            const val TYPE_VIDEO = "video"
            const val TYPE_TEXT = "text"
            const val TYPE_PLACEHOLDER = "placeHolder"

            const val NO = 0
            const val YES = 1
        }

        var constraints: FloatArray? = null
        var actions: List<Action>? = null

        var id: String? = null
        var type: String? = null
        var res_path: String? = null
        var editable: Int = 0 // 是否可编辑，0 - 否，1 - 是

        var refs: List<Ref>? = null

        var text_info: TextInfo? = null

        /**
         * The getter never reads the stored value: it returns true as soon as any ref has type
         * Ref.TYPE_IMAGE, and false when refs is null or empty.
         */
        var isBgLayer = false //是否是背景图层
            get() {
                if (refs == null) return false

                for (ref in refs!!) {
                    if (ref.type == Ref.TYPE_IMAGE) return true
                }

                return false
            }

        constructor() {

        }

        /**
         * Only constraints, id, type, res_path and editable cross the parcel, so actions, refs and
         * text_info are null on the rebuilt copy, and isBgLayer is false there.
         */
        constructor(parcel: Parcel) : this() {
            constraints = parcel.createFloatArray()
            id = parcel.readString()
            type = parcel.readString()
            res_path = parcel.readString()
            editable = parcel.readInt()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeFloatArray(constraints)
            parcel.writeString(id)
            parcel.writeString(type)
            parcel.writeString(res_path)
            parcel.writeInt(editable)
        }

    }

    open class Ref : Parcelable {
        companion object CREATOR : Parcelable.Creator<Ref> {
            override fun createFromParcel(parcel: Parcel): Ref {
                return Ref(parcel)
            }

            override fun newArray(size: Int): Array<Ref?> {
                return arrayOfNulls(size)
            }

            const val TYPE_SEGMENT = "segment"
            const val TYPE_TRANSITION = "transition"
            const val TYPE_IMAGE = "image"
        }

        var source_constraints: FloatArray? = null
        var target_constraints: FloatArray? = null

        var id: String? = null
        var type: String? = null

        constructor() {

        }

        /**
         * The order id, type, source, target differs from the declaration order but matches
         * writeToParcel; createFloatArray returns null when a null array was written.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readString()
            type = parcel.readString()
            source_constraints = parcel.createFloatArray()
            target_constraints = parcel.createFloatArray()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(type)
            parcel.writeFloatArray(source_constraints)
            parcel.writeFloatArray(target_constraints)
        }
    }

    /**
     * Its type takes one of the ACTION_ strings, and intensity defaults to 1.0 when not set.
     */
    open class Action : Parcelable {
        companion object CREATOR : Parcelable.Creator<Action> {
            override fun createFromParcel(parcel: Parcel): Action {
                return Action(parcel)
            }

            override fun newArray(size: Int): Array<Action?> {
                return arrayOfNulls(size)
            }


            const val ACTION_FILTER = "filter"//滤镜
            const val ACTION_FILTER_BUILT_IN = "filter_built_in"//内置滤镜
            const val ACTION_BLUR = "blur"//模糊
            const val ACTION_SEGMENT = "segment"
        }

        constructor() {

        }

        /**
         * Reads in writeToParcel's order; the template keeps boken_type non-null even if the
         * parcel holds a null string.
         */
        constructor(parcel: Parcel) : this() {
            type = parcel.readString()
            path = parcel.readString()
            intensity = parcel.readDouble()
            boken_type = "${parcel.readString()}"
        }

        var type: String? = null
        var path: String? = null
        var intensity: Double = 1.0
        var boken_type: String = ""

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            parcel.writeString(path)
            parcel.writeDouble(intensity)
            parcel.writeString(boken_type)
        }


    }

    open class TextInfo : Parcelable {
        companion object CREATOR : Parcelable.Creator<TextInfo> {
            override fun createFromParcel(parcel: Parcel): TextInfo {
                return TextInfo(parcel)
            }

            override fun newArray(size: Int): Array<TextInfo?> {
                return arrayOfNulls(size)
            }
        }

        constructor() {

        }

        /**
         * Strings and floats alternate here, so moving one read without the matching write shifts
         * every later value; paint_style goes through a template to stay non-null.
         */
        constructor(parcel: Parcel) : this() {
            font_name = parcel.readString()
            font_size = parcel.readFloat()
            place_holder = parcel.readString()
            text_alignment = parcel.readString()
            text_color = parcel.readString()
            text_spacing = parcel.readFloat()
            line_spacing = parcel.readFloat()
            paint_style = "${parcel.readString()}"
            shadow_offset = parcel.readFloat()
            outline_width = parcel.readFloat()
        }

        var font_name: String? = null
        var font_size: Float = 0f
        var place_holder: String? = null
        var text_alignment: String? = null
        var text_color: String? = null
        var text_spacing: Float = 0F
        var line_spacing: Float = 1F
        var paint_style: String = ""
        var shadow_offset: Float = 0F
        var outline_width: Float = 0F
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(font_name)
            parcel.writeFloat(font_size)
            parcel.writeString(place_holder)
            parcel.writeString(text_alignment)
            parcel.writeString(text_color)
            parcel.writeFloat(text_spacing)
            parcel.writeFloat(line_spacing)
            parcel.writeString(paint_style)
            parcel.writeFloat(shadow_offset)
            parcel.writeFloat(outline_width)
        }
    }
}
