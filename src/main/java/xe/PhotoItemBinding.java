/*
 * Binds an inflated gallery_photo_item view: a FrameLayout root holding a foreground view, a
 * PhotoView, a duration label, a selection view and a video layout. bind looks each one up by id
 * under the root and throws a NullPointerException naming the first id it cannot find. Otherwise
 * it builds the binding through the private constructor.
 */
package xe;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.melnetor.gallery.widget.PhotoView;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout gallery_photo_item, written as the build tools would generate it.
 */
public final class PhotoItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View foreground;

  @NonNull
  public final PhotoView photoview;

  @NonNull
  public final TextView tvDuration;

  /**
   * Declared as View, so tv_select need not be a TextView despite the name; foreground is likewise
   * plain View.
   */
  @NonNull
  public final View tvSelect;

  @NonNull
  public final LinearLayout videoLayout;

  private PhotoItemBinding(@NonNull FrameLayout rootView, @NonNull View foreground, @NonNull PhotoView photoview, @NonNull TextView tvDuration, @NonNull View tvSelect, @NonNull LinearLayout videoLayout) {
    this.rootView = rootView;
    this.foreground = foreground;
    this.photoview = photoview;
    this.tvDuration = tvDuration;
    this.tvSelect = tvSelect;
    this.videoLayout = videoLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is only consulted for layout params here. The attach happens via addView below,
    // which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.gallery_photo_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoItemBinding bind(@NonNull View rootView) {
    // Each lookup checks and throws at once, so views after the missing one are never searched and
    // the message names that id directly.
    View foreground = ViewBindings.findChildViewById(rootView, R.id.foreground);
    if (foreground == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.foreground));
    }
    // The assignment casts to PhotoView, so photoview must be that class or a subclass; otherwise
    // this throws ClassCastException.
    PhotoView photoview = ViewBindings.findChildViewById(rootView, R.id.photoview);
    if (photoview == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.photoview));
    }
    TextView tvDuration = ViewBindings.findChildViewById(rootView, R.id.tv_duration);
    if (tvDuration == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_duration));
    }
    View tvSelect = ViewBindings.findChildViewById(rootView, R.id.tv_select);
    if (tvSelect == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tv_select));
    }
    LinearLayout videoLayout = ViewBindings.findChildViewById(rootView, R.id.video_layout);
    if (videoLayout == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.video_layout));
    }
    // The FrameLayout cast requires gallery_photo_item's root to be a FrameLayout.
    return new PhotoItemBinding((FrameLayout) rootView, foreground, photoview, tvDuration, tvSelect, videoLayout);
  }
}
