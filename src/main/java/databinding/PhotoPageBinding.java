/*
 * Binds the gallery_photo_page layout, which holds two included sub-layouts and a RecyclerView.
 * inflate loads the layout detached, attaches it to the parent on request, and calls bind. bind
 * finds each include's root by id and wraps it with that sub-layout's own binding class, then
 * finds the RecyclerView. The first missing id makes it throw a NullPointerException naming that
 * id. The result exposes the nested bindings rather than the raw include views.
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
import databinding.EmptyTipsBinding;
import databinding.GalleryEmptyBinding;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout gallery_photo_page, written as the build tools would generate it.
 */
public final class PhotoPageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * This field is a nested binding, not a view. Its own fields give access to the views inside the
   * included layout.
   */
  @NonNull
  public final EmptyTipsBinding emptyTips;

  @NonNull
  public final GalleryEmptyBinding includeEmpty;

  @NonNull
  public final RecyclerView recyclerview;

  private PhotoPageBinding(@NonNull FrameLayout rootView, @NonNull EmptyTipsBinding emptyTips, @NonNull GalleryEmptyBinding includeEmpty, @NonNull RecyclerView recyclerview) {
    this.rootView = rootView;
    this.emptyTips = emptyTips;
    this.includeEmpty = includeEmpty;
    this.recyclerview = recyclerview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoPageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is not attached and its layout_ attributes give no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is applied after inflation through addView, so parent must be non-null when
    // it is true.
    View root = inflater.inflate(R.layout.gallery_photo_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoPageBinding bind(@NonNull View rootView) {
    View emptyTipsView = ViewBindings.findChildViewById(rootView, R.id.empty_tips);
    if (emptyTipsView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.empty_tips));
    }
    // The include's root is handed to EmptyTipsBinding.bind immediately. If that call throws,
    // include_empty and recyclerview are never searched.
    EmptyTipsBinding emptyTips = EmptyTipsBinding.bind(emptyTipsView);
    View includeEmptyView = ViewBindings.findChildViewById(rootView, R.id.include_empty);
    if (includeEmptyView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.include_empty));
    }
    // The same pattern applies here: a failure inside GalleryEmptyBinding.bind stops binding
    // before the RecyclerView lookup.
    GalleryEmptyBinding includeEmpty = GalleryEmptyBinding.bind(includeEmptyView);
    RecyclerView recyclerview = ViewBindings.findChildViewById(rootView, R.id.recyclerview);
    if (recyclerview == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.recyclerview));
    }
    // The cast to FrameLayout is reached only after both includes are bound and the RecyclerView
    // is found.
    return new PhotoPageBinding((FrameLayout) rootView, emptyTips, includeEmpty, recyclerview);
  }
}
