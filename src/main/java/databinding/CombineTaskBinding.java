/*
 * Binds the combine_task layout, a LinearLayout root with seventeen required children, to public
 * typed fields. Either inflate overload inflates the tree detached, adds it to a parent on request
 * and hands the root to bind; bind can also wrap a root inflated elsewhere. bind looks up each
 * child by id in one fixed sequence and throws a NullPointerException naming the first one not
 * found. Otherwise it passes all of them, in the same sequence, to the private constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout combine_task, written as the build tools would generate it.
 */
public final class CombineTaskBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same view bind searched, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View statusBarView;

  @NonNull
  public final ImageView finishButton;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final View previewBackground;

  @NonNull
  public final CardView previewCard;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ImageView ivLoading;

  @NonNull
  public final LinearLayout queueLayout;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvTip;

  @NonNull
  public final TextView loadingTip;

  @NonNull
  public final TextView loadingHint;

  @NonNull
  public final TextView backgroundEntry;

  @NonNull
  public final LinearLayout adLayout;

  @NonNull
  public final TextView removeAdsButton;

  @NonNull
  public final FrameLayout bannerContainer;

  /**
   * Parameter order matches bind's lookup order, and with several TextViews, FrameLayouts and
   * LinearLayouts among the seventeen views, swapping two arguments of the same type would still
   * compile, so keep this order in step with bind when adding or removing a view.
   */
  private CombineTaskBinding(@NonNull LinearLayout rootView, @NonNull View statusBarView, @NonNull ImageView finishButton, @NonNull FrameLayout previewContainer, @NonNull View previewBackground, @NonNull CardView previewCard, @NonNull FrameLayout container, @NonNull ImageView ivLoading, @NonNull LinearLayout queueLayout, @NonNull TextView tvProgress, @NonNull ProgressBar progressBar, @NonNull TextView tvTip, @NonNull TextView loadingTip, @NonNull TextView loadingHint, @NonNull TextView backgroundEntry, @NonNull LinearLayout adLayout, @NonNull TextView removeAdsButton, @NonNull FrameLayout bannerContainer) {
    this.rootView = rootView;
    this.statusBarView = statusBarView;
    this.finishButton = finishButton;
    this.previewContainer = previewContainer;
    this.previewBackground = previewBackground;
    this.previewCard = previewCard;
    this.container = container;
    this.ivLoading = ivLoading;
    this.queueLayout = queueLayout;
    this.tvProgress = tvProgress;
    this.progressBar = progressBar;
    this.tvTip = tvTip;
    this.loadingTip = loadingTip;
    this.loadingHint = loadingHint;
    this.backgroundEntry = backgroundEntry;
    this.adLayout = adLayout;
    this.removeAdsButton = removeAdsButton;
    this.bannerContainer = bannerContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CombineTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CombineTaskBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here so inflate returns the layout root rather than parent,
    // which bind needs; parent only contributes layout params.
    View root = inflater.inflate(R.layout.combine_task, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CombineTaskBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // All seventeen lookups share one exit: id is assigned just before each lookup, so a null
    // result breaks out with id naming that view. If both tv_tip and banner_container are absent,
    // for example, the checks stop at tv_tip and banner_container is never tried.
    missingId: {
      id = R.id.status_bar_view;
      View statusBarView = ViewBindings.findChildViewById(rootView, id);
      if (statusBarView == null) {
        break missingId;
      }

      id = R.id.finish_button;
      ImageView finishButton = ViewBindings.findChildViewById(rootView, id);
      if (finishButton == null) {
        break missingId;
      }

      id = R.id.preview_container;
      FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.preview_background;
      // Typed as a plain View, so whatever view type carries preview_background satisfies the
      // lookup.
      View previewBackground = ViewBindings.findChildViewById(rootView, id);
      if (previewBackground == null) {
        break missingId;
      }

      id = R.id.preview_card;
      // The generic lookup is cast at this assignment, so a view with this id that is not a
      // CardView throws ClassCastException here rather than yielding null.
      CardView previewCard = ViewBindings.findChildViewById(rootView, id);
      if (previewCard == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.iv_loading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      id = R.id.queue_layout;
      LinearLayout queueLayout = ViewBindings.findChildViewById(rootView, id);
      if (queueLayout == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      // The search covers only this rootView's descendants, so the same id used in another layout,
      // such as progress_bar in the splash loading layout, does not interfere.
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      id = R.id.loading_tip;
      TextView loadingTip = ViewBindings.findChildViewById(rootView, id);
      if (loadingTip == null) {
        break missingId;
      }

      id = R.id.loading_hint;
      TextView loadingHint = ViewBindings.findChildViewById(rootView, id);
      if (loadingHint == null) {
        break missingId;
      }

      id = R.id.background_entry;
      TextView backgroundEntry = ViewBindings.findChildViewById(rootView, id);
      if (backgroundEntry == null) {
        break missingId;
      }

      id = R.id.ad_layout;
      LinearLayout adLayout = ViewBindings.findChildViewById(rootView, id);
      if (adLayout == null) {
        break missingId;
      }

      id = R.id.remove_ads_button;
      TextView removeAdsButton = ViewBindings.findChildViewById(rootView, id);
      if (removeAdsButton == null) {
        break missingId;
      }

      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // Reached only when all seventeen views were found; the root is cast to LinearLayout, which
      // throws ClassCastException for any other root type.
      return new CombineTaskBinding((LinearLayout) rootView, statusBarView, finishButton, previewContainer, previewBackground, previewCard, container, ivLoading, queueLayout, tvProgress, progressBar, tvTip, loadingTip, loadingHint, backgroundEntry, adLayout, removeAdsButton, bannerContainer);
    }
    // getResourceName turns the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
