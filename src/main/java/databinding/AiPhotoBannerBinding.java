/*
 * Binds the item_ai_photo_banner layout, a FrameLayout root holding a TextureView, an ImageView
 * and a TextView, to typed fields. inflate produces the detached root, optionally adds it to a
 * parent and passes it to bind. bind requires all three children and throws naming the first one
 * missing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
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
 * View binding of layout item_ai_photo_banner, written as the build tools would generate it.
 */
public final class AiPhotoBannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextureView textureView;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final TextView tvFreeTry;

  /**
   * Reached only from bind, after all three views were found.
   */
  private AiPhotoBannerBinding(@NonNull FrameLayout rootView, @NonNull TextureView textureView, @NonNull ImageView ivCover, @NonNull TextView tvFreeTry) {
    this.rootView = rootView;
    this.textureView = textureView;
    this.ivCover = ivCover;
    this.tvFreeTry = tvFreeTry;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiPhotoBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiPhotoBannerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToRoot false returns the item root itself, which bind needs; parent
    // contributes only layout params.
    View root = inflater.inflate(R.layout.item_ai_photo_banner, parent, false);
    if (attachToParent) {
      // parent must be non-null here, or a NullPointerException is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiPhotoBannerBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // id is set before each lookup so that, on break, it still names the view that was not found;
    // texture_view is checked first and tv_free_try last.
    missingId: {
      id = R.id.texture_view;
      TextureView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.tv_free_try;
      TextView tvFreeTry = ViewBindings.findChildViewById(rootView, id);
      if (tvFreeTry == null) {
        break missingId;
      }

      // The root must be a FrameLayout, otherwise this cast throws ClassCastException.
      return new AiPhotoBannerBinding((FrameLayout) rootView, textureView, ivCover, tvFreeTry);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
