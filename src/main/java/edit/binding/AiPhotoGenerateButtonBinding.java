/*
 * Binds layout ai_photo_generate_button, a FrameLayout holding the generate text, an ad icon and
 * the ad hint, into typed fields. It is built either by its own inflate or, as an included view,
 * by the erase and crop page bindings calling bind on the included root. bind checks the three ids
 * in order and throws a NullPointerException naming the first one missing.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout ai_photo_generate_button, written as the build tools would generate it.
 */
public final class AiPhotoGenerateButtonBinding implements ViewBinding {
  /**
   * The FrameLayout root, which is also the view an enclosing layout finds under fl_generate.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The button's main label.
   */
  @NonNull
  public final TextView tvGenerate;

  /**
   * The ad icon shown with the button.
   */
  @NonNull
  public final ImageView ivAdIcon;

  /** The ad hint beside the button text, shown to users who see an ad before generating. */
  @NonNull
  public final TextView generateContent;

  /**
   * Only bind calls this, after every view has been found.
   */
  private AiPhotoGenerateButtonBinding(@NonNull FrameLayout rootView, @NonNull TextView tvGenerate, @NonNull ImageView ivAdIcon, @NonNull TextView generateContent) {
    this.rootView = rootView;
    this.tvGenerate = tvGenerate;
    this.ivAdIcon = ivAdIcon;
    this.generateContent = generateContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiPhotoGenerateButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller adds the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiPhotoGenerateButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so the returned view is the button's own root; attaching is done by hand
    // below, and parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.ai_photo_generate_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiPhotoGenerateButtonBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // A failed lookup breaks out with id still holding the missing view's id; only when all three
    // are found does the return run.
    missingId: {
      id = R.id.tv_generate;
      TextView tvGenerate = ViewBindings.findChildViewById(rootView, id);
      if (tvGenerate == null) {
        break missingId;
      }

      id = R.id.iv_ad_icon;
      ImageView ivAdIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAdIcon == null) {
        break missingId;
      }

      id = R.id.generate_content;
      TextView generateContent = ViewBindings.findChildViewById(rootView, id);
      if (generateContent == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout, including when an enclosing binding passes
      // the included view.
      return new AiPhotoGenerateButtonBinding((FrameLayout) rootView, tvGenerate, ivAdIcon, generateContent);
    }
    // Turns the id into a name such as <package>:id/iv_ad_icon for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
