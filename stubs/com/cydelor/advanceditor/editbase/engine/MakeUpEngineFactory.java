package com.cydelor.advanceditor.editbase.engine;

public class MakeUpEngineFactory {
    public static Object create(Class a) { return null; }
}
