/*
 * Gives typed access to the magic_ai_creation layout: a status bar, a back icon, three
 * ConstraintLayout gender options, a RecyclerView list and a continue button. inflate loads the
 * layout detached and optionally adds it to a parent before calling bind. bind checks the seven
 * ids in field order and throws a NullPointerException naming the first id it cannot find. When
 * all are present, they are stored with the LinearLayout root returned by getRoot.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import picture.editor.pictureeditor.pics.fx.R;

/**
 * View binding of layout magic_ai_creation, written as the build tools would generate it.
 */
public final class MagicAiCreationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View statusBar;

  @NonNull
  public final ImageView btnBack;

  /**
   * The three gender fields are whole ConstraintLayout containers rather than single widgets.
   * Anything inside them is not bound here and must be reached through these containers.
   */
  @NonNull
  public final ConstraintLayout genderFemale;

  @NonNull
  public final ConstraintLayout genderMale;

  @NonNull
  public final ConstraintLayout genderOther;

  /**
   * Only the RecyclerView itself is bound. Its adapter and layout manager are not set by this
   * class.
   */
  @NonNull
  public final RecyclerView skinList;

  @NonNull
  public final TextView btnContinue;

  private MagicAiCreationBinding(@NonNull LinearLayout rootView, @NonNull View statusBar, @NonNull ImageView btnBack, @NonNull ConstraintLayout genderFemale, @NonNull ConstraintLayout genderMale, @NonNull ConstraintLayout genderOther, @NonNull RecyclerView skinList, @NonNull TextView btnContinue) {
    this.rootView = rootView;
    this.statusBar = statusBar;
    this.btnBack = btnBack;
    this.genderFemale = genderFemale;
    this.genderMale = genderMale;
    this.genderOther = genderOther;
    this.skinList = skinList;
    this.btnContinue = btnContinue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MagicAiCreationBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attaching, so the root's layout_ attributes produce no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MagicAiCreationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is handled by the addView call below rather than by the inflater. parent must
    // be non-null when it is true.
    View root = inflater.inflate(R.layout.magic_ai_creation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MagicAiCreationBinding bind(@NonNull View rootView) {
    // The id of the view being looked up, named in the exception when one is missing.
    int id;
    // Setting id before each search means the break path reports the earliest missing view in this
    // order.
    missingId: {
      id = R.id.status_bar;
      View statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // All three gender containers are required. If any one is absent, bind throws before the
      // list and button are searched.
      id = R.id.gender_female;
      ConstraintLayout genderFemale = ViewBindings.findChildViewById(rootView, id);
      if (genderFemale == null) {
        break missingId;
      }

      id = R.id.gender_male;
      ConstraintLayout genderMale = ViewBindings.findChildViewById(rootView, id);
      if (genderMale == null) {
        break missingId;
      }

      id = R.id.gender_other;
      ConstraintLayout genderOther = ViewBindings.findChildViewById(rootView, id);
      if (genderOther == null) {
        break missingId;
      }

      id = R.id.skin_list;
      RecyclerView skinList = ViewBindings.findChildViewById(rootView, id);
      if (skinList == null) {
        break missingId;
      }

      id = R.id.btn_continue;
      TextView btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      // The root must be a LinearLayout. This cast runs only after all seven lookups succeed.
      return new MagicAiCreationBinding((LinearLayout) rootView, statusBar, btnBack, genderFemale, genderMale, genderOther, skinList, btnContinue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
