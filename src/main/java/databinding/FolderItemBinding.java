/*
 * Gives typed access to the gallery_folder_item layout: a root LinearLayout holding an ImageView
 * and two TextViews for folder name and count. inflate builds the tree, and bind looks up the
 * three children in turn, throwing NullPointerException at the first one absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout gallery_folder_item, written as the build tools would generate it.
 */
public final class FolderItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView folderCount;

  @NonNull
  public final TextView folderName;

  @NonNull
  public final ImageView folderThumb;

  private FolderItemBinding(@NonNull LinearLayout rootView, @NonNull TextView folderCount, @NonNull TextView folderName, @NonNull ImageView folderThumb) {
    this.rootView = rootView;
    this.folderCount = folderCount;
    this.folderName = folderName;
    this.folderThumb = folderThumb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FolderItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FolderItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater uses parent only for layout params; with attachToParent true the root is added
    // afterwards, and a null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.gallery_folder_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FolderItemBinding bind(@NonNull View rootView) {
    // Lookups run count, then name, then thumbnail, so with several views missing the message
    // names folder_count first.
    TextView folderCount = ViewBindings.findChildViewById(rootView, R.id.folder_count);
    if (folderCount == null) {
      // The message carries the resource name in package:id/name form rather than the numeric id.
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.folder_count));
    }
    TextView folderName = ViewBindings.findChildViewById(rootView, R.id.folder_name);
    if (folderName == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.folder_name));
    }
    ImageView folderThumb = ViewBindings.findChildViewById(rootView, R.id.folder_thumb);
    if (folderThumb == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.folder_thumb));
    }
    // The root must be a LinearLayout, or the cast throws ClassCastException.
    return new FolderItemBinding((LinearLayout) rootView, folderCount, folderName, folderThumb);
  }
}
