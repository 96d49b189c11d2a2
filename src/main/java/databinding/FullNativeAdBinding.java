/*
 * Gives typed access to the activity_full_native_ad layout: a root ConstraintLayout with a status
 * bar View, a title, two FrameLayouts for content and ad, a ProgressBar with its tip text, and a
 * next button. inflate builds the tree, and bind resolves the seven children in a fixed order. The
 * binding is built only when all seven are found; otherwise bind throws naming the missing id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_full_native_ad, written as the build tools would generate it.
 */
public final class FullNativeAdBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View statusBarView;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final FrameLayout layoutContent;

  @NonNull
  public final FrameLayout clAd;

  @NonNull
  public final ProgressBar adLoading;

  @NonNull
  public final TextView adLoadingTip;

  @NonNull
  public final TextView btnNext;

  private FullNativeAdBinding(@NonNull ConstraintLayout rootView, @NonNull View statusBarView, @NonNull TextView tvTitle, @NonNull FrameLayout layoutContent, @NonNull FrameLayout clAd, @NonNull ProgressBar adLoading, @NonNull TextView adLoadingTip, @NonNull TextView btnNext) {
    this.rootView = rootView;
    this.statusBarView = statusBarView;
    this.tvTitle = tvTitle;
    this.layoutContent = layoutContent;
    this.clAd = clAd;
    this.adLoading = adLoading;
    this.adLoadingTip = adLoadingTip;
    this.btnNext = btnNext;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullNativeAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullNativeAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Here parent only supplies layout params; with attachToParent true it must be non-null, or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_full_native_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullNativeAdBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Any break leaves this block with id set to the lookup that failed, so the single error path
    // after it reports the right view.
    missingId: {
      // Checked first, so a tree missing several views reports status_bar_view before the rest.
      id = R.id.status_bar_view;
      View statusBarView = ViewBindings.findChildViewById(rootView, id);
      if (statusBarView == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.layout_content;
      FrameLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.cl_ad;
      FrameLayout clAd = ViewBindings.findChildViewById(rootView, id);
      if (clAd == null) {
        break missingId;
      }

      id = R.id.ad_loading;
      // findChildViewById is generic, so the assignment target picks the cast: a view with this id
      // that is not a ProgressBar throws ClassCastException here rather than yielding null.
      ProgressBar adLoading = ViewBindings.findChildViewById(rootView, id);
      if (adLoading == null) {
        break missingId;
      }

      id = R.id.ad_loading_tip;
      TextView adLoadingTip = ViewBindings.findChildViewById(rootView, id);
      if (adLoadingTip == null) {
        break missingId;
      }

      id = R.id.btn_next;
      TextView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; the root must be a ConstraintLayout.
      return new FullNativeAdBinding((ConstraintLayout) rootView, statusBarView, tvTitle, layoutContent, clAd, adLoading, adLoadingTip, btnNext);
    }
    // The name comes in package:id/name form, for example ending in id/btn_next when the button is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
