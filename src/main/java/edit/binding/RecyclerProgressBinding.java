/*
 * Binds a layout that combines a list with progress and empty states. bind resolves ten required
 * descendants in turn: an icon, a ProgressView, an empty-state layout, a RecyclerView, a panel
 * layout, four text views and a divider. It stops at the first one absent. The root type is
 * checked only by the cast at construction, after every lookup has passed.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydelor.edit.EditResourceIds;
import com.cydelor.edit.LayoutRes;
import com.cydelor.edit.view.ProgressView;

/**
 * Binding for LayoutRes.recyclerProgress. Several fields are filled from ids with different names:
 * iconView from closeImage, progressLayout from panelLayout, dividerView from dividerView.
 */
public final class RecyclerProgressBinding implements ViewBinding {
  /**
   * Private root, exposed only through getRoot as the ViewBinding interface requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final ProgressView loadingView;

  @NonNull
  public final RelativeLayout emptyLayout;

  @NonNull
  public final RecyclerView listView;

  @NonNull
  public final RelativeLayout progressLayout;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView actionText;

  @NonNull
  public final TextView confirmTv;

  @NonNull
  public final TextView noConnectTv;

  @NonNull
  public final View dividerView;

  private RecyclerProgressBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView iconView,
      @NonNull ProgressView loadingView, @NonNull RelativeLayout emptyLayout,
      @NonNull RecyclerView listView, @NonNull RelativeLayout progressLayout,
      @NonNull TextView titleView, @NonNull TextView actionText, @NonNull TextView confirmTv,
      @NonNull TextView noConnectTv, @NonNull View dividerView) {
    this.rootView = rootView;
    this.iconView = iconView;
    this.loadingView = loadingView;
    this.emptyLayout = emptyLayout;
    this.listView = listView;
    this.progressLayout = progressLayout;
    this.titleView = titleView;
    this.actionText = actionText;
    this.confirmTv = confirmTv;
    this.noConnectTv = noConnectTv;
    this.dividerView = dividerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so parent only provides layout params. A null parent with
    // attachToParent true fails at addView with NullPointerException.
    View root = inflater.inflate(LayoutRes.recyclerProgress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerProgressBinding bind(@NonNull View rootView) {
    // Tracks the id in progress so that a break carries the missing id out of the labeled block.
    int id;
    missingId: {
      id = EditResourceIds.closeImage;
      // A child found under the id but of another class passes the null check and then throws
      // ClassCastException on assignment.
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = EditResourceIds.progressView;
      ProgressView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = EditResourceIds.emptyLayout;
      RelativeLayout emptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      id = EditResourceIds.recyclerView;
      // The RecyclerView is returned as found, with no adapter or layout manager set here.
      RecyclerView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = EditResourceIds.panelLayout;
      RelativeLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = EditResourceIds.titleText;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = EditResourceIds.detailText;
      TextView actionText = ViewBindings.findChildViewById(rootView, id);
      if (actionText == null) {
        break missingId;
      }

      id = EditResourceIds.confirmText;
      TextView confirmTv = ViewBindings.findChildViewById(rootView, id);
      if (confirmTv == null) {
        break missingId;
      }

      // noConnectText and dividerView are checked last, so they are reported only when all eight
      // earlier views exist.
      id = EditResourceIds.noConnectText;
      TextView noConnectTv = ViewBindings.findChildViewById(rootView, id);
      if (noConnectTv == null) {
        break missingId;
      }

      id = EditResourceIds.dividerView;
      // dividerView comes from dividerView and is typed as plain View, so any view class declared
      // there matches.
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      // A root that passes every lookup but is not a ConstraintLayout throws ClassCastException at
      // this cast.
      return new RecyclerProgressBinding((ConstraintLayout) rootView, iconView, loadingView,
          emptyLayout, listView, progressLayout, titleView, actionText, confirmTv, noConnectTv,
          dividerView);
    }
    // If the id has no resource name, getResourceName throws Resources.NotFoundException, and that
    // surfaces in place of this NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
