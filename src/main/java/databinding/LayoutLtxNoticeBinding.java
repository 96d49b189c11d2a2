/*
 * Binds the layout_ltx_notice layout: a status bar view, a start TextView, and a
 * HorizontalScrollView with its LinearLayoutCompat row. inflate loads the layout detached,
 * attaches it to the parent only on request, and hands the root to bind. bind finds the four ids
 * in order and throws a NullPointerException with the resource name of the first one missing. The
 * object keeps only those views and the root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout layout_ltx_notice, written as the build tools would generate it.
 */
public final class LayoutLtxNoticeBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final View statusBar;

  @NonNull
  public final TextView btnStart;

  /**
   * This field is bound to the view with id ltx_hsc_bad, whose name differs from the field name.
   * The layout must keep that id for bind to succeed.
   */
  @NonNull
  public final HorizontalScrollView hscBad;

  @NonNull
  public final LinearLayoutCompat llBad;

  private LayoutLtxNoticeBinding(@NonNull LinearLayoutCompat rootView, @NonNull View statusBar, @NonNull TextView btnStart, @NonNull HorizontalScrollView hscBad, @NonNull LinearLayoutCompat llBad) {
    this.rootView = rootView;
    this.statusBar = statusBar;
    this.btnStart = btnStart;
    this.hscBad = hscBad;
    this.llBad = llBad;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLtxNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no LayoutParams from one and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLtxNoticeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation always passes false for attaching. addView below performs the attach instead, and
    // it throws if parent is null while attachToParent is true.
    View root = inflater.inflate(R.layout.layout_ltx_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLtxNoticeBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // The start button is checked before the scroll view, so when both are missing the message
    // names btn_start.
    missingId: {
      id = R.id.status_bar;
      View statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.btn_start;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.ltx_hsc_bad;
      HorizontalScrollView hscBad = ViewBindings.findChildViewById(rootView, id);
      if (hscBad == null) {
        break missingId;
      }

      // ll_bad is looked up from the whole root, not from inside the scroll view found above. The
      // layout only needs the id to appear somewhere below the root.
      id = R.id.ll_bad;
      LinearLayoutCompat llBad = ViewBindings.findChildViewById(rootView, id);
      if (llBad == null) {
        break missingId;
      }

      // The LinearLayoutCompat cast happens only after all four lookups pass.
      return new LayoutLtxNoticeBinding((LinearLayoutCompat) rootView, statusBar, btnStart, hscBad, llBad);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
