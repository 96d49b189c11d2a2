package com.cydelor.advanceditor.editbase.engine;

/** Marks makeup rendering over the face found by the face detector. */
public class RtFacialOutlineMakeupEngine {
}
