package com.cydelor.advanceditor.editbase.base;

/**
 * What an editor view asks of its host. A confirm with a mode opens that mode (0 is the main
 * view); a cancel quits the current view the way the back key does; an action asks for the face
 * points of a mode whose view found no face.
 */
public interface EditorActionListener {
    void onFaceNotFound(int mode);

    void onQuit(int quitType);

    void onSwitchMode(int mode);

    default void onConfirm(int mode) {
        onSwitchMode(mode);
    }

    default void onCancel(int flag) {
        onQuit(flag);
    }

    default void onNoFaceDetected(int mode) {
        onFaceNotFound(mode);
    }

    default void performAction(int mode) {
        onFaceNotFound(mode);
    }
}
