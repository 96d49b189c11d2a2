/*
 * Binds layout ai_photo_template_thumb, a FrameLayout holding one thumbnail image, into a typed
 * field. Both inflate overloads end in bind, which throws a NullPointerException naming iv_thumb
 * when the image is missing.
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
 * View binding of layout ai_photo_template_thumb, written as the build tools would generate it.
 */
public final class AiPhotoTemplateThumbBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The one child view this binding exposes.
   */
  @NonNull
  public final ImageView ivThumb;

  private AiPhotoTemplateThumbBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivThumb) {
    this.rootView = rootView;
    this.ivThumb = ivThumb;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiPhotoTemplateThumbBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller adds the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiPhotoTemplateThumbBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so bind receives the layout's own root; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.ai_photo_template_thumb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiPhotoTemplateThumbBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // A missing iv_thumb breaks out of this block with id still holding its id.
    missingId: {
      id = R.id.iv_thumb;
      ImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivThumb == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout.
      return new AiPhotoTemplateThumbBinding((FrameLayout) rootView, ivThumb);
    }
    // Turns the id into a name such as <package>:id/iv_thumb for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
