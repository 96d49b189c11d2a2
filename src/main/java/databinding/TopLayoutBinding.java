/*
 * Binds the gallery_top_layout layout. inflate creates the view tree, and bind fetches the back
 * button, folder arrow, title text and the title's LinearLayout by id. Each lookup is checked
 * right after it runs and throws a NullPointerException naming its id, so the lookup order decides
 * which missing view is reported first. The root FrameLayout is kept privately for getRoot.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout gallery_top_layout, written as the build tools would generate it.
 */
public final class TopLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView galleryTopBackBtn;

  @NonNull
  public final ImageView galleryTopFolderArrowBtn;

  @NonNull
  public final TextView galleryTopTitleTv;

  @NonNull
  public final LinearLayout layoutTopTitle;

  private TopLayoutBinding(@NonNull FrameLayout rootView, @NonNull ImageView galleryTopBackBtn, @NonNull ImageView galleryTopFolderArrowBtn, @NonNull TextView galleryTopTitleTv, @NonNull LinearLayout layoutTopTitle) {
    this.rootView = rootView;
    this.galleryTopBackBtn = galleryTopBackBtn;
    this.galleryTopFolderArrowBtn = galleryTopFolderArrowBtn;
    this.galleryTopTitleTv = galleryTopTitleTv;
    this.layoutTopTitle = layoutTopTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TopLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes have no container to resolve against, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches; the parent only supplies layout params. Attaching happens below
    // and then needs a non-null parent.
    View root = inflater.inflate(R.layout.gallery_top_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopLayoutBinding bind(@NonNull View rootView) {
    // Each id is written twice per lookup, once in the search and once in the message. Both must
    // change together, or a failure reports the wrong name.
    ImageView galleryTopBackBtn = ViewBindings.findChildViewById(rootView, R.id.gallery_top_back_btn);
    if (galleryTopBackBtn == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.gallery_top_back_btn));
    }
    ImageView galleryTopFolderArrowBtn = ViewBindings.findChildViewById(rootView, R.id.gallery_top_folder_arrow_btn);
    if (galleryTopFolderArrowBtn == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.gallery_top_folder_arrow_btn));
    }
    TextView galleryTopTitleTv = ViewBindings.findChildViewById(rootView, R.id.gallery_top_title_tv);
    if (galleryTopTitleTv == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.gallery_top_title_tv));
    }
    LinearLayout layoutTopTitle = ViewBindings.findChildViewById(rootView, R.id.layout_top_title);
    if (layoutTopTitle == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.layout_top_title));
    }
    // Reached only when all four lookups succeeded. The cast throws ClassCastException if the
    // layout root is not a FrameLayout.
    return new TopLayoutBinding((FrameLayout) rootView, galleryTopBackBtn, galleryTopFolderArrowBtn, galleryTopTitleTv, layoutTopTitle);
  }
}
