/*
 * Binds the gallery_refresh layout. inflate builds the view tree and passes its root to bind,
 * which looks up the progress bar and the no-more view by id and throws as soon as either is
 * absent. The root FrameLayout is held twice: as the private root that getRoot returns and as the
 * public refreshLayout. Instances come only from bind, through the private constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout gallery_refresh, written as the build tools would generate it.
 */
public final class RefreshBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout refreshLayout;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final View noMoreView;

  private RefreshBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout refreshLayout, @NonNull ProgressBar loadingView, @NonNull View noMoreView) {
    this.rootView = rootView;
    this.refreshLayout = refreshLayout;
    this.loadingView = loadingView;
    this.noMoreView = noMoreView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RefreshBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes have no container to resolve against, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RefreshBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is passed to the inflater as false even when attaching. The parent only
    // supplies layout params here, and the view is added by hand below, so attaching needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.gallery_refresh, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RefreshBinding bind(@NonNull View rootView) {
    ProgressBar loadingView = ViewBindings.findChildViewById(rootView, R.id.loading_view);
    if (loadingView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.loading_view));
    }
    View noMoreView = ViewBindings.findChildViewById(rootView, R.id.no_more_view);
    if (noMoreView == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.no_more_view));
    }
    // The same rootView fills both the root and refreshLayout slots. The cast throws
    // ClassCastException if the layout root is not a FrameLayout.
    return new RefreshBinding((FrameLayout) rootView, (FrameLayout) rootView, loadingView, noMoreView);
  }
}
