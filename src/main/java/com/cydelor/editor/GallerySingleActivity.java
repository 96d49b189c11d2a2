/*
 * Single-photo picker built on the gallery screen. Both a tap in the photo list and a pick in the
 * browse view lead to one handler, which returns the photo's file path under the "path" extra with
 * RESULT_OK and closes. A null event or empty path is ignored, and the picker stays open. Before
 * the parent's onCreate runs, onCreate sets fullscreen and replaces the StrictMode VM policy.
 */
package com.cydelor.editor;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.WindowManager;

import com.cydelor.base.album.PhotoInfo;
import com.melnetor.gallery.messageevent.BrowseEvent;
import com.melnetor.gallery.messageevent.PhotoEvent;
import com.melnetor.gallery.version2.GalleryActivity;

public class GallerySingleActivity extends GalleryActivity {
    private void setResultAndFinish(Intent i) {
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onPhotoEvent(PhotoEvent event) {
        if (null == event)
            return;

        onPhotoSelected(event.getPhotoInfo());
    }

    private void returnPath(String filePath) {
        Intent i = new Intent();
        i.putExtra("path", filePath);
        setResultAndFinish(i);
    }


    private void onPhotoSelected(PhotoInfo photoInfo) {

        String filePath = photoInfo._data;
        // The comparison is case-insensitive, but for "" it only matches the empty string, so this
        // rejects null or empty paths.
        if (null == filePath || filePath.equalsIgnoreCase(""))
            return;
        updateGalleryView();
        returnPath(filePath);
    }

    @Override
    public void onBrowseEvent(BrowseEvent event) {
        if (null == event)
            return;
        onPhotoSelected(event.getPhotoInfo());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmBuilder.build());
        vmBuilder.detectFileUriExposure();
        super.onCreate(savedInstanceState);
    }
}
