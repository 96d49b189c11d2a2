/*
 * Binds the gallery_photo_layout layout: a recent section with its list, a single-tab title, and a
 * tab strip paired with a paging view pager. inflate loads the layout detached, adds it to the
 * parent only on request, and calls bind. Unlike the labelled-block form used elsewhere, bind
 * throws a NullPointerException right at each failed lookup, naming that id. The result is the
 * same: the first missing view in order stops binding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.melnetor.gallery.widget.GalleryTabLayout;
import com.melnetor.gallery.widget.PagingViewPager;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout gallery_photo_layout, written as the build tools would generate it.
 */
public final class PhotoLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout recentLayout;

  @NonNull
  public final RecyclerView recentList;

  @NonNull
  public final TextView singleTabTitle;

  /**
   * The tab layout and view pager are custom widget types. For each lookup to be assigned, the
   * layout must declare exactly these classes or subclasses of them.
   */
  @NonNull
  public final GalleryTabLayout tabLayout;

  @NonNull
  public final PagingViewPager viewPager;

  private PhotoLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout recentLayout, @NonNull RecyclerView recentList, @NonNull TextView singleTabTitle, @NonNull GalleryTabLayout tabLayout, @NonNull PagingViewPager viewPager) {
    this.rootView = rootView;
    this.recentLayout = recentLayout;
    this.recentList = recentList;
    this.singleTabTitle = singleTabTitle;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is left unattached and gets no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches. addView does so afterwards, and it throws if parent is null while
    // attachToParent is true.
    View root = inflater.inflate(R.layout.gallery_photo_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoLayoutBinding bind(@NonNull View rootView) {
    // Each check throws as soon as its view is missing, so later views are not searched. The order
    // recent_layout, recent_list, single_tab_title, tab_layout, view_pager decides which id is
    // reported.
    LinearLayout recentLayout = ViewBindings.findChildViewById(rootView, R.id.recent_layout);
    if (recentLayout == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.recent_layout));
    }
    RecyclerView recentList = ViewBindings.findChildViewById(rootView, R.id.recent_list);
    if (recentList == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.recent_list));
    }
    TextView singleTabTitle = ViewBindings.findChildViewById(rootView, R.id.single_tab_title);
    if (singleTabTitle == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.single_tab_title));
    }
    // The lookup's result is assigned to GalleryTabLayout. A view with this id of another type
    // fails here, before the remaining lookups.
    GalleryTabLayout tabLayout = ViewBindings.findChildViewById(rootView, R.id.tab_layout);
    if (tabLayout == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.tab_layout));
    }
    PagingViewPager viewPager = ViewBindings.findChildViewById(rootView, R.id.view_pager);
    if (viewPager == null) {
      throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.view_pager));
    }
    // The cast to LinearLayout runs only after all five views are found.
    return new PhotoLayoutBinding((LinearLayout) rootView, recentLayout, recentList, singleTabTitle, tabLayout, viewPager);
  }
}
