/*
 * Gives typed access to the views of layout activity_combine_share, looking each one up once with
 * findViewById when the binding is built from the inflated root. It has no bind method and no
 * parent-aware inflate. A view not found under its id leaves that field null instead of throwing.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;

import picture.editor.pictureeditor.pics.fx.R;

/** Binding for the share page of the video template editor (activity_combine_share). */
public final class ActivityCombineShareBinding implements ViewBinding {
  @NonNull public final LinearLayout rootLayout;
  @NonNull public final Space statusBarSpace;
  @NonNull public final ImageView backButton;
  @NonNull public final TextView titleText;
  @NonNull public final View homeButton;
  @NonNull public final ImageView homeIcon;
  @NonNull public final TextView homeText;
  @NonNull public final FrameLayout shareContainer;
  @NonNull public final LottieAnimationView lottieLoading;
  @NonNull public final FrameLayout bannerLayout;
  @NonNull public final FrameLayout bannerContainer;

  /**
   * findViewById searches the whole tree under root and returns the first match, so a duplicated
   * id binds to the first view found.
   */
  private ActivityCombineShareBinding(@NonNull LinearLayout root) {
    rootLayout = root;
    // The fields are filled in this order, but no lookup depends on an earlier one.
    statusBarSpace = root.findViewById(R.id.statusBarSpace);
    backButton = root.findViewById(R.id.backButton);
    titleText = root.findViewById(R.id.titleText);
    homeButton = root.findViewById(R.id.homeButton);
    homeIcon = root.findViewById(R.id.homeIcon);
    homeText = root.findViewById(R.id.homeText);
    shareContainer = root.findViewById(R.id.shareContainer);
    lottieLoading = root.findViewById(R.id.lottieLoading);
    bannerLayout = root.findViewById(R.id.bannerLayout);
    bannerContainer = root.findViewById(R.id.bannerContainer);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static ActivityCombineShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent, so the caller attaches the root itself; the cast requires the
    // layout's root to be a LinearLayout.
    return new ActivityCombineShareBinding(
        (LinearLayout) inflater.inflate(R.layout.activity_combine_share, null, false));
  }
}
