/*
 * Binds the activity_splash_guide3 layout. inflate creates the tree, and bind resolves six
 * children by id: a video view, a placeholder image, two texts, a continue control and a banner
 * frame. The constructor is private, so every instance has passed bind's checks. Lookups run in a
 * fixed order inside a labeled block; the first null aborts the block, and the error reports the
 * resource name of that one id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout activity_splash_guide3, written as the build tools would generate it.
 */
public final class Splash3Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final VideoView videoGuide;

  @NonNull
  public final ImageView guidePlaceholder;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView descText;

  @NonNull
  public final TextView continueButton;

  @NonNull
  public final FrameLayout bannerContainer;

  private Splash3Binding(@NonNull ConstraintLayout rootView, @NonNull VideoView videoGuide, @NonNull ImageView guidePlaceholder, @NonNull TextView titleText, @NonNull TextView descText, @NonNull TextView continueButton, @NonNull FrameLayout bannerContainer) {
    this.rootView = rootView;
    this.videoGuide = videoGuide;
    this.guidePlaceholder = guidePlaceholder;
    this.titleText = titleText;
    this.descText = descText;
    this.continueButton = continueButton;
    this.bannerContainer = bannerContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Splash3Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes have no container to resolve against, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Splash3Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches. Attaching happens below and then needs a non-null parent; the
    // parent otherwise only supplies layout params.
    View root = inflater.inflate(R.layout.activity_splash_guide3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Splash3Binding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // If title_text is missing, id is set to R.id.title_text and the lookup returns null. The
    // break then skips the constructor, and the throw below names title_text. video_guide and
    // guide_placeholder were found but are dropped.
    missingId: {
      id = R.id.video_guide;
      VideoView videoGuide = ViewBindings.findChildViewById(rootView, id);
      if (videoGuide == null) {
        break missingId;
      }

      id = R.id.guide_placeholder;
      ImageView guidePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (guidePlaceholder == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.desc_text;
      TextView descText = ViewBindings.findChildViewById(rootView, id);
      if (descText == null) {
        break missingId;
      }

      id = R.id.continue_button;
      // The continue control is declared as a TextView. A view of another class under this id
      // fails the cast at this assignment rather than returning null.
      TextView continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The cast throws ClassCastException if the
      // layout root is not a ConstraintLayout.
      return new Splash3Binding((ConstraintLayout) rootView, videoGuide, guidePlaceholder, titleText, descText, continueButton, bannerContainer);
    }
    // Reached only by a break. The resource name of the failing id is built just for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
