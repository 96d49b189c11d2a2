package com.cydelor.advanceditor.editbase.engine;

/** Marks makeup rendering over a face placed by hand (the face model's points). */
public class FacialOutlineMakeupEngine {
}
