/*
 * Holds typed references to the views of the activity_guide_style layout under its
 * ConstraintLayout root. Callers get an instance from either inflate overload, which both end in
 * bind, or by handing an already inflated root straight to bind. bind looks up each child by id
 * and stops at the first one that is absent. So the private constructor runs, and the public
 * fields are filled, only when all seven views were found.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_guide_style, written as the build tools would generate it.
 */
public final class ActivityGuideStyleBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same view bind searched, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View statusBarView;

  @NonNull
  public final TextView tvStyleTitle;

  @NonNull
  public final RecyclerView rvStyles;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final TextView btnNext;

  @NonNull
  public final FrameLayout bannerLayout;

  @NonNull
  public final FrameLayout bannerContainer;

  private ActivityGuideStyleBinding(@NonNull ConstraintLayout rootView, @NonNull View statusBarView, @NonNull TextView tvStyleTitle, @NonNull RecyclerView rvStyles, @NonNull ProgressBar loadingView, @NonNull TextView btnNext, @NonNull FrameLayout bannerLayout, @NonNull FrameLayout bannerContainer) {
    this.rootView = rootView;
    this.statusBarView = statusBarView;
    this.tvStyleTitle = tvStyleTitle;
    this.rvStyles = rvStyles;
    this.loadingView = loadingView;
    this.btnNext = btnNext;
    this.bannerLayout = bannerLayout;
    this.bannerContainer = bannerContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGuideStyleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuideStyleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, so parent only supplies layout
    // params and inflate returns the layout's own root, which is the view bind has to search.
    View root = inflater.inflate(R.layout.activity_guide_style, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true; otherwise this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGuideStyleBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Each step writes id before its lookup and leaves the labeled block on null, so after the
    // block id holds the first missing view in this order: if rv_styles and btn_next are both
    // absent, the message names rv_styles.
    missingId: {
      id = R.id.status_bar_view;
      View statusBarView = ViewBindings.findChildViewById(rootView, id);
      if (statusBarView == null) {
        break missingId;
      }

      id = R.id.tv_style_title;
      TextView tvStyleTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStyleTitle == null) {
        break missingId;
      }

      id = R.id.rv_styles;
      RecyclerView rvStyles = ViewBindings.findChildViewById(rootView, id);
      if (rvStyles == null) {
        break missingId;
      }

      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.btn_next;
      TextView btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.banner_layout;
      FrameLayout bannerLayout = ViewBindings.findChildViewById(rootView, id);
      if (bannerLayout == null) {
        break missingId;
      }

      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout, but only after
      // all seven lookups have succeeded.
      return new ActivityGuideStyleBinding((ConstraintLayout) rootView, statusBarView, tvStyleTitle, rvStyles, loadingView, btnNext, bannerLayout, bannerContainer);
    }
    // Turns the numeric id into its resource name so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
