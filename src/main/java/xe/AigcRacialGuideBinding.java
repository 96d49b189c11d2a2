/*
 * Binds an inflated aigc_racial_guide view: a FrameLayout root with six required children,
 * including an ExoPlayer aspect-ratio frame, a SurfaceView and a Lottie loading view. bind passes
 * each child straight to the private constructor through the required helper. That helper throws a
 * NullPointerException naming the id as soon as one is missing.
 */
package xe;

import android.view.LayoutInflater;
import android.view.SurfaceView;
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
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout aigc_racial_guide, written as the build tools would generate it.
 */
public final class AigcRacialGuideBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AspectRatioFrameLayout aspectRatioLayout;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextView guideButton;

  @NonNull
  public final LottieAnimationView loadingView;

  @NonNull
  public final SurfaceView surfaceView;

  private AigcRacialGuideBinding(@NonNull FrameLayout rootView, @NonNull AspectRatioFrameLayout aspectRatioLayout,
      @NonNull ImageView closeButton, @NonNull LinearLayout contentLayout, @NonNull TextView guideButton,
      @NonNull LottieAnimationView loadingView, @NonNull SurfaceView surfaceView) {
    this.rootView = rootView;
    this.aspectRatioLayout = aspectRatioLayout;
    this.closeButton = closeButton;
    this.contentLayout = contentLayout;
    this.guideButton = guideButton;
    this.loadingView = loadingView;
    this.surfaceView = surfaceView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AigcRacialGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AigcRacialGuideBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching, then adds the root to parent only when asked; attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.aigc_racial_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AigcRacialGuideBinding bind(@NonNull View rootView) {
    // Java evaluates the arguments left to right, so missing views are checked in the order
    // aspect_ratio_layout, close_button, content_layout, guide_button, loading_view, surface_view.
    // Only the first missing one is named.
    return new AigcRacialGuideBinding((FrameLayout) rootView,
        required(rootView, R.id.aspect_ratio_layout), required(rootView, R.id.close_button),
        required(rootView, R.id.content_layout), required(rootView, R.id.guide_button),
        required(rootView, R.id.loading_view), required(rootView, R.id.surface_view));
  }

  /**
   * T is inferred from the constructor parameter each call fills, so the found view is cast to
   * that type. A view of another class under the id fails with ClassCastException rather than the
   * NullPointerException below.
   */
  private static <T extends View> T required(View rootView, int id) {
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
