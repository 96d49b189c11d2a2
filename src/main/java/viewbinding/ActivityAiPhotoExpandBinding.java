/*
 * Wraps an inflated activity_ai_photo_expand view tree with typed references to its root and nine
 * required children. Both inflate overloads end in bind, which looks up every child by id in a
 * fixed order and hands the two included layouts to their own binding classes. It builds the
 * object through the private constructor only when all lookups succeed. A missing child aborts
 * with a NullPointerException naming that id, so a layout edit that drops or renames one of these
 * ids fails at bind time rather than later.
 */
package viewbinding;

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
import androidx.viewpager2.widget.ViewPager2;
import com.cydelor.edit.view.AiExpandView;
import edit.binding.AiPhotoGenerateButtonBinding;
import edit.binding.AiPhotoTopBarBinding;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_ai_photo_expand, written as the build tools would generate it.
 */
public final class ActivityAiPhotoExpandBinding implements ViewBinding {
  /**
   * Backs getRoot. The constructor also stores the same object in rootLayout, so the two fields
   * are one view.
   */
  @NonNull
  private final LinearLayout rootView;

  /** The root view, which the layout names root_layout. */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final View viewTopNotchTool;

  /**
   * Holds the binding of the included top bar, not the included view itself; bind builds it from
   * the view found under top_bar_layout.
   */
  @NonNull
  public final AiPhotoTopBarBinding topBarLayout;

  @NonNull
  public final FrameLayout flCropContainer;

  @NonNull
  public final AiExpandView aiExpandView;

  @NonNull
  public final TextView tvProportion;

  @NonNull
  public final TextView tvFree;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Likewise a nested binding, built from the view found under fl_generate.
   */
  @NonNull
  public final AiPhotoGenerateButtonBinding flGenerate;

  @NonNull
  public final FrameLayout flAdContainer;

  private ActivityAiPhotoExpandBinding(@NonNull LinearLayout rootView, @NonNull View viewTopNotchTool,
      @NonNull AiPhotoTopBarBinding topBarLayout, @NonNull FrameLayout flCropContainer,
      @NonNull AiExpandView aiExpandView, @NonNull TextView tvProportion, @NonNull TextView tvFree,
      @NonNull ViewPager2 viewPager, @NonNull AiPhotoGenerateButtonBinding flGenerate,
      @NonNull FrameLayout flAdContainer) {
    this.rootView = rootView;
    this.rootLayout = rootView;
    this.viewTopNotchTool = viewTopNotchTool;
    this.topBarLayout = topBarLayout;
    this.flCropContainer = flCropContainer;
    this.aiExpandView = aiExpandView;
    this.tvProportion = tvProportion;
    this.tvFree = tvFree;
    this.viewPager = viewPager;
    this.flGenerate = flGenerate;
    this.flAdContainer = flAdContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiPhotoExpandBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiPhotoExpandBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the inflater can apply its layout params to the root. Attaching
    // is left to addView below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_ai_photo_expand, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiPhotoExpandBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Each lookup below sets id before searching. A break out of this labeled block therefore
    // leaves id naming the first view that was not found, and later views are not searched.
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
      // Runs only after the null check, so the nested binding always gets a real view.
      AiPhotoTopBarBinding topBarLayout = AiPhotoTopBarBinding.bind(topBarLayoutView);

      id = R.id.fl_crop_container;
      FrameLayout flCropContainer = ViewBindings.findChildViewById(rootView, id);
      if (flCropContainer == null) {
        break missingId;
      }

      id = R.id.ai_expand_view;
      AiExpandView aiExpandView = ViewBindings.findChildViewById(rootView, id);
      if (aiExpandView == null) {
        break missingId;
      }

      id = R.id.tv_proportion;
      TextView tvProportion = ViewBindings.findChildViewById(rootView, id);
      if (tvProportion == null) {
        break missingId;
      }

      id = R.id.tv_free;
      TextView tvFree = ViewBindings.findChildViewById(rootView, id);
      if (tvFree == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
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

      // The cast assumes the layout's root is a LinearLayout; any other root type fails here with
      // a ClassCastException.
      return new ActivityAiPhotoExpandBinding((LinearLayout) rootView, viewTopNotchTool, topBarLayout,
          flCropContainer, aiExpandView, tvProportion, tvFree, viewPager, flGenerate, flAdContainer);
    }
    // Reached only through a break. getResourceName turns the id into its package:type/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
