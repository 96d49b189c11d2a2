/*
 * Wraps an inflated card item layout as a ViewBinding: inflate builds the view tree and hands it
 * to bind, which looks up ten required descendants by id and stops at the first one absent. The
 * found views are kept in public final fields. Six of them are also reachable through second
 * fields that point at the very same objects, so a change made through either name affects one
 * view.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydelor.edit.EditResourceIds;
import com.cydelor.edit.LayoutRes;

public final class CardItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ConstraintLayout conLayout;

  @NonNull
  public final ConstraintLayout cover;

  @NonNull
  public final RelativeLayout reVip;

  @NonNull
  public final ImageView iconVip;

  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTimeVip;

  @NonNull
  public final View viewDiv;

  /** The same views under the names the AI photo dialog gives them. */
  @NonNull
  public final ViewGroup container;
  @NonNull
  public final ImageView coverImage;
  @NonNull
  public final TextView titleText;
  @NonNull
  public final TextView subtitleText;
  @NonNull
  public final TextView durationText;
  @NonNull
  public final RelativeLayout bottomLayout;

  private CardItemBinding(@NonNull ConstraintLayout rootView, @NonNull CardView cardView,
      @NonNull ConstraintLayout conLayout, @NonNull ConstraintLayout cover,
      @NonNull RelativeLayout reVip, @NonNull ImageView iconVip,
      @NonNull ConstraintLayout layout, @NonNull TextView tvName, @NonNull TextView tvTime,
      @NonNull TextView tvTimeVip, @NonNull View viewDiv) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.conLayout = conLayout;
    this.cover = cover;
    this.reVip = reVip;
    this.iconVip = iconVip;
    this.layout = layout;
    this.tvName = tvName;
    this.tvTime = tvTime;
    this.tvTimeVip = tvTimeVip;
    this.viewDiv = viewDiv;
    // These fields share references with the fields above rather than holding copies. For example,
    // container.setVisibility(View.GONE) hides cardView, since both names point at one CardView. A
    // CardView can be stored as a ViewGroup because it extends FrameLayout.
    this.container = cardView;
    this.coverImage = iconVip;
    this.titleText = tvName;
    this.subtitleText = tvTime;
    this.durationText = tvTimeVip;
    this.bottomLayout = reVip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so parent only supplies layout params, and attaching is left to the
    // flag below. With attachToParent true the parent must be non-null, or parent.addView throws
    // NullPointerException.
    View root = inflater.inflate(LayoutRes.cardItem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardItemBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so when a lookup returns null the break leaves it holding the
    // id that was not found, and the message below is built from it.
    int id;
    missingId: {
      id = EditResourceIds.cardView;
      // findChildViewById calls findViewById on each direct child of the root, so the root itself
      // never matches. If the root is not a ViewGroup, every lookup returns null.
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = EditResourceIds.cardContentLayout;
      ConstraintLayout conLayout = ViewBindings.findChildViewById(rootView, id);
      if (conLayout == null) {
        break missingId;
      }

      id = EditResourceIds.coverLayout;
      ConstraintLayout cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = EditResourceIds.vipBadgeLayout;
      RelativeLayout reVip = ViewBindings.findChildViewById(rootView, id);
      if (reVip == null) {
        break missingId;
      }

      id = EditResourceIds.vipIcon;
      ImageView iconVip = ViewBindings.findChildViewById(rootView, id);
      if (iconVip == null) {
        break missingId;
      }

      id = EditResourceIds.cardInfoLayout;
      ConstraintLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = EditResourceIds.nameText;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = EditResourceIds.timeText;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = EditResourceIds.vipTimeText;
      TextView tvTimeVip = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeVip == null) {
        break missingId;
      }

      id = EditResourceIds.cardDivider;
      View viewDiv = ViewBindings.findChildViewById(rootView, id);
      if (viewDiv == null) {
        break missingId;
      }

      // The root is cast only after all ten lookups succeed, so a root that has every child but is
      // not a ConstraintLayout throws ClassCastException here.
      return new CardItemBinding((ConstraintLayout) rootView, cardView, conLayout, cover, reVip,
          iconVip, layout, tvName, tvTime, tvTimeVip, viewDiv);
    }
    // getResourceName turns the numeric id into a readable resource name for the message, and
    // throws Resources.NotFoundException instead if the id has none.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
