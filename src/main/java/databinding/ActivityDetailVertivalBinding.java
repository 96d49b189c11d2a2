/*
 * inflate creates the layout's tree, and bind collects fifteen child views from it into final
 * fields beside the root, checking them in declaration order. The root also fills rlPlayGpDetail,
 * so that field and getRoot return the same ConstraintLayout. Callers get either a binding with
 * every field set or a NullPointerException naming the first missing id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.exoplayer2.ui.PlayerView;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_detail_vertival, written as the build tools would generate it.
 */
public final class ActivityDetailVertivalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not looked up by id: bind passes the root view here too, so this is the same object that
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rlPlayGpDetail;

  @NonNull
  public final ViewPager2 vpContainer;

  @NonNull
  public final ConstraintLayout cvVideoContainer;

  @NonNull
  public final PlayerView pv;

  @NonNull
  public final View landscapeMask;

  @NonNull
  public final View vTouchMask;

  @NonNull
  public final LottieAnimationView lottieLoadingDetail;

  @NonNull
  public final View statusBarView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TextView tvGroupName;

  @NonNull
  public final TextView ivReport;

  @NonNull
  public final ImageView detailGuideArrow;

  @NonNull
  public final FrameLayout vBtnBg;

  @NonNull
  public final TextView tvBtn;

  @NonNull
  public final ImageView ivBtn;

  @NonNull
  public final TextView vipTag;

  private ActivityDetailVertivalBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout rlPlayGpDetail, @NonNull ViewPager2 vpContainer, @NonNull ConstraintLayout cvVideoContainer, @NonNull PlayerView pv, @NonNull View landscapeMask, @NonNull View vTouchMask, @NonNull LottieAnimationView lottieLoadingDetail, @NonNull View statusBarView, @NonNull ImageView ivBack, @NonNull TextView tvGroupName, @NonNull TextView ivReport, @NonNull ImageView detailGuideArrow, @NonNull FrameLayout vBtnBg, @NonNull TextView tvBtn, @NonNull ImageView ivBtn, @NonNull TextView vipTag) {
    this.rootView = rootView;
    this.rlPlayGpDetail = rlPlayGpDetail;
    this.vpContainer = vpContainer;
    this.cvVideoContainer = cvVideoContainer;
    this.pv = pv;
    this.landscapeMask = landscapeMask;
    this.vTouchMask = vTouchMask;
    this.lottieLoadingDetail = lottieLoadingDetail;
    this.statusBarView = statusBarView;
    this.ivBack = ivBack;
    this.tvGroupName = tvGroupName;
    this.ivReport = ivReport;
    this.detailGuideArrow = detailGuideArrow;
    this.vBtnBg = vBtnBg;
    this.tvBtn = tvBtn;
    this.ivBtn = ivBtn;
    this.vipTag = vipTag;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailVertivalBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_ attributes from the XML have no container to
    // be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailVertivalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing the parent with attach false lets the root's layout_ attributes resolve against it,
    // while still returning the root itself for bind. attachToParent true then requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_detail_vertival, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailVertivalBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Every null lookup jumps past the return to the throw below, with id holding the missing id;
    // the ids after it are not checked.
    missingId: {
      // The lookups search below the root, not the root itself, which is why the root is passed in
      // directly rather than found by id.
      id = R.id.vp_container;
      ViewPager2 vpContainer = ViewBindings.findChildViewById(rootView, id);
      if (vpContainer == null) {
        break missingId;
      }

      id = R.id.cv_video_container;
      ConstraintLayout cvVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (cvVideoContainer == null) {
        break missingId;
      }

      id = R.id.pv;
      // The found view is assigned to the local's type, so a view of another class under this id
      // fails with ClassCastException rather than taking the missing-id path.
      PlayerView pv = ViewBindings.findChildViewById(rootView, id);
      if (pv == null) {
        break missingId;
      }

      id = R.id.landscape_mask;
      View landscapeMask = ViewBindings.findChildViewById(rootView, id);
      if (landscapeMask == null) {
        break missingId;
      }

      id = R.id.v_touch_mask;
      View vTouchMask = ViewBindings.findChildViewById(rootView, id);
      if (vTouchMask == null) {
        break missingId;
      }

      id = R.id.lottie_loading_detail;
      LottieAnimationView lottieLoadingDetail = ViewBindings.findChildViewById(rootView, id);
      if (lottieLoadingDetail == null) {
        break missingId;
      }

      id = R.id.status_bar_view;
      View statusBarView = ViewBindings.findChildViewById(rootView, id);
      if (statusBarView == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tv_group_name;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      id = R.id.iv_report;
      TextView ivReport = ViewBindings.findChildViewById(rootView, id);
      if (ivReport == null) {
        break missingId;
      }

      id = R.id.detail_guide_arrow;
      ImageView detailGuideArrow = ViewBindings.findChildViewById(rootView, id);
      if (detailGuideArrow == null) {
        break missingId;
      }

      id = R.id.v_btn_bg;
      FrameLayout vBtnBg = ViewBindings.findChildViewById(rootView, id);
      if (vBtnBg == null) {
        break missingId;
      }

      id = R.id.tv_btn;
      TextView tvBtn = ViewBindings.findChildViewById(rootView, id);
      if (tvBtn == null) {
        break missingId;
      }

      id = R.id.iv_btn;
      ImageView ivBtn = ViewBindings.findChildViewById(rootView, id);
      if (ivBtn == null) {
        break missingId;
      }

      id = R.id.vip_tag;
      TextView vipTag = ViewBindings.findChildViewById(rootView, id);
      if (vipTag == null) {
        break missingId;
      }

      // A layout whose root is not a ConstraintLayout fails here with ClassCastException, after
      // all lookups have succeeded.
      return new ActivityDetailVertivalBinding((ConstraintLayout) rootView, (ConstraintLayout) rootView, vpContainer, cvVideoContainer, pv, landscapeMask, vTouchMask, lottieLoadingDetail, statusBarView, ivBack, tvGroupName, ivReport, detailGuideArrow, vBtnBg, tvBtn, ivBtn, vipTag);
    }
    // The message carries the id's full resource name, package:id/name, for the first view not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
