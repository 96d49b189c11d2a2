/*
 * Gives typed access to four required child views of the layout_ai_face_notice layout. The inflate
 * overloads load the layout without attaching it, optionally add it to a parent, and pass the root
 * to bind. bind resolves status_bar, iv_back, iv_preview and btn_start in that order and throws a
 * NullPointerException naming the first id it cannot find. If all are found, it wraps them with
 * the LinearLayoutCompat root that getRoot returns.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout layout_ai_face_notice, written as the build tools would generate it.
 */
public final class LayoutAiFaceNoticeBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final View statusBar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivPreview;

  @NonNull
  public final TextView btnStart;

  private LayoutAiFaceNoticeBinding(@NonNull LinearLayoutCompat rootView, @NonNull View statusBar, @NonNull ImageView ivBack, @NonNull ImageView ivPreview, @NonNull TextView btnStart) {
    this.rootView = rootView;
    this.statusBar = statusBar;
    this.ivBack = ivBack;
    this.ivPreview = ivPreview;
    this.btnStart = btnStart;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAiFaceNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form never attaches the root and gives it no parent for LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAiFaceNoticeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is applied by hand after inflation, so the same bind path runs either way.
    // With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.layout_ai_face_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAiFaceNoticeBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // id is set before each search. After a break it therefore holds the first id that was not
    // found, which is the one named in the message.
    missingId: {
      id = R.id.status_bar;
      View statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_preview;
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      id = R.id.btn_start;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      // The root must be a LinearLayoutCompat. This cast runs only once all four lookups have
      // succeeded, so a wrong root type shows up as a ClassCastException.
      return new LayoutAiFaceNoticeBinding((LinearLayoutCompat) rootView, statusBar, ivBack, ivPreview, btnStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
