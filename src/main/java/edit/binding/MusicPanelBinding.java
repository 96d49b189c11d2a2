package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.cydelor.edit.EditResourceIds;
import com.cydelor.edit.LayoutRes;
import com.cydelor.edit.cloudmusic.MusicListViewPager;
import com.cydelor.edit.cloudmusic.TopGroupViewPager;
import com.cydelor.edit.dialog.UnlockConfirmDialog;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * Binding for LayoutRes.musicPanel: the seven children the cloud music screen reads, under a
 * ConstraintLayout root.
 */
public final class MusicPanelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView secondIcon;

  @NonNull
  public final TopGroupViewPager topViewpager;

  @NonNull
  public final RelativeLayout tabLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final UnlockConfirmDialog subPurchaseDialog;

  @NonNull
  public final LottieAnimationView lottieView;

  @NonNull
  public final MusicListViewPager musicPager;

  private MusicPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView secondIcon,
      @NonNull TopGroupViewPager topViewpager,
      @NonNull RelativeLayout tabLayout, @NonNull TextView titleText,
      @NonNull UnlockConfirmDialog subPurchaseDialog, @NonNull LottieAnimationView lottieView,
      @NonNull MusicListViewPager musicPager) {
    this.rootView = rootView;
    this.secondIcon = secondIcon;
    this.topViewpager = topViewpager;
    this.tabLayout = tabLayout;
    this.titleText = titleText;
    this.subPurchaseDialog = subPurchaseDialog;
    this.lottieView = lottieView;
    this.musicPager = musicPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate without a parent. The caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attach false supplies layout params without adding the view. If
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(LayoutRes.musicPanel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicPanelBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first null. id keeps that lookup's id for the message after the block.
    missingId: {
      // The activity compares clicked ids with R.id.second_icon and R.id.title_text.
      id = R.id.second_icon;
      ImageView secondIcon = ViewBindings.findChildViewById(rootView, id);
      if (secondIcon == null) {
        break missingId;
      }

      id = EditResourceIds.groupViewPager;
      TopGroupViewPager topViewpager = ViewBindings.findChildViewById(rootView, id);
      if (topViewpager == null) {
        break missingId;
      }

      id = EditResourceIds.musicHeaderLayout;
      RelativeLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Though typed UnlockConfirmDialog, it is found in the view tree like the other children, so
      // it must be declared in this layout as a view.
      id = EditResourceIds.purchaseDialog;
      UnlockConfirmDialog subPurchaseDialog = ViewBindings.findChildViewById(rootView, id);
      if (subPurchaseDialog == null) {
        break missingId;
      }

      id = EditResourceIds.unlockLottie;
      // The generic lookup casts to LottieAnimationView on assignment. A view of another class
      // here throws ClassCastException rather than the missing-view error.
      LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
      if (lottieView == null) {
        break missingId;
      }

      id = EditResourceIds.musicViewPager;
      MusicListViewPager musicPager = ViewBindings.findChildViewById(rootView, id);
      if (musicPager == null) {
        break missingId;
      }

      // The root is cast only after all seven children are found. A root of another type then
      // throws ClassCastException.
      return new MusicPanelBinding((ConstraintLayout) rootView, secondIcon, topViewpager,
          tabLayout, titleText, subPurchaseDialog, lottieView, musicPager);
    }
    // Only a break reaches this point, and id names the view that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
