package com.cydelor.advanceditor.editbase.engine;

public class FacialOutlineMakeupEngine {
}
