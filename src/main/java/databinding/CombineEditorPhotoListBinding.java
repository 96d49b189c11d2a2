/*
 * Binds the combine_editor_photo_list layout, a LinearLayout root with a play icon, two time
 * labels, a seek bar and a RecyclerView. Its only factory is the three-argument inflate, and the
 * views are looked up in the constructor rather than in a separate bind step.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import picture.editor.pictureeditor.pics.fx.R;

/** Binding of the template editor's photo strip (layout combine_editor_photo_list). */
public final class CombineEditorPhotoListBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final ImageView playIcon;
  @NonNull public final TextView currentTimeText;
  @NonNull public final SeekBar progressSeekBar;
  @NonNull public final TextView totalTimeText;
  @NonNull public final RecyclerView photoRecyclerView;

  /**
   * Each field is filled by findViewById on the root, which matches the root's own id as well as
   * those of its descendants.
   */
  private CombineEditorPhotoListBinding(@NonNull LinearLayout root) {
    rootView = root;
    playIcon = root.findViewById(R.id.play_icon);
    currentTimeText = root.findViewById(R.id.current_time_text);
    progressSeekBar = root.findViewById(R.id.progress_seek_bar);
    totalTimeText = root.findViewById(R.id.total_time_text);
    photoRecyclerView = root.findViewById(R.id.photo_recycler_view);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CombineEditorPhotoListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root; parent, if given, only supplies
    // layout params, and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.combine_editor_photo_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The cast throws ClassCastException if the layout's root is not a LinearLayout.
    return new CombineEditorPhotoListBinding((LinearLayout) root);
  }
}
