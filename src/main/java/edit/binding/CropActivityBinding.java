/*
 * Gives the full-screen crop screen typed access to its status bar view, crop container and close
 * and confirm buttons; inflate creates the tree and the private constructor looks up each view
 * once.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import picture.editor.pictureeditor.pics.fx.R;

/** Binding for the full screen crop layout. */
public final class CropActivityBinding implements ViewBinding {
  @NonNull
  public final LinearLayout layoutRoot;

  @NonNull
  public final View statusBarView;

  @NonNull
  public final FrameLayout cropContainer;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final TextView btnConfirm;

  private CropActivityBinding(@NonNull LinearLayout layoutRoot) {
    this.layoutRoot = layoutRoot;
    // findViewById searches the whole tree, the root included, and each result is stored once, so
    // later reads are plain field accesses.
    this.statusBarView = layoutRoot.findViewById(R.id.statusBarView);
    this.cropContainer = layoutRoot.findViewById(R.id.cropContainer);
    this.btnClose = layoutRoot.findViewById(R.id.btnClose);
    this.btnConfirm = layoutRoot.findViewById(R.id.btnConfirm);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return layoutRoot;
  }

  @NonNull
  public static CropActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed and nothing is attached, so the caller places getRoot() itself; the cast
    // holds only while the layout's root element is a LinearLayout.
    return new CropActivityBinding((LinearLayout) inflater.inflate(R.layout.activity_full_screen_crop, null, false));
  }
}
