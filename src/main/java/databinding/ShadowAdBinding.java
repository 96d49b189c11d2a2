/*
 * Binds the shadow_ad layout. inflate builds the tree, and bind fetches the ad container and the
 * close view by id, throwing as soon as one is missing. Unlike the refresh and search bindings,
 * the root FrameLayout is kept only privately, and adContainer is a separate child found by its
 * own id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout shadow_ad, written as the build tools would generate it.
 */
public final class ShadowAdBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final TextView closeView;

  private ShadowAdBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout adContainer, @NonNull TextView closeView) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.closeView = closeView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShadowAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShadowAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Not attached by the inflater. The parent only shapes layout params, and a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.shadow_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShadowAdBinding bind(@NonNull View rootView) {
    // id is reused for both lookups, so each throw names the id that was just searched.
    int id = R.id.ad_container;
    FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
    if (adContainer == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
    id = R.id.close_view;
    TextView closeView = ViewBindings.findChildViewById(rootView, id);
    if (closeView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
    // The cast throws ClassCastException if the layout root is not a FrameLayout.
    return new ShadowAdBinding((FrameLayout) rootView, adContainer, closeView);
  }
}
