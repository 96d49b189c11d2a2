/*
 * Binds layout ai_photo_top_bar, a FrameLayout holding a back image and a replace image, into
 * typed fields. The erase and crop page bindings build it by calling bind on their included
 * top_bar_layout view, and inflate also ends in bind. bind checks iv_back, then iv_replace, and
 * throws a NullPointerException naming the first one missing.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout ai_photo_top_bar, written as the build tools would generate it.
 */
public final class AiPhotoTopBarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The back image of the top bar.
   */
  @NonNull
  public final ImageView ivBack;

  /**
   * The replace image of the top bar.
   */
  @NonNull
  public final ImageView ivReplace;

  private AiPhotoTopBarBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivBack, @NonNull ImageView ivReplace) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivReplace = ivReplace;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiPhotoTopBarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller adds the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiPhotoTopBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so bind receives the bar's own root; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.ai_photo_top_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiPhotoTopBarBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // A failed lookup breaks out of this block with id still holding the missing view's id.
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_replace;
      ImageView ivReplace = ViewBindings.findChildViewById(rootView, id);
      if (ivReplace == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout, including the included view handed in by
      // an enclosing binding.
      return new AiPhotoTopBarBinding((FrameLayout) rootView, ivBack, ivReplace);
    }
    // Turns the id into a name such as <package>:id/iv_replace for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
