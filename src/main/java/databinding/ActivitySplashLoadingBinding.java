/*
 * Wraps the activity_splash_loading layout, a ConstraintLayout root with four required children,
 * in a binding whose fields are all checked to be present. inflate builds the view tree detached,
 * optionally adds it to a parent, then passes the root to bind. bind looks up each child and
 * throws on the first one missing.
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
 * View binding of layout activity_splash_loading, written as the build tools would generate it.
 */
public final class ActivitySplashLoadingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final View bannerPlaceholder;

  @NonNull
  public final FrameLayout bannerContainer;

  /**
   * Private; bind is the only caller and passes views it has already null-checked.
   */
  private ActivitySplashLoadingBinding(@NonNull ConstraintLayout rootView, @NonNull TextView tvAppName, @NonNull ProgressBar progressBar, @NonNull View bannerPlaceholder, @NonNull FrameLayout bannerContainer) {
    this.rootView = rootView;
    this.tvAppName = tvAppName;
    this.progressBar = progressBar;
    this.bannerPlaceholder = bannerPlaceholder;
    this.bannerContainer = bannerContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so no layout params come from one and the root is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashLoadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching so the return value is the layout root; parent, when non-null,
    // only supplies layout params.
    View root = inflater.inflate(R.layout.activity_splash_loading, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or a NullPointerException is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashLoadingBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Checks run in the order tv_app_name, progress_bar, banner_placeholder, banner_container, and
    // the exception reports the first one that is absent.
    missingId: {
      id = R.id.tv_app_name;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.banner_placeholder;
      // Declared as a plain View, so any view type with this id passes the lookup.
      View bannerPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (bannerPlaceholder == null) {
        break missingId;
      }

      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // Throws ClassCastException here if the root is not a ConstraintLayout.
      return new ActivitySplashLoadingBinding((ConstraintLayout) rootView, tvAppName, progressBar, bannerPlaceholder, bannerContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
