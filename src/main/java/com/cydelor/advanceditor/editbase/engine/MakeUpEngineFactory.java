package com.cydelor.advanceditor.editbase.engine;

/** Makes the makeup engine of the given class; null when the class is no engine. */
public class MakeUpEngineFactory {
    public static MakeUpEngine create(Class cls) {
        try {
            Object engine = cls.getDeclaredConstructor().newInstance();
            return engine instanceof MakeUpEngine ? (MakeUpEngine) engine : null;
        } catch (Exception e) {
            return null;
        }
    }
}
