/*
 * Binds the dialog_templates_recommend layout. inflate turns the resource into views, and bind
 * looks up the background, close button, cover banner, name text, try button and guide text by id,
 * in that order. They are stored with the root FrameLayout in final public fields. A missing id
 * aborts with a NullPointerException naming that id, so callers never receive a partly filled
 * binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.cydelor.base.view.banner.Banner;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout dialog_templates_recommend, written as the build tools would generate it.
 */
public final class TemplatesRecommendBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View backgroundView;

  @NonNull
  public final TextView closeButton;

  /**
   * Typed as Banner. bind's assignment casts whatever view carries vp_covers to that class.
   */
  @NonNull
  public final Banner vpCovers;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView tryButton;

  @NonNull
  public final TextView guideView;

  private TemplatesRecommendBinding(@NonNull FrameLayout rootView, @NonNull View backgroundView, @NonNull TextView closeButton, @NonNull Banner vpCovers, @NonNull TextView nameText, @NonNull TextView tryButton, @NonNull TextView guideView) {
    this.rootView = rootView;
    this.backgroundView = backgroundView;
    this.closeButton = closeButton;
    this.vpCovers = vpCovers;
    this.nameText = nameText;
    this.tryButton = tryButton;
    this.guideView = guideView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TemplatesRecommendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TemplatesRecommendBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches; the parent only supplies layout params. Attaching happens below
    // and then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_templates_recommend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TemplatesRecommendBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Each step sets id before its lookup, so a break leaves id on the first view that was not
    // found. For example, if close_button is missing, only background_view was found, and the
    // message names close_button.
    missingId: {
      id = R.id.background_view;
      View backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      id = R.id.close_button;
      TextView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.vp_covers;
      Banner vpCovers = ViewBindings.findChildViewById(rootView, id);
      if (vpCovers == null) {
        break missingId;
      }

      id = R.id.name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.try_button;
      TextView tryButton = ViewBindings.findChildViewById(rootView, id);
      if (tryButton == null) {
        break missingId;
      }

      id = R.id.guide_view;
      TextView guideView = ViewBindings.findChildViewById(rootView, id);
      if (guideView == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if the layout
      // root is not a FrameLayout.
      return new TemplatesRecommendBinding((FrameLayout) rootView, backgroundView, closeButton, vpCovers, nameText, tryButton, guideView);
    }
    // Reached only by a break. getResourceName turns the numeric id into a readable resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
