/*
 * Ties the engine to the session picture: it reads and writes the host's image, and it counts as
 * editing whenever the session history holds any step.
 */
package com.cydelor.advanceditor.editbase.engine;

import android.graphics.Bitmap;

import com.cydelor.advanceditor.editbase.EditorHost;

/** The engine of the main view: it shows the session picture itself. */
public class DefaultEditEngine extends EditEngine {
    public DefaultEditEngine(EditorHost host) {
        super(host);
    }

    @Override
    public EditorHost.Image getImage() {
        return host != null ? host.getImage() : super.getImage();
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        if (host != null) {
            host.getImage().setBitmap(bitmap);
        }
        // super also replaces the engine's own working picture and edited flag, though isEditing
        // here ignores that flag.
        super.setBitmap(bitmap);
    }

    @Override
    public boolean isEditing() {
        return host != null && host.getHistory().size() > 0;
    }
}
