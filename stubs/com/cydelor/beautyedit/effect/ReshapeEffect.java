package com.cydelor.beautyedit.effect;

public class ReshapeEffect {
    public boolean hasChanges() { return false; }
    public void destroy() { }
    public void pause() { }
    public void resume() { }
    public void setShowOriginal(boolean a) { }
}
