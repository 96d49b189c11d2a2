/*
 * Gives typed access to the dialog_subscribe_delay_unlock layout: a root FrameLayout with a close
 * ImageView and five TextViews (unlock button, price, terms link, restore, privacy link).
 * Inflating produces the root, and bind resolves all six children by id in a fixed order. A
 * binding is built only when every lookup succeeds; otherwise bind throws naming the first missing
 * id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.cydelor.base.R;

/**
 * View binding of layout dialog_subscribe_delay_unlock, written as the build tools would generate it.
 */
public final class DialogSubscribeDelayUnlockBinding implements ViewBinding {
  /**
   * Private, so callers reach the root only through getRoot, which already types it as
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView btnUnlock;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView subscriptionTermsLink;

  @NonNull
  public final TextView tvSubscriptionRestore;

  @NonNull
  public final TextView subscriptionPrivacyLink;

  private DialogSubscribeDelayUnlockBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivClose,
      @NonNull TextView btnUnlock, @NonNull TextView tvPrice, @NonNull TextView subscriptionTermsLink,
      @NonNull TextView tvSubscriptionRestore, @NonNull TextView subscriptionPrivacyLink) {
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.btnUnlock = btnUnlock;
    this.tvPrice = tvPrice;
    this.subscriptionTermsLink = subscriptionTermsLink;
    this.tvSubscriptionRestore = tvSubscriptionRestore;
    this.subscriptionPrivacyLink = subscriptionPrivacyLink;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSubscribeDelayUnlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSubscribeDelayUnlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout and the ids resolve through com.cydelor.base.R, as imported above.
    View root = inflater.inflate(R.layout.dialog_subscribe_delay_unlock, parent, false);
    if (attachToParent) {
      // With attachToParent true, a null parent makes addView throw NullPointerException; the view
      // is added here after inflation, not by the inflater.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSubscribeDelayUnlockBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // A missing view breaks out of this labeled block with id still set to the failed lookup,
    // which skips the constructor call.
    missingId: {
      // When several views are missing, only the first in this order is reported, and ivClose is
      // checked first.
      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.btnUnlock;
      TextView btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.tvPrice;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.subscriptionTermsLink;
      TextView subscriptionTermsLink = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionTermsLink == null) {
        break missingId;
      }

      id = R.id.tvSubscriptionRestore;
      TextView tvSubscriptionRestore = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionRestore == null) {
        break missingId;
      }

      id = R.id.subscriptionPrivacyLink;
      TextView subscriptionPrivacyLink = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionPrivacyLink == null) {
        break missingId;
      }

      // Reached only when all six lookups returned views; the cast throws ClassCastException if
      // the root is not a FrameLayout.
      return new DialogSubscribeDelayUnlockBinding((FrameLayout) rootView, ivClose, btnUnlock, tvPrice,
          subscriptionTermsLink, tvSubscriptionRestore, subscriptionPrivacyLink);
    }
    // The resource name gives the id in package:id/name form, for example ending in id/tvPrice
    // when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
