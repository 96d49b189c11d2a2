package com.cydelor.fxeditor;

public class FxEditorManager {
    private static final FxEditorManager INSTANCE = new FxEditorManager();
    public static FxEditorManager getInstance() { return INSTANCE; }
}
