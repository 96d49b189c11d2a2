/*
 * Catalogue of editor component kinds, each constant holding a fully qualified class name string
 * in value, while several kinds hold an empty string instead. The names are plain text spread over
 * several packages, so renaming or moving one of those classes leaves its string stale without a
 * compile error.
 */
package com.calnonex.component.base

enum class EnumComponentType(val value: String) {
    STATIC_EDIT("com.calnonex.component.melleza.MelleZaApplication"),
    BLUR("com.calnonex.component.blur.BlurApplication"),
    FILER("com.cydelor.render.module.filter.FilterApplication"),
    STROKE("com.calnonex.component.stroke.StrokeApplication"),
    TEXT("com.calnonex.text.component.DynamicTextApplication"),
    STICKER("com.calnonex.sticker.component.StickerApplication"),
    SEGMENT("com.calnonex.component.segment.SegmentApplication"),
    BACKGROUND(""),//no control component
    MUSIC("com.cydelor.slideplayer.module.music.MusicApplication"),
    SAVE_PREVIEW("com.cydelor.slideplayer.module.player.PlayerApplication"),
    TRANSFORM("com.cydelor.slideplayer.module.transform.TransformApplication"),

    TEST("com.calnonex.component.test.TestComponentApplication"),
    MAKEUP("com.cydelor.render.module.makeup.MakeupApplication"),
    BEAUTY("com.cydelor.render.module.beauty.BeautyApplication"),
    MULTIEXP("com.cydelor.render.module.multiexp.MultiexpApplication"),
    RES("com.calnonex.res.component.ResApplication"),
    SPLITCOLORS("com.cydelor.render.module.splitcolors.SplitColorsApplication"),

    INPAINT("com.lanrovo.inpaint.InpaintApplication"),

    RETRO("com.cydelor.render.module.retro.RetroApplication"),
    SKETCH("com.cydelor.render.module.sketch.SketchApplication"),
    NEON("com.cydelor.render.module.neon.NeonApplication"),
    /**
     * From here down, most kinds have an empty value, and DISPERSION is the only one below with a
     * class name.
     */
    CARTOON3D(""),
    GENDERCHANGE(""),
    AGECHANGE(""),
    DISPERSION("com.cydelor.render.module.dispersion.DispersionApplication"),
    SEGMENT_SKY(""),
    FACE_CARTOON_PIC(""),
    BARBIE(""),
    VIDEO_SEGMENT(""),
    SEGMENT_FACE(""),
    BIG_HEAD("");

}
