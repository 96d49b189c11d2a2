/*
 * Binds the round progress item layout, whose root is a RelativeLayout. inflate creates it, and
 * bind gathers thirteen views: twelve found under the root by id and one that is the root itself.
 * Lookups run in a fixed order, and the first absent id aborts with a NullPointerException naming
 * it. Only the three-argument inflate is offered, so callers always choose a parent and whether to
 * attach.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydelor.base.view.RoundRectProgressBar;
import com.cydelor.edit.EditResourceIds;
import com.cydelor.edit.LayoutRes;

public final class RoundProgressItemBinding implements ViewBinding {
  /**
   * Private root returned by getRoot. bind also stores the same object in reLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout layout;

  @NonNull
  public final RelativeLayout reLayout;

  @NonNull
  public final RelativeLayout rlProgress;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView popularity;

  @NonNull
  public final ImageView redFire;

  @NonNull
  public final ImageView vip;

  @NonNull
  public final RelativeLayout vipLayout;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final RoundRectProgressBar tagHeatView;

  @NonNull
  public final ImageView tvCopy;

  @NonNull
  public final TextView tvFire;

  private RoundProgressItemBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout layout, @NonNull RelativeLayout reLayout,
      @NonNull RelativeLayout rlProgress, @NonNull ImageView icon, @NonNull ImageView popularity,
      @NonNull ImageView redFire, @NonNull ImageView vip, @NonNull RelativeLayout vipLayout,
      @NonNull TextView title, @NonNull TextView tvTitle,
      @NonNull RoundRectProgressBar tagHeatView, @NonNull ImageView tvCopy,
      @NonNull TextView tvFire) {
    this.rootView = rootView;
    this.layout = layout;
    this.reLayout = reLayout;
    this.rlProgress = rlProgress;
    this.icon = icon;
    this.popularity = popularity;
    this.redFire = redFire;
    this.vip = vip;
    this.vipLayout = vipLayout;
    this.title = title;
    this.tvTitle = tvTitle;
    this.tagHeatView = tagHeatView;
    this.tvCopy = tvCopy;
    this.tvFire = tvFire;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RoundProgressItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so parent only supplies layout params. attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(LayoutRes.roundProgressItem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RoundProgressItemBinding bind(@NonNull View rootView) {
    // Set before each lookup so the failure path can name whichever id came back null.
    int id;
    missingId: {
      id = EditResourceIds.heatItemLayout;
      RelativeLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      // The root layout doubles as the reLayout field.
      RelativeLayout rootView2 = (RelativeLayout) rootView;

      // The root cast above runs after only the first lookup. A root that has heatItemLayout but
      // is not a RelativeLayout therefore throws ClassCastException before any later id is
      // checked, while a missing heatItemLayout is reported first.
      id = EditResourceIds.progressLayout;
      RelativeLayout rlProgress = ViewBindings.findChildViewById(rootView, id);
      if (rlProgress == null) {
        break missingId;
      }

      id = EditResourceIds.heatIcon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = EditResourceIds.popularityImage;
      ImageView popularity = ViewBindings.findChildViewById(rootView, id);
      if (popularity == null) {
        break missingId;
      }

      id = EditResourceIds.redFireImage;
      ImageView redFire = ViewBindings.findChildViewById(rootView, id);
      if (redFire == null) {
        break missingId;
      }

      id = EditResourceIds.vipImage;
      ImageView vip = ViewBindings.findChildViewById(rootView, id);
      if (vip == null) {
        break missingId;
      }

      id = EditResourceIds.vipTagLayout;
      RelativeLayout vipLayout = ViewBindings.findChildViewById(rootView, id);
      if (vipLayout == null) {
        break missingId;
      }

      id = EditResourceIds.heatTitle;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = EditResourceIds.heatSubtitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = EditResourceIds.tagHeatView;
      // tagHeatView must be the app's RoundRectProgressBar class. Another class under this id
      // throws ClassCastException on assignment instead of the missing-view error.
      RoundRectProgressBar tagHeatView = ViewBindings.findChildViewById(rootView, id);
      if (tagHeatView == null) {
        break missingId;
      }

      id = EditResourceIds.copyImage;
      ImageView tvCopy = ViewBindings.findChildViewById(rootView, id);
      if (tvCopy == null) {
        break missingId;
      }

      // fireText is the last lookup, so it is reported missing only when all eleven earlier ids
      // were found.
      id = EditResourceIds.fireText;
      TextView tvFire = ViewBindings.findChildViewById(rootView, id);
      if (tvFire == null) {
        break missingId;
      }

      // rootView2 is passed twice, as the root and as reLayout, so getRoot() and reLayout return
      // the same object.
      return new RoundProgressItemBinding(rootView2, layout, rootView2, rlProgress, icon,
          popularity, redFire, vip, vipLayout, title, tvTitle, tagHeatView, tvCopy, tvFire);
    }
    // Reached only by a break, so id always names the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
