/*
 * Gives typed access to the views of layout activity_ai_photo_crop, whose LinearLayout root holds
 * a notch spacer, top bar, crop area, ratio tip, a ViewStub, generate button and ad container.
 * Both inflate overloads end in bind. bind checks the required ids in a fixed order, wraps the
 * included top bar and generate button in their own bindings, and throws a NullPointerException
 * naming the first id it cannot find.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_ai_photo_crop, written as the build tools would generate it.
 */
public final class ActivityCropBinding implements ViewBinding {
  /**
   * Returned by getRoot; rootLayout below points at the same view.
   */
  @NonNull
  private final LinearLayout rootView;

  /** The root view, which the layout names root_layout. */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final View viewTopNotchTool;

  /**
   * Binding of the included top bar, built by AiPhotoTopBarBinding.bind on the view with id
   * top_bar_layout.
   */
  @NonNull
  public final AiPhotoTopBarBinding topBarLayout;

  @NonNull
  public final FrameLayout flCropContainer;

  @NonNull
  public final TextView ratioTip;

  /**
   * The stub as found at bind time; inflating it takes it out of the tree, and this field still
   * refers to the stub, not to the view it is replaced by.
   */
  @NonNull
  public final ViewStub ratioStub;

  /**
   * Binding of the included generate button, built from its root view with id fl_generate.
   */
  @NonNull
  public final AiPhotoGenerateButtonBinding flGenerate;

  @NonNull
  public final FrameLayout flAdContainer;

  private ActivityCropBinding(@NonNull LinearLayout rootView, @NonNull View viewTopNotchTool, @NonNull AiPhotoTopBarBinding topBarLayout, @NonNull FrameLayout flCropContainer, @NonNull TextView ratioTip, @NonNull ViewStub ratioStub, @NonNull AiPhotoGenerateButtonBinding flGenerate, @NonNull FrameLayout flAdContainer) {
    this.rootView = rootView;
    // The same object as rootView, exposed publicly under the layout's own root id.
    this.rootLayout = rootView;
    this.viewTopNotchTool = viewTopNotchTool;
    this.topBarLayout = topBarLayout;
    this.flCropContainer = flCropContainer;
    this.ratioTip = ratioTip;
    this.ratioStub = ratioStub;
    this.flGenerate = flGenerate;
    this.flAdContainer = flAdContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCropBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller adds the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCropBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflated unattached, so bind receives the layout's own root; attaching is done by
    // hand below.
    View root = inflater.inflate(R.layout.activity_ai_photo_crop, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCropBinding bind(@NonNull View rootView) {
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

      id = R.id.fl_crop_container;
      FrameLayout flCropContainer = ViewBindings.findChildViewById(rootView, id);
      if (flCropContainer == null) {
        break missingId;
      }

      id = R.id.ratio_tip;
      TextView ratioTip = ViewBindings.findChildViewById(rootView, id);
      if (ratioTip == null) {
        break missingId;
      }

      id = R.id.ratio_stub;
      // bind has to run before the stub is inflated, since inflation removes the stub from the
      // hierarchy and this lookup would then fail.
      ViewStub ratioStub = ViewBindings.findChildViewById(rootView, id);
      if (ratioStub == null) {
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
      return new ActivityCropBinding((LinearLayout) rootView, viewTopNotchTool, topBarLayout, flCropContainer, ratioTip, ratioStub, flGenerate, flAdContainer);
    }
    // Turns the id into a name such as <package>:id/ratio_stub for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
