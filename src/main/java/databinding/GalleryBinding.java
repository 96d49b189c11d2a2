/*
 * Gives typed access to the gallery_activity layout: a root ConstraintLayout containing a status
 * bar View and a nested ConstraintLayout used as the gallery container. inflate builds the tree,
 * and bind resolves both children or throws at the first missing one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout gallery_activity, written as the build tools would generate it.
 */
public final class GalleryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found by id below the root, so it is a different object from rootView even though both are
   * ConstraintLayouts.
   */
  @NonNull
  public final ConstraintLayout galleryContainer;

  @NonNull
  public final View statusBarView;

  private GalleryBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout galleryContainer, @NonNull View statusBarView) {
    this.rootView = rootView;
    this.galleryContainer = galleryContainer;
    this.statusBarView = statusBarView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Here parent only supplies layout params; attaching happens below and then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.gallery_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryBinding bind(@NonNull View rootView) {
    // gallery_container is checked before status_bar_view, so it is the id reported when both are
    // missing.
    ConstraintLayout galleryContainer = ViewBindings.findChildViewById(rootView, R.id.gallery_container);
    if (galleryContainer == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.gallery_container));
    }
    View statusBarView = ViewBindings.findChildViewById(rootView, R.id.status_bar_view);
    if (statusBarView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.status_bar_view));
    }
    // The root must itself be a ConstraintLayout, or the cast throws ClassCastException.
    return new GalleryBinding((ConstraintLayout) rootView, galleryContainer, statusBarView);
  }
}
