package res;

import picture.editor.pictureeditor.pics.fx.R;

/** The loading view shown while a picked photo is checked. */
public final class AiDetectResources {
    public static final int detectLoadingLayout = R.layout.gallery_detect_loading;

    private AiDetectResources() {
    }
}
