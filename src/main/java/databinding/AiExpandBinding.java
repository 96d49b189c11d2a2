/*
 * Exposes the views of the ai_expand layout under its FrameLayout root. The root is published
 * twice, as rootView and clContent, and bind looks up only the four children beneath it. Each
 * inflate overload inflates detached, attaches on request and finishes in bind, which throws if
 * any child is missing.
 */
package databinding;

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
 * View binding of layout ai_expand (the frame, blurred background, photo and move handle of the
 * AI expand view), written as the build tools would generate it.
 */
public final class AiExpandBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /** The root view, which the layout names cl_content. */
  @NonNull
  public final FrameLayout clContent;

  @NonNull
  public final ImageView ivBlurBg;

  @NonNull
  public final FrameLayout clPhoto;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final ImageView ivMoveHint;

  /**
   * Takes no separate clContent argument; that field is filled from rootView.
   */
  private AiExpandBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivBlurBg, @NonNull FrameLayout clPhoto,
      @NonNull ImageView ivPhoto, @NonNull ImageView ivMoveHint) {
    this.rootView = rootView;
    // Both fields name the same object, so getRoot() and clContent are interchangeable.
    this.clContent = rootView;
    this.ivBlurBg = ivBlurBg;
    this.clPhoto = clPhoto;
    this.ivPhoto = ivPhoto;
    this.ivMoveHint = ivMoveHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiExpandBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiExpandBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root, not parent; that root is what
    // bind searches.
    View root = inflater.inflate(R.layout.ai_expand, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true makes this call throw a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiExpandBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Four lookups in a fixed order; id holds the one being tried, so after a break it names the
    // first absent view, e.g. iv_photo if cl_photo was found but iv_photo was not.
    missingId: {
      id = R.id.iv_blur_bg;
      ImageView ivBlurBg = ViewBindings.findChildViewById(rootView, id);
      if (ivBlurBg == null) {
        break missingId;
      }

      id = R.id.cl_photo;
      FrameLayout clPhoto = ViewBindings.findChildViewById(rootView, id);
      if (clPhoto == null) {
        break missingId;
      }

      id = R.id.iv_photo;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.iv_move_hint;
      ImageView ivMoveHint = ViewBindings.findChildViewById(rootView, id);
      if (ivMoveHint == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a FrameLayout.
      return new AiExpandBinding((FrameLayout) rootView, ivBlurBg, clPhoto, ivPhoto, ivMoveHint);
    }
    // Resolves the missing id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
