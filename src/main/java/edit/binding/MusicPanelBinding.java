/*
 * Binds the music panel layout. inflate builds the tree, optionally adds it to a parent, and
 * passes it to bind, which resolves each required descendant in a fixed order and stops at the
 * first absent one. All lookups except the last use ids from EditResourceIds, and the last uses
 * the generated R.id class. On failure the missing id's resource name goes into a
 * NullPointerException. On success the views go unchanged to a private constructor that only
 * stores them.
 */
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
 * Binding for LayoutRes.musicPanel: thirteen required children under a ConstraintLayout root. It
 * shares the ids closeImage, panelLayout and dividerView with RecyclerProgressBinding.
 */
public final class MusicPanelBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which the ViewBinding interface requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView closeImg;

  @NonNull
  public final ImageView resetImg;

  @NonNull
  public final ImageView saveImg;

  @NonNull
  public final View alphaMusic;

  @NonNull
  public final RelativeLayout cloudMusicLayout;

  @NonNull
  public final TopGroupViewPager groupViewPager;

  @NonNull
  public final RelativeLayout layoutMusicHeaderTag;

  @NonNull
  public final TextView musicPanelTitle;

  @NonNull
  public final UnlockConfirmDialog subPurchaseDialog;

  @NonNull
  public final LottieAnimationView unlockLottie;

  @NonNull
  public final View viewDivider;

  @NonNull
  public final MusicListViewPager viewPager;

  @NonNull
  public final ImageView secondIcon;

  private MusicPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView closeImg,
      @NonNull ImageView resetImg, @NonNull ImageView saveImg, @NonNull View alphaMusic,
      @NonNull RelativeLayout cloudMusicLayout, @NonNull TopGroupViewPager groupViewPager,
      @NonNull RelativeLayout layoutMusicHeaderTag, @NonNull TextView musicPanelTitle,
      @NonNull UnlockConfirmDialog subPurchaseDialog, @NonNull LottieAnimationView unlockLottie,
      @NonNull View viewDivider, @NonNull MusicListViewPager viewPager,
      @NonNull ImageView secondIcon) {
    this.rootView = rootView;
    this.closeImg = closeImg;
    this.resetImg = resetImg;
    this.saveImg = saveImg;
    this.alphaMusic = alphaMusic;
    this.cloudMusicLayout = cloudMusicLayout;
    this.groupViewPager = groupViewPager;
    this.layoutMusicHeaderTag = layoutMusicHeaderTag;
    this.musicPanelTitle = musicPanelTitle;
    this.subPurchaseDialog = subPurchaseDialog;
    this.unlockLottie = unlockLottie;
    this.viewDivider = viewDivider;
    this.viewPager = viewPager;
    this.secondIcon = secondIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so parent only supplies layout params, and the addView below attaches
    // the root when asked. A null parent with attachToParent true fails at that call.
    View root = inflater.inflate(LayoutRes.musicPanel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicPanelBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so each break leaves the labeled block with the id that was
    // not found.
    int id;
    missingId: {
      id = EditResourceIds.closeImage;
      // The lookup is by id only. A view of another class under that id passes the null check and
      // then throws ClassCastException on assignment, not the missing-view error.
      ImageView closeImg = ViewBindings.findChildViewById(rootView, id);
      if (closeImg == null) {
        break missingId;
      }

      id = EditResourceIds.resetImage;
      ImageView resetImg = ViewBindings.findChildViewById(rootView, id);
      if (resetImg == null) {
        break missingId;
      }

      id = EditResourceIds.saveImage;
      ImageView saveImg = ViewBindings.findChildViewById(rootView, id);
      if (saveImg == null) {
        break missingId;
      }

      id = EditResourceIds.musicAlphaView;
      View alphaMusic = ViewBindings.findChildViewById(rootView, id);
      if (alphaMusic == null) {
        break missingId;
      }

      id = EditResourceIds.panelLayout;
      RelativeLayout cloudMusicLayout = ViewBindings.findChildViewById(rootView, id);
      if (cloudMusicLayout == null) {
        break missingId;
      }

      // groupViewPager and musicViewPager must be the app's TopGroupViewPager and
      // MusicListViewPager classes in the layout, or the assignment throws ClassCastException.
      id = EditResourceIds.groupViewPager;
      TopGroupViewPager groupViewPager = ViewBindings.findChildViewById(rootView, id);
      if (groupViewPager == null) {
        break missingId;
      }

      id = EditResourceIds.musicHeaderLayout;
      RelativeLayout layoutMusicHeaderTag = ViewBindings.findChildViewById(rootView, id);
      if (layoutMusicHeaderTag == null) {
        break missingId;
      }

      id = EditResourceIds.title_text;
      TextView musicPanelTitle = ViewBindings.findChildViewById(rootView, id);
      if (musicPanelTitle == null) {
        break missingId;
      }

      id = EditResourceIds.purchaseDialog;
      // UnlockConfirmDialog is fetched like any child, so it has to be a View subclass declared in
      // this layout. bind only finds it and does not create or show anything.
      UnlockConfirmDialog subPurchaseDialog = ViewBindings.findChildViewById(rootView, id);
      if (subPurchaseDialog == null) {
        break missingId;
      }

      id = EditResourceIds.unlockLottie;
      LottieAnimationView unlockLottie = ViewBindings.findChildViewById(rootView, id);
      if (unlockLottie == null) {
        break missingId;
      }

      id = EditResourceIds.dividerView;
      View viewDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewDivider == null) {
        break missingId;
      }

      // Order decides which id is reported. If both musicViewPager and second_icon are absent, the
      // message names musicViewPager, because the block exits at the first null.
      id = EditResourceIds.musicViewPager;
      MusicListViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The activity compares clicked ids with R.id.second_icon and R.id.title_text.
      id = R.id.second_icon;
      ImageView secondIcon = ViewBindings.findChildViewById(rootView, id);
      if (secondIcon == null) {
        break missingId;
      }

      // The root is cast only after all thirteen children are found. A root of another type then
      // throws ClassCastException.
      return new MusicPanelBinding((ConstraintLayout) rootView, closeImg, resetImg, saveImg,
          alphaMusic, cloudMusicLayout, groupViewPager, layoutMusicHeaderTag, musicPanelTitle,
          subPurchaseDialog, unlockLottie, viewDivider, viewPager, secondIcon);
    }
    // Only reachable through a break, so id always names a view that was looked up and came back
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
