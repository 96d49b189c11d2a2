/*
 * Gives typed access to the gallery_folder_layout layout: a root FrameLayout holding a background
 * View and a RecyclerView. bind needs only these two lookups, because the folderLayout frame is
 * the root itself and is stored in two fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout gallery_folder_layout, written as the build tools would generate it.
 */
public final class FolderLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds the same object as rootView, but exposed publicly where rootView is private.
   */
  @NonNull
  public final FrameLayout folderLayout;

  @NonNull
  public final View folderBackground;

  @NonNull
  public final RecyclerView folderList;

  private FolderLayoutBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout folderLayout, @NonNull View folderBackground, @NonNull RecyclerView folderList) {
    this.rootView = rootView;
    this.folderLayout = folderLayout;
    this.folderBackground = folderBackground;
    this.folderList = folderList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FolderLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FolderLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Here parent only supplies layout params; with attachToParent true it must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.gallery_folder_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FolderLayoutBinding bind(@NonNull View rootView) {
    // No lookup is made for folderLayout: findChildViewById searches only below the root, and the
    // root already fills that role.
    View folderBackground = ViewBindings.findChildViewById(rootView, R.id.folder_background);
    if (folderBackground == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.folder_background));
    }
    RecyclerView folderList = ViewBindings.findChildViewById(rootView, R.id.folder_list);
    if (folderList == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.folder_list));
    }
    // The root is cast to FrameLayout for both of the first two arguments, so a root of another
    // type throws ClassCastException.
    return new FolderLayoutBinding((FrameLayout) rootView, (FrameLayout) rootView, folderBackground, folderList);
  }
}
