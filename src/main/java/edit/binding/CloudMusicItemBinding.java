/*
 * Holds typed references to one item layout's icon, cover and title. inflate builds the tree and
 * passes it to bind, which finds the three children under the root and stops at the first one that
 * is absent, naming its resource in the exception.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.cydelor.advanceditor.editbase.view.roundedImageView.RoundedImageView;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout edit_cloud_music_item (one category page of the cloud music carousel),
 * written as the build tools would generate it.
 */
public final class CloudMusicItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RoundedImageView icon;

  @NonNull
  public final View cover;

  @NonNull
  public final TextView title;

  private CloudMusicItemBinding(@NonNull FrameLayout rootView, @NonNull RoundedImageView icon,
      @NonNull View cover, @NonNull TextView title) {
    this.rootView = rootView;
    this.icon = icon;
    this.cover = cover;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CloudMusicItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here and the view is added by hand, so the returned root is the item
    // itself and not the parent that LayoutInflater returns when attaching; parent still supplies
    // layout params, and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.edit_cloud_music_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CloudMusicItemBinding bind(@NonNull View rootView) {
    int id;
    // A break from this labeled block skips the constructor and falls through to the throw. id
    // keeps the last id tried, so if category_cover is absent the message names category_cover,
    // not category_icon.
    missingId: {
      id = R.id.category_icon;
      RoundedImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.category_cover;
      View cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.category_title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast holds only while the layout's root element is a FrameLayout; any other root fails
      // here with ClassCastException.
      return new CloudMusicItemBinding((FrameLayout) rootView, icon, cover, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
