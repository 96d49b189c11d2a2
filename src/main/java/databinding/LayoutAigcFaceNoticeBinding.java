/*
 * Binds the layout_aigc_face_notice layout: a status bar, a back icon, two horizontal scroll views
 * each paired with a LinearLayoutCompat row, and a start button. inflate loads the layout
 * detached, adds it to the parent only when asked, and then calls bind. bind resolves the seven
 * child ids in field order and throws a NullPointerException with the resource name of the first
 * one absent. The resulting object only holds the views it found and the root that getRoot
 * returns.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout layout_aigc_face_notice, written as the build tools would generate it.
 */
public final class LayoutAigcFaceNoticeBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final View statusBar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final HorizontalScrollView hscGood;

  @NonNull
  public final LinearLayoutCompat llGood;

  /**
   * This field is bound to the view with id aigc_hsc_bad, not to an id matching its own name.
   * Renaming that id in the layout means changing the lookup in bind as well.
   */
  @NonNull
  public final HorizontalScrollView hscBad;

  @NonNull
  public final LinearLayoutCompat llBad;

  @NonNull
  public final TextView btnStart;

  private LayoutAigcFaceNoticeBinding(@NonNull LinearLayoutCompat rootView, @NonNull View statusBar, @NonNull ImageView ivBack, @NonNull HorizontalScrollView hscGood, @NonNull LinearLayoutCompat llGood, @NonNull HorizontalScrollView hscBad, @NonNull LinearLayoutCompat llBad, @NonNull TextView btnStart) {
    this.rootView = rootView;
    this.statusBar = statusBar;
    this.ivBack = ivBack;
    this.hscGood = hscGood;
    this.llGood = llGood;
    this.hscBad = hscBad;
    this.llBad = llBad;
    this.btnStart = btnStart;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAigcFaceNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is not attached and its layout_ attributes are not turned into
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAigcFaceNoticeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated detached, and attachToParent is honoured afterwards through addView.
    // A true flag with a null parent throws at that call.
    View root = inflater.inflate(R.layout.layout_aigc_face_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAigcFaceNoticeBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Each id is assigned before it is searched, so the break path reports the first missing view
    // in this order.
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

      id = R.id.hsc_good;
      HorizontalScrollView hscGood = ViewBindings.findChildViewById(rootView, id);
      if (hscGood == null) {
        break missingId;
      }

      id = R.id.ll_good;
      LinearLayoutCompat llGood = ViewBindings.findChildViewById(rootView, id);
      if (llGood == null) {
        break missingId;
      }

      // This is the only lookup in this class whose id name differs from its field name. Both this
      // view and ll_bad must exist for bind to succeed.
      id = R.id.aigc_hsc_bad;
      HorizontalScrollView hscBad = ViewBindings.findChildViewById(rootView, id);
      if (hscBad == null) {
        break missingId;
      }

      id = R.id.ll_bad;
      LinearLayoutCompat llBad = ViewBindings.findChildViewById(rootView, id);
      if (llBad == null) {
        break missingId;
      }

      id = R.id.btn_start;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      // The cast to LinearLayoutCompat is reached only when all seven views were found.
      return new LayoutAigcFaceNoticeBinding((LinearLayoutCompat) rootView, statusBar, ivBack, hscGood, llGood, hscBad, llBad, btnStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
