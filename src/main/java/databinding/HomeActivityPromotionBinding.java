/*
 * Binds the views of the home_activity_promotion layout so callers reach them as typed final
 * fields instead of looking them up by id. Either inflate overload loads the layout and hands its
 * root to bind. bind looks up nine child views by id in a fixed order and stops at the first
 * missing one by throwing a NullPointerException that names that id. When every view is found, the
 * private constructor stores them together with the root, and getRoot returns that root. An
 * instance holds no other state, and its fields never change after construction.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout home_activity_promotion, written as the build tools would generate it.
 */
public final class HomeActivityPromotionBinding implements ViewBinding {
  /**
   * The inflated root. The cast in bind fixes its type, so the layout's top element must be a
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * This field is not looked up by id: bind passes the root itself for it, so this field and
   * getRoot() refer to the same FrameLayout object.
   */
  @NonNull
  public final FrameLayout tvFollowDouyin;

  @NonNull
  public final NestedScrollView promotion;

  @NonNull
  public final View viewStatus;

  @NonNull
  public final ImageView top;

  @NonNull
  public final RecyclerView promotionTemplates;

  @NonNull
  public final ImageView bottom;

  @NonNull
  public final ImageView social;

  @NonNull
  public final LinearLayout networkErrorLayout;

  @NonNull
  public final TextView tvFollow;

  @NonNull
  public final ImageView back;

  private HomeActivityPromotionBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout tvFollowDouyin, @NonNull NestedScrollView promotion, @NonNull View viewStatus, @NonNull ImageView top, @NonNull RecyclerView promotionTemplates, @NonNull ImageView bottom, @NonNull ImageView social, @NonNull LinearLayout networkErrorLayout, @NonNull TextView tvFollow, @NonNull ImageView back) {
    this.rootView = rootView;
    this.tvFollowDouyin = tvFollowDouyin;
    this.promotion = promotion;
    this.viewStatus = viewStatus;
    this.top = top;
    this.promotionTemplates = promotionTemplates;
    this.bottom = bottom;
    this.social = social;
    this.networkErrorLayout = networkErrorLayout;
    this.tvFollow = tvFollow;
    this.back = back;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeActivityPromotionBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means nothing is attached, and the root's own layout_ attributes get no parent
    // LayoutParams to become.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeActivityPromotionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches here, because the third argument is false. The parent only supplies
    // the root's LayoutParams, and attaching is done by hand below. When attachToParent is true,
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.home_activity_promotion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeActivityPromotionBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Each lookup stores its id before searching, so a break leaves id on the first view not
    // found. The search covers the root's descendants, and this order decides which id is reported
    // when several are missing.
    missingId: {
      id = R.id.promotion;
      NestedScrollView promotion = ViewBindings.findChildViewById(rootView, id);
      if (promotion == null) {
        break missingId;
      }

      id = R.id.view_status;
      View viewStatus = ViewBindings.findChildViewById(rootView, id);
      if (viewStatus == null) {
        break missingId;
      }

      id = R.id.top;
      ImageView top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      id = R.id.promotion_templates;
      RecyclerView promotionTemplates = ViewBindings.findChildViewById(rootView, id);
      if (promotionTemplates == null) {
        break missingId;
      }

      id = R.id.bottom;
      ImageView bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.social;
      ImageView social = ViewBindings.findChildViewById(rootView, id);
      if (social == null) {
        break missingId;
      }

      id = R.id.network_error_layout;
      LinearLayout networkErrorLayout = ViewBindings.findChildViewById(rootView, id);
      if (networkErrorLayout == null) {
        break missingId;
      }

      id = R.id.tv_follow;
      TextView tvFollow = ViewBindings.findChildViewById(rootView, id);
      if (tvFollow == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      // The casts run only after all nine lookups succeed. A root of another type that has every
      // id present therefore fails with a ClassCastException rather than the missing-view
      // exception.
      return new HomeActivityPromotionBinding((FrameLayout) rootView, (FrameLayout) rootView, promotion, viewStatus, top, promotionTemplates, bottom, social, networkErrorLayout, tvFollow, back);
    }
    // getResourceName gives the id's full package:type/entry name, which goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
