/*
 * Holds the views of the activity_video_crop layout, found with plain findViewById when the
 * private constructor runs; inflate is the only way in. The toolbar's three texts are grouped in
 * the nested Toolbar class, which searches only inside the toolbar's RelativeLayout, while the
 * remaining views are searched from the root LinearLayout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.cydelor.edit.videocrop.VideoCropOverlay;
import com.cydelor.edit.videocrop.VideoCropView;
import com.cydelor.edit.videocrop.VideoTimeLineLayout;

import picture.editor.pictureeditor.pics.fx.R;

/** Binding for the video crop page (activity_video_crop). */
public final class VideoCropBinding implements ViewBinding {
  /** The page's top bar: cancel, title, confirm. */
  public static final class Toolbar {
    @NonNull public final RelativeLayout root;
    @NonNull public final TextView titleText;
    @NonNull public final TextView cancelText;
    @NonNull public final TextView sureText;

    /**
     * findViewById searches only root and its descendants, so the title, cancel and confirm ids
     * must sit inside the toolbar view.
     */
    Toolbar(@NonNull RelativeLayout root) {
      this.root = root;
      titleText = root.findViewById(R.id.video_crop_title);
      cancelText = root.findViewById(R.id.video_crop_cancel);
      sureText = root.findViewById(R.id.video_crop_sure);
    }
  }

  @NonNull private final LinearLayout rootView;
  @NonNull public final View statusBarView;
  @NonNull public final Toolbar toolbar;
  @NonNull public final VideoCropView cropView;
  @NonNull public final VideoCropOverlay cropOverlay;
  @NonNull public final VideoTimeLineLayout timeLineLayout;

  private VideoCropBinding(@NonNull LinearLayout root) {
    rootView = root;
    statusBarView = root.findViewById(R.id.video_crop_status_bar);
    // The toolbar's RelativeLayout is found first and handed to Toolbar, which resolves its own
    // children. The result type is taken from Toolbar's parameter, so a view of another class
    // under that id throws ClassCastException.
    toolbar = new Toolbar(root.findViewById(R.id.video_crop_toolbar));
    cropView = root.findViewById(R.id.video_crop_view);
    cropOverlay = root.findViewById(R.id.video_crop_overlay);
    timeLineLayout = root.findViewById(R.id.video_crop_timeline);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoCropBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent, so the root's layout_ attributes have nothing to resolve against,
    // and the caller attaches getRoot itself. The cast fails if the layout root is not a
    // LinearLayout.
    return new VideoCropBinding((LinearLayout) inflater.inflate(R.layout.activity_video_crop, null, false));
  }
}
