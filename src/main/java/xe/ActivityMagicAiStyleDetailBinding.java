/*
 * Holds typed references to the root and fifteen required children of an inflated
 * activity_magic_ai_style_detail view. Both inflate overloads delegate to bind, which looks up
 * each child by id in the order the fields are declared. It calls the private constructor only
 * when none is missing. The first id not found ends the lookup and is reported by resource name in
 * a NullPointerException, so renaming or removing any of these ids in the layout breaks bind for
 * the whole screen.
 */
package xe;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_magic_ai_style_detail, written as the build tools would generate it.
 */
public final class ActivityMagicAiStyleDetailBinding implements ViewBinding {
  /**
   * The LinearLayout returned by getRoot. Unlike the other fields it is private and reached only
   * through that method.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so any view class may carry view_status_bar.
   */
  @NonNull
  public final View viewStatusBar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TextView tvStyleName;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final RecyclerView rvImages;

  /**
   * A TextView despite its name. bind casts the view under btn_add_photo to TextView, so the
   * layout must keep a TextView or subclass there.
   */
  @NonNull
  public final TextView btnAddPhoto;

  @NonNull
  public final FrameLayout layoutAddPhotoSecondary;

  @NonNull
  public final LinearLayout layoutEmptyTips;

  @NonNull
  public final TextView tvEmptyHint;

  @NonNull
  public final FrameLayout layoutGetPro;

  @NonNull
  public final TextView tvGetPro;

  @NonNull
  public final LinearLayout layoutPreviewAd;

  /**
   * Typed ImageView, unlike btnAddPhoto. Each field's class must match the view under its id, or
   * bind fails with ClassCastException.
   */
  @NonNull
  public final ImageView btnSecondary;

  @NonNull
  public final TextView tvSecondaryAction;

  @NonNull
  public final TextView tvAdCount;

  private ActivityMagicAiStyleDetailBinding(@NonNull LinearLayout rootView, @NonNull View viewStatusBar, @NonNull ImageView ivBack, @NonNull TextView tvStyleName, @NonNull ViewPager2 viewPager, @NonNull RecyclerView rvImages, @NonNull TextView btnAddPhoto, @NonNull FrameLayout layoutAddPhotoSecondary, @NonNull LinearLayout layoutEmptyTips, @NonNull TextView tvEmptyHint, @NonNull FrameLayout layoutGetPro, @NonNull TextView tvGetPro, @NonNull LinearLayout layoutPreviewAd, @NonNull ImageView btnSecondary, @NonNull TextView tvSecondaryAction, @NonNull TextView tvAdCount) {
    this.rootView = rootView;
    this.viewStatusBar = viewStatusBar;
    this.ivBack = ivBack;
    this.tvStyleName = tvStyleName;
    this.viewPager = viewPager;
    this.rvImages = rvImages;
    this.btnAddPhoto = btnAddPhoto;
    this.layoutAddPhotoSecondary = layoutAddPhotoSecondary;
    this.layoutEmptyTips = layoutEmptyTips;
    this.tvEmptyHint = tvEmptyHint;
    this.layoutGetPro = layoutGetPro;
    this.tvGetPro = tvGetPro;
    this.layoutPreviewAd = layoutPreviewAd;
    this.btnSecondary = btnSecondary;
    this.tvSecondaryAction = tvSecondaryAction;
    this.tvAdCount = tvAdCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMagicAiStyleDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMagicAiStyleDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is given to the inflater only for layout params. Attaching is done by addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_magic_ai_style_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMagicAiStyleDetailBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Every lookup stores its id before searching. After a break, id holds the first missing
    // view's id, and no later view is searched.
    missingId: {
      id = R.id.view_status_bar;
      View viewStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusBar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tv_style_name;
      TextView tvStyleName = ViewBindings.findChildViewById(rootView, id);
      if (tvStyleName == null) {
        break missingId;
      }

      // view_pager also appears in activity_ai_photo_expand; ids are shared in R, but each binding
      // searches only under its own root.
      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.rv_images;
      RecyclerView rvImages = ViewBindings.findChildViewById(rootView, id);
      if (rvImages == null) {
        break missingId;
      }

      id = R.id.btn_add_photo;
      TextView btnAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPhoto == null) {
        break missingId;
      }

      id = R.id.layout_add_photo_secondary;
      FrameLayout layoutAddPhotoSecondary = ViewBindings.findChildViewById(rootView, id);
      if (layoutAddPhotoSecondary == null) {
        break missingId;
      }

      id = R.id.layout_empty_tips;
      LinearLayout layoutEmptyTips = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyTips == null) {
        break missingId;
      }

      id = R.id.tv_empty_hint;
      TextView tvEmptyHint = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyHint == null) {
        break missingId;
      }

      id = R.id.layout_get_pro;
      FrameLayout layoutGetPro = ViewBindings.findChildViewById(rootView, id);
      if (layoutGetPro == null) {
        break missingId;
      }

      id = R.id.tv_get_pro;
      TextView tvGetPro = ViewBindings.findChildViewById(rootView, id);
      if (tvGetPro == null) {
        break missingId;
      }

      id = R.id.layout_preview_ad;
      LinearLayout layoutPreviewAd = ViewBindings.findChildViewById(rootView, id);
      if (layoutPreviewAd == null) {
        break missingId;
      }

      id = R.id.btn_secondary;
      ImageView btnSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondary == null) {
        break missingId;
      }

      id = R.id.tv_secondary_action;
      TextView tvSecondaryAction = ViewBindings.findChildViewById(rootView, id);
      if (tvSecondaryAction == null) {
        break missingId;
      }

      id = R.id.tv_ad_count;
      TextView tvAdCount = ViewBindings.findChildViewById(rootView, id);
      if (tvAdCount == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups found a view. The root cast requires the layout's
      // top element to be a LinearLayout.
      return new ActivityMagicAiStyleDetailBinding((LinearLayout) rootView, viewStatusBar, ivBack, tvStyleName, viewPager, rvImages, btnAddPhoto, layoutAddPhotoSecondary, layoutEmptyTips, tvEmptyHint, layoutGetPro, tvGetPro, layoutPreviewAd, btnSecondary, tvSecondaryAction, tvAdCount);
    }
    // Runs only after a break. getResourceName returns the full package:type/name form of the
    // missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
