/*
 * Supplies the camera tile for a gallery grid: the tile is always placed at position 0 and a tap
 * on its icon runs a caller-supplied action. createPhotoInfo returns a CameraInfo whose type is
 * this item's view type (17) and whose span is one column, which ties the grid data to the holder
 * built by createViewHolder. The static helpers launch a camera activity that writes its picture
 * into a given file and report back through onActivityResult.
 */
package com.cydelor.photoeditor.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;

import com.cydelor.base.album.PhotoInfo;
import com.melnetor.gallery.version2.AbstractTypeItem;
import ob.BaseViewHolder;
import com.cydelor.common.utils.DensityUtil;

import java.io.File;

import picture.editor.pictureeditor.pics.fx.R;

public class CameraItem extends AbstractTypeItem {

    /**
     * Used only to measure the screen when sizing the cell.
     */
    private final Context context;
    /**
     * May be null, in which case taps on the icon do nothing.
     */
    private final Runnable clickAction;

    public CameraItem(Context context, Runnable clickAction) {
        this.context = context;
        this.clickAction = clickAction;
    }

    /**
     * start camera
     */
    public static void startCamera(Activity ac, String cameraAction, File file) {
        // Uses the fixed request code 563, so the result reaches the activity's onActivityResult
        // with that code.
        startCameraForResult(ac, cameraAction, file, 563);
    }

    /**
     * start camera with the given request code
     */
    public static void startCameraForResult(Activity ac, String cameraAction, File file, int requestCode) {
        try {
            Intent intent = new Intent();
            Uri uri;
            // 适配7.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        ac.getApplicationContext(),
                        ac.getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The grant flags let the camera app write its output to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setAction(cameraAction);
            ac.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // When no activity handles the action, nothing is started and no result comes back;
            // the failure is only logged.
            Log.e("MvCameraItem", "ActivityNotFoundException :" + e);
        }
    }

    @Override
    public int getViewType() {
        // Must match CameraInfo.getType, which returns this value.
        return 17;
    }

    @Override
    public PhotoInfo createPhotoInfo() {
        CameraInfo info = new CameraInfo();
        info.mName = ":MvCameraInfo";
        return info;
    }

    @Override
    public int getPosition() {
        // The camera tile is always the first cell.
        return 0;
    }

    @Override
    public BaseViewHolder createViewHolder(Activity ac, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ac).inflate(R.layout.camera_item, parent, false);
        //宽高
        int cellWidth = (DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 4.0F)) / 4;
        // The cast relies on the parent being a RecyclerView with a GridLayoutManager, whose
        // generated layout params are of this type.
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        layoutParams.height = cellWidth;
        layoutParams.width = cellWidth;
        view.setLayoutParams(layoutParams);
        return new CameraViewHolder(view, ac);
    }

    private class CameraInfo extends PhotoInfo {

        @Override
        public int getType() {
            return CameraItem.this.getViewType();
        }

        @Override
        public int getSpanSize() {
            // Takes exactly one grid column.
            return 1;
        }
    }

    private class CameraViewHolder extends BaseViewHolder {
        private ImageView iconView;

        CameraViewHolder(View itemView, Activity ac) {
            super(itemView, ac);
            iconView = itemView.findViewById(R.id.iv_camera);
        }

        @Override
        public void onBindViewHolder(PhotoInfo data, int position) {
            // The listener is set again on every bind, and the data and position are not used.
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickAction != null) {
                        clickAction.run();
                    }
                }
            });
        }

    }
}
