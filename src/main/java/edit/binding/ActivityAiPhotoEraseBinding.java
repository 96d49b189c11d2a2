/*
 * Gives typed access to the views of layout activity_ai_photo_erase, whose LinearLayout root holds
 * a notch spacer, top bar, erase area, photo, undo text, generate button and ad container. Both
 * inflate overloads end in bind. bind looks the required ids up in a fixed order, wraps the
 * included top bar and generate button in their own bindings, and throws a NullPointerException
 * naming the first id it cannot find.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_ai_photo_erase, written as the build tools would generate it.
 */
public final class ActivityAiPhotoEraseBinding implements ViewBinding {
  /**
   * The root that getRoot returns; bind casts the given view to LinearLayout to fill it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View viewTopNotchTool;

  /**
   * Binding of the included top bar, built by AiPhotoTopBarBinding.bind on the view with id
   * top_bar_layout.
   */
  @NonNull
  public final AiPhotoTopBarBinding topBarLayout;

  @NonNull
  public final FrameLayout flEraseContainer;

  @NonNull
  public final ImageView ivErasePhoto;

  @NonNull
  public final TextView tvEraseUndo;

  /**
   * Binding of the included generate button, built from its root view with id fl_generate.
   */
  @NonNull
  public final AiPhotoGenerateButtonBinding flGenerate;

  @NonNull
  public final FrameLayout flAdContainer;

  private ActivityAiPhotoEraseBinding(@NonNull LinearLayout rootView, @NonNull View viewTopNotchTool, @NonNull AiPhotoTopBarBinding topBarLayout, @NonNull FrameLayout flEraseContainer, @NonNull ImageView ivErasePhoto, @NonNull TextView tvEraseUndo, @NonNull AiPhotoGenerateButtonBinding flGenerate, @NonNull FrameLayout flAdContainer) {
    this.rootView = rootView;
    this.viewTopNotchTool = viewTopNotchTool;
    this.topBarLayout = topBarLayout;
    this.flEraseContainer = flEraseContainer;
    this.ivErasePhoto = ivErasePhoto;
    this.tvEraseUndo = tvEraseUndo;
    this.flGenerate = flGenerate;
    this.flAdContainer = flAdContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiPhotoEraseBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller adds the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiPhotoEraseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflated unattached, so the returned view is the layout's own root, which is what
    // bind needs; attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_ai_photo_erase, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiPhotoEraseBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // A failed lookup breaks out of this block with id still holding the missing view's id; only a
    // complete set of views reaches the return.
    missingId: {
      id = R.id.view_top_notch_tool;
      View viewTopNotchTool = ViewBindings.findChildViewById(rootView, id);
      if (viewTopNotchTool == null) {
        break missingId;
      }

      id = R.id.top_bar_layout;
      View topBarLayoutView = ViewBindings.findChildViewById(rootView, id);
      if (topBarLayoutView == null) {
        break missingId;
      }
      // Throws on its own if the top bar lacks iv_back or iv_replace, before the later ids here
      // are checked.
      AiPhotoTopBarBinding topBarLayout = AiPhotoTopBarBinding.bind(topBarLayoutView);

      id = R.id.fl_erase_container;
      FrameLayout flEraseContainer = ViewBindings.findChildViewById(rootView, id);
      if (flEraseContainer == null) {
        break missingId;
      }

      id = R.id.iv_erase_photo;
      ImageView ivErasePhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivErasePhoto == null) {
        break missingId;
      }

      id = R.id.tv_erase_undo;
      TextView tvEraseUndo = ViewBindings.findChildViewById(rootView, id);
      if (tvEraseUndo == null) {
        break missingId;
      }

      id = R.id.fl_generate;
      View flGenerateView = ViewBindings.findChildViewById(rootView, id);
      if (flGenerateView == null) {
        break missingId;
      }
      AiPhotoGenerateButtonBinding flGenerate = AiPhotoGenerateButtonBinding.bind(flGenerateView);

      id = R.id.fl_ad_container;
      FrameLayout flAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (flAdContainer == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new ActivityAiPhotoEraseBinding((LinearLayout) rootView, viewTopNotchTool, topBarLayout, flEraseContainer, ivErasePhoto, tvEraseUndo, flGenerate, flAdContainer);
    }
    // Turns the id into a name such as <package>:id/iv_erase_photo for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
