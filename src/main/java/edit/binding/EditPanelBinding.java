/*
 * Wraps the view tree of the edit_panel layout in a ViewBinding that holds typed references to its
 * views. bind checks a fixed chain of required ids under a given root and stops at the first one
 * it cannot find, naming it in the exception. When all are found, it hands them to the private
 * constructor, which also looks up a second set of optional views by id and stores them without
 * checks. Both inflate overloads build the tree from EditLayouts.edit_panel, optionally attach it
 * to a parent, and finish through bind, so each instance comes from that one path.
 */
package edit.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydelor.edit.EditLayouts;
import com.cydelor.edit.EditResourceIds;
import picture.editor.pictureeditor.pics.fx.R;

public final class EditPanelBinding implements ViewBinding {
   /**
    * Kept private and exposed through getRoot. bind casts the view it was given to
    * ConstraintLayout, so a root of any other type fails there with ClassCastException, but only
    * after every child lookup has succeeded.
    */
   @NonNull
   private final ConstraintLayout rootView;
   /**
    * First id in bind's chain, so if it is absent it is the one named in the exception, whatever
    * else is also missing.
    */
   @NonNull
   public final ImageView iconErase;
   /**
    * Matched by id among the root's descendants, so it may sit at any depth below the root, but
    * the root itself would not satisfy this lookup even if it carried label_layout.
    */
   @NonNull
   public final ConstraintLayout labelLayout;
   /**
    * Held as a FrameLayout, so callers can add children to it. bind rejects the layout unless the
    * view under card_sticker is a FrameLayout or a subclass.
    */
   @NonNull
   public final FrameLayout cardSticker;
   /**
    * The four CardView fields are looked up back to back in bind, in the order count, value, name,
    * duration. That order decides which one an error names when more than one is absent.
    */
   @NonNull
   public final CardView countCard;
   @NonNull
   public final CardView valueCard;
   @NonNull
   public final CardView nameCard;
   @NonNull
   public final CardView durationCard;
   /**
    * This binding sets no adapter or layout manager on the list. It only locates the RecyclerView
    * and checks its type.
    */
   @NonNull
   public final RecyclerView filterList;
   /**
    * A ConstraintLayout Group draws nothing itself. Changing its visibility applies to the views
    * its layout entry references, yet bind requires it to be present like any visible widget.
    */
   @NonNull
   public final Group toolsRow;
   @NonNull
   public final FrameLayout hintFrame;
   /**
    * This is a FrameLayout, not a Group, so it is a real container in the tree rather than a
    * visibility helper.
    */
   @NonNull
   public final FrameLayout controlGroup;
   @NonNull
   public final FrameLayout subtitleFrame;
   /**
    * Typed FrameLayout, so it has no setText. The text-bearing views of this layout are the
    * TextView and AppCompatTextView fields further down.
    */
   @NonNull
   public final FrameLayout titleText;
   /**
    * The four frame* image views are checked bottom, left, right, top in bind. That sequence
    * decides which missing one is reported first.
    */
   @NonNull
   public final ImageView frameBottom;
   @NonNull
   public final ImageView frameLeft;
   @NonNull
   public final ImageView frameRight;
   @NonNull
   public final ImageView frameTop;
   /**
    * Declared AppCompatImageView, narrower than the plain ImageView used for iconRedo beside it.
    * The layout must supply that class or a subclass here, or bind fails with ClassCastException.
    */
   @NonNull
   public final AppCompatImageView iconUndo;
   @NonNull
   public final ImageView iconRedo;
   @NonNull
   public final ImageView iconClose;
   /**
    * Also AppCompatImageView, under the same narrower type rule as iconUndo.
    */
   @NonNull
   public final AppCompatImageView iconConfirm;
   @NonNull
   public final ImageView iconSave;
   @NonNull
   public final ImageView iconShare;
   @NonNull
   public final ImageView iconMore;
   @NonNull
   public final ImageView iconPlay;
   @NonNull
   public final ImageView iconFlip;
   @NonNull
   public final ImageView iconRotate;
   @NonNull
   public final ImageView iconCrop;
   @NonNull
   public final ImageView iconFilter;
   @NonNull
   public final ImageView iconText;
   @NonNull
   public final ImageView iconSticker;
   /**
    * Required like the rest: bind throws if it is absent, although nothing in this class puts
    * content into it.
    */
   @NonNull
   public final FrameLayout adContainer;
   @NonNull
   public final FrameLayout frameToolbar;
   /**
    * Required ImageView. The optional ivBack field below is looked up under a different id, so it
    * can be null while this one cannot.
    */
   @NonNull
   public final ImageView iconBack;
   /**
    * LinearLayoutCompat is an AppCompat ViewGroup, not a subclass of android.widget.LinearLayout.
    * A plain LinearLayout under card_background therefore fails the cast in bind.
    */
   @NonNull
   public final LinearLayoutCompat cardBackground;
   /**
    * Second LinearLayoutCompat, under the same AppCompat type rule as cardBackground.
    */
   @NonNull
   public final LinearLayoutCompat actionRow;
   /**
    * A Space extends View rather than ViewGroup, so despite the field name it cannot hold children
    * and only takes up room in the layout.
    */
   @NonNull
   public final Space previewContainer;
   @NonNull
   public final RecyclerView toolList;
   /**
    * One of three required RecyclerViews, with filterList and toolList. Each has its own id and is
    * checked for presence and type only.
    */
   @NonNull
   public final RecyclerView effectList;
   @NonNull
   public final Space spacerBottom;
   @NonNull
   public final RelativeLayout headerLayout;
   /**
    * The text fields mix AppCompatTextView and TextView. The AppCompat ones (indicator, label,
    * name, duration) need that class or a subclass at runtime. The TextView ones accept any
    * TextView, AppCompat included, since AppCompatTextView extends TextView.
    */
   @NonNull
   public final AppCompatTextView indicatorText;
   @NonNull
   public final TextView subtitleText;
   @NonNull
   public final AppCompatTextView labelText;
   @NonNull
   public final TextView hintText;
   @NonNull
   public final TextView countText;
   @NonNull
   public final TextView valueText;
   @NonNull
   public final AppCompatTextView nameText;
   @NonNull
   public final AppCompatTextView durationText;
   @NonNull
   public final TextView statusText;
   /**
    * Typed as plain View, this is the only required field whose lookup in bind can fail on absence
    * alone, never on type.
    */
   @NonNull
   public final View divider;

   /** The AI hug screen's photo slots, tabs and lists, looked up from the root. */
   public final FrameLayout cardFilter;
   public final FrameLayout cardText;
   public final ConstraintLayout clImages;
   public final RecyclerView duoRatioListRv;
   /**
    * Optional Group, found the same way as the fields around it. When non-null, visibility set on
    * it reaches the views it references.
    */
   public final Group example;
   public final FrameLayout flSingleImage;
   public final FrameLayout frameBanner;
   /**
    * iconAdjust, iconBlur and iconMask sit among the tool icons but, unlike iconCrop or
    * iconFilter, bind does not require them.
    */
   public final ImageView iconAdjust;
   public final ImageView iconBlur;
   public final ImageView iconMask;
   /**
    * Separate from iconBack: filled from R.id.iv_back, and may be null.
    */
   public final ImageView ivBack;
   public final LinearLayout llSingleImage;
   public final Space multiBottomSpace;
   /**
    * Optional RecyclerView. Like duoRatioListRv, it gets no adapter from this class and may be
    * null.
    */
   public final RecyclerView ratioListRvSingle;
   public final Space singleBottomSpace;

   /**
    * Its only caller is bind, which passes the 51 child views it has already found plus the root.
    * No null checks happen here, because bind has done them.
    */
   private EditPanelBinding(
      @NonNull ConstraintLayout rootView,
      @NonNull ImageView iconErase,
      @NonNull ConstraintLayout labelLayout,
      @NonNull FrameLayout cardSticker,
      @NonNull CardView countCard,
      @NonNull CardView valueCard,
      @NonNull CardView nameCard,
      @NonNull CardView durationCard,
      @NonNull RecyclerView filterList,
      @NonNull Group toolsRow,
      @NonNull FrameLayout hintFrame,
      @NonNull FrameLayout controlGroup,
      @NonNull FrameLayout subtitleFrame,
      @NonNull FrameLayout titleText,
      @NonNull ImageView frameBottom,
      @NonNull ImageView frameLeft,
      @NonNull ImageView frameRight,
      @NonNull ImageView frameTop,
      @NonNull AppCompatImageView iconUndo,
      @NonNull ImageView iconRedo,
      @NonNull ImageView iconClose,
      @NonNull AppCompatImageView iconConfirm,
      @NonNull ImageView iconSave,
      @NonNull ImageView iconShare,
      @NonNull ImageView iconMore,
      @NonNull ImageView iconPlay,
      @NonNull ImageView iconFlip,
      @NonNull ImageView iconRotate,
      @NonNull ImageView iconCrop,
      @NonNull ImageView iconFilter,
      @NonNull ImageView iconText,
      @NonNull ImageView iconSticker,
      @NonNull FrameLayout adContainer,
      @NonNull FrameLayout frameToolbar,
      @NonNull ImageView iconBack,
      @NonNull LinearLayoutCompat cardBackground,
      @NonNull LinearLayoutCompat actionRow,
      @NonNull Space previewContainer,
      @NonNull RecyclerView toolList,
      @NonNull RecyclerView effectList,
      @NonNull Space spacerBottom,
      @NonNull RelativeLayout headerLayout,
      @NonNull AppCompatTextView indicatorText,
      @NonNull TextView subtitleText,
      @NonNull AppCompatTextView labelText,
      @NonNull TextView hintText,
      @NonNull TextView countText,
      @NonNull TextView valueText,
      @NonNull AppCompatTextView nameText,
      @NonNull AppCompatTextView durationText,
      @NonNull TextView statusText,
      @NonNull View divider
   ) {
      // These 52 assignments mirror the parameter list one to one. Many parameters share a type,
      // so an argument passed in the wrong slot still compiles but binds the wrong view. Adding a
      // required view means a field, a parameter, an assignment and a new step in bind, all kept
      // in matching order.
      this.rootView = rootView;
      this.iconErase = iconErase;
      this.labelLayout = labelLayout;
      this.cardSticker = cardSticker;
      this.countCard = countCard;
      this.valueCard = valueCard;
      this.nameCard = nameCard;
      this.durationCard = durationCard;
      this.filterList = filterList;
      this.toolsRow = toolsRow;
      this.hintFrame = hintFrame;
      this.controlGroup = controlGroup;
      this.subtitleFrame = subtitleFrame;
      this.titleText = titleText;
      this.frameBottom = frameBottom;
      this.frameLeft = frameLeft;
      this.frameRight = frameRight;
      this.frameTop = frameTop;
      this.iconUndo = iconUndo;
      this.iconRedo = iconRedo;
      this.iconClose = iconClose;
      this.iconConfirm = iconConfirm;
      this.iconSave = iconSave;
      this.iconShare = iconShare;
      this.iconMore = iconMore;
      this.iconPlay = iconPlay;
      this.iconFlip = iconFlip;
      this.iconRotate = iconRotate;
      this.iconCrop = iconCrop;
      this.iconFilter = iconFilter;
      this.iconText = iconText;
      this.iconSticker = iconSticker;
      this.adContainer = adContainer;
      this.frameToolbar = frameToolbar;
      this.iconBack = iconBack;
      this.cardBackground = cardBackground;
      this.actionRow = actionRow;
      this.previewContainer = previewContainer;
      this.toolList = toolList;
      this.effectList = effectList;
      this.spacerBottom = spacerBottom;
      this.headerLayout = headerLayout;
      this.indicatorText = indicatorText;
      this.subtitleText = subtitleText;
      this.labelText = labelText;
      this.hintText = hintText;
      this.countText = countText;
      this.valueText = valueText;
      this.nameText = nameText;
      this.durationText = durationText;
      this.statusText = statusText;
      this.divider = divider;
      // From here the optional views are found with rootView.findViewById against R.id rather than
      // the EditResourceIds constants bind uses. findViewById also checks the root itself and
      // returns null when nothing matches. Its generic return adds a cast, so a match of the wrong
      // class throws ClassCastException out of the constructor and therefore out of bind.
      this.cardFilter = rootView.findViewById(R.id.card_filter);
      this.cardText = rootView.findViewById(R.id.card_text);
      // If cl_images resolves to a view that is not a ConstraintLayout, this assignment is where
      // bind fails, after every required view has passed.
      this.clImages = rootView.findViewById(R.id.cl_images);
      this.duoRatioListRv = rootView.findViewById(R.id.duo_ratio_list_rv);
      // A Group is itself a View placed in the hierarchy, so findViewById can return it like any
      // widget.
      this.example = rootView.findViewById(R.id.example);
      this.flSingleImage = rootView.findViewById(R.id.fl_single_image);
      this.frameBanner = rootView.findViewById(R.id.frame_banner);
      this.iconAdjust = rootView.findViewById(R.id.icon_adjust);
      this.iconBlur = rootView.findViewById(R.id.icon_blur);
      this.iconMask = rootView.findViewById(R.id.icon_mask);
      // Searches R.id.iv_back independently of the icon_back lookup that filled iconBack. The two
      // fields can therefore refer to different views, or this one can be null.
      this.ivBack = rootView.findViewById(R.id.iv_back);
      this.llSingleImage = rootView.findViewById(R.id.ll_single_image);
      this.multiBottomSpace = rootView.findViewById(R.id.multi_bottom_space);
      this.ratioListRvSingle = rootView.findViewById(R.id.ratio_list_rv_single);
      // Last optional lookup. None of the fifteen results is checked, so the constructor completes
      // even if all of them are null.
      this.singleBottomSpace = rootView.findViewById(R.id.single_bottom_space);
   }

   /**
    * Returns the same ConstraintLayout that bind received. The return type is narrowed from
    * ViewBinding's View by a covariant override, so callers get ConstraintLayout without a cast.
    */
   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return this.rootView;
   }

   /**
    * Checks the required ids one after another with ViewBindings.findChildViewById, which searches
    * the root's descendants but not the root itself. Each success nests one level deeper. The
    * single variable id is overwritten before each lookup, so when any lookup returns null,
    * control falls out of every enclosing if with id still holding the id that failed.
    */
   @NonNull
   public static EditPanelBinding bind(@NonNull View rootView) {
      // Start of the chain. findChildViewById returns null when rootView is not a ViewGroup, so
      // for such a root this first step already fails and the exception names icon_erase.
      int id = EditResourceIds.icon_erase;
      // findChildViewById is generic, so assigning its result to ImageView adds a hidden cast. A
      // view of an unrelated class under icon_erase throws ClassCastException here instead of
      // reaching the missing-view message.
      ImageView iconEraseView = ViewBindings.findChildViewById(rootView, id);
      if (iconEraseView != null) {
         id = EditResourceIds.label_layout;
         ConstraintLayout labelLayoutView = ViewBindings.findChildViewById(rootView, id);
         if (labelLayoutView != null) {
            id = EditResourceIds.card_sticker;
            FrameLayout cardStickerView = ViewBindings.findChildViewById(rootView, id);
            if (cardStickerView != null) {
               id = EditResourceIds.count_card;
               // First of four consecutive CardView steps. Each needs the view under its id to be
               // an androidx CardView or a subclass, or the cast fails.
               CardView countCardView = ViewBindings.findChildViewById(rootView, id);
               if (countCardView != null) {
                  id = EditResourceIds.value_card;
                  CardView valueCardView = ViewBindings.findChildViewById(rootView, id);
                  if (valueCardView != null) {
                     id = EditResourceIds.name_card;
                     CardView nameCardView = ViewBindings.findChildViewById(rootView, id);
                     if (nameCardView != null) {
                        id = EditResourceIds.duration_card;
                        // Reaching this line means six earlier views were found. If duration_card
                        // is the first absent id, id keeps duration_card and the exception reports
                        // it, even if later ids are also absent.
                        CardView durationCardView = ViewBindings.findChildViewById(rootView, id);
                        if (durationCardView != null) {
                           id = EditResourceIds.filter_list;
                           RecyclerView filterListView = ViewBindings.findChildViewById(rootView, id);
                           if (filterListView != null) {
                              id = EditResourceIds.tools_row;
                              // A ConstraintLayout Group is a View subclass in the hierarchy, so
                              // this lookup treats it like any other child.
                              Group toolsRowView = ViewBindings.findChildViewById(rootView, id);
                              if (toolsRowView != null) {
                                 id = EditResourceIds.hint_frame;
                                 FrameLayout hintFrameView = ViewBindings.findChildViewById(rootView, id);
                                 if (hintFrameView != null) {
                                    id = EditResourceIds.control_group;
                                    FrameLayout controlGroupView = ViewBindings.findChildViewById(rootView, id);
                                    if (controlGroupView != null) {
                                       id = EditResourceIds.subtitle_frame;
                                       FrameLayout subtitleFrameView = ViewBindings.findChildViewById(rootView, id);
                                       if (subtitleFrameView != null) {
                                          id = EditResourceIds.title_text;
                                          // The expected type is FrameLayout although the id is
                                          // title_text. A TextView under that id fails the cast
                                          // here.
                                          FrameLayout titleTextView = ViewBindings.findChildViewById(rootView, id);
                                          if (titleTextView != null) {
                                             id = EditResourceIds.frame_bottom;
                                             ImageView frameBottomView = ViewBindings.findChildViewById(rootView, id);
                                             if (frameBottomView != null) {
                                                id = EditResourceIds.frame_left;
                                                ImageView frameLeftView = ViewBindings.findChildViewById(rootView, id);
                                                if (frameLeftView != null) {
                                                   id = EditResourceIds.frame_right;
                                                   ImageView frameRightView = ViewBindings.findChildViewById(rootView, id);
                                                   if (frameRightView != null) {
                                                      id = EditResourceIds.frame_top;
                                                      ImageView frameTopView = ViewBindings.findChildViewById(rootView, id);
                                                      if (frameTopView != null) {
                                                         id = EditResourceIds.icon_undo;
                                                         // First AppCompatImageView step. Unlike the
                                                         // ImageView lookups around it, a plain ImageView
                                                         // under icon_undo is rejected with
                                                         // ClassCastException.
                                                         AppCompatImageView iconUndoView = ViewBindings.findChildViewById(rootView, id);
                                                         if (iconUndoView != null) {
                                                            id = EditResourceIds.icon_redo;
                                                            ImageView iconRedoView = ViewBindings.findChildViewById(rootView, id);
                                                            if (iconRedoView != null) {
                                                               id = EditResourceIds.icon_close;
                                                               ImageView iconCloseView = ViewBindings.findChildViewById(rootView, id);
                                                               if (iconCloseView != null) {
                                                                  id = EditResourceIds.icon_confirm;
                                                                  // Second AppCompatImageView step, under the same
                                                                  // narrower type rule as icon_undo.
                                                                  AppCompatImageView iconConfirmView = ViewBindings.findChildViewById(rootView, id);
                                                                  if (iconConfirmView != null) {
                                                                     id = EditResourceIds.icon_save;
                                                                     ImageView iconSaveView = ViewBindings.findChildViewById(rootView, id);
                                                                     if (iconSaveView != null) {
                                                                        id = EditResourceIds.icon_share;
                                                                        ImageView iconShareView = ViewBindings.findChildViewById(rootView, id);
                                                                        if (iconShareView != null) {
                                                                           id = EditResourceIds.icon_more;
                                                                           ImageView iconMoreView = ViewBindings.findChildViewById(rootView, id);
                                                                           if (iconMoreView != null) {
                                                                              id = EditResourceIds.icon_play;
                                                                              ImageView iconPlayView = ViewBindings.findChildViewById(rootView, id);
                                                                              if (iconPlayView != null) {
                                                                                 id = EditResourceIds.icon_flip;
                                                                                 ImageView iconFlipView = ViewBindings.findChildViewById(rootView, id);
                                                                                 if (iconFlipView != null) {
                                                                                    id = EditResourceIds.icon_rotate;
                                                                                    ImageView iconRotateView = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (iconRotateView != null) {
                                                                                       id = EditResourceIds.icon_crop;
                                                                                       ImageView iconCropView = ViewBindings.findChildViewById(rootView, id);
                                                                                       if (iconCropView != null) {
                                                                                          id = EditResourceIds.icon_filter;
                                                                                          ImageView iconFilterView = ViewBindings.findChildViewById(rootView, id);
                                                                                          if (iconFilterView != null) {
                                                                                             id = EditResourceIds.icon_text;
                                                                                             ImageView iconTextView = ViewBindings.findChildViewById(rootView, id);
                                                                                             if (iconTextView != null) {
                                                                                                id = EditResourceIds.icon_sticker;
                                                                                                ImageView iconStickerView = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (iconStickerView != null) {
                                                                                                   id = EditResourceIds.ad_container;
                                                                                                   // ad_container is required. A layout that drops it
                                                                                                   // makes bind throw, naming ad_container, even though
                                                                                                   // every tool icon before it was found.
                                                                                                   FrameLayout adContainerView = ViewBindings.findChildViewById(rootView, id);
                                                                                                   if (adContainerView != null) {
                                                                                                      id = EditResourceIds.frame_toolbar;
                                                                                                      FrameLayout frameToolbarView = ViewBindings.findChildViewById(rootView, id);
                                                                                                      if (frameToolbarView != null) {
                                                                                                         id = EditResourceIds.icon_back;
                                                                                                         ImageView iconBackView = ViewBindings.findChildViewById(rootView, id);
                                                                                                         if (iconBackView != null) {
                                                                                                            id = EditResourceIds.card_background;
                                                                                                            // android.widget.LinearLayout does not extend
                                                                                                            // LinearLayoutCompat, so only the AppCompat class or
                                                                                                            // a subclass passes this step.
                                                                                                            LinearLayoutCompat cardBackgroundView = ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (cardBackgroundView != null) {
                                                                                                               id = EditResourceIds.action_row;
                                                                                                               LinearLayoutCompat actionRowView = ViewBindings.findChildViewById(rootView, id);
                                                                                                               if (actionRowView != null) {
                                                                                                                  id = EditResourceIds.preview_container;
                                                                                                                  // Any Space under preview_container satisfies this
                                                                                                                  // step, since Space is checked only as itself and
                                                                                                                  // its subclasses.
                                                                                                                  Space previewContainerView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                  if (previewContainerView != null) {
                                                                                                                     id = EditResourceIds.tool_list;
                                                                                                                     RecyclerView toolListView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                     if (toolListView != null) {
                                                                                                                        id = EditResourceIds.effect_list;
                                                                                                                        // Once this returns non-null, filter_list, tool_list
                                                                                                                        // and effect_list have each been matched. bind
                                                                                                                        // checks only presence and type, not adapters or
                                                                                                                        // item counts.
                                                                                                                        RecyclerView effectListView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                        if (effectListView != null) {
                                                                                                                           id = EditResourceIds.spacer_bottom;
                                                                                                                           Space spacerBottomView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                           if (spacerBottomView != null) {
                                                                                                                              id = EditResourceIds.header_layout;
                                                                                                                              // The only RelativeLayout step in the chain.
                                                                                                                              RelativeLayout headerLayoutView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                              if (headerLayoutView != null) {
                                                                                                                                 id = EditResourceIds.indicator_text;
                                                                                                                                 // Start of the text-view run. The AppCompatTextView
                                                                                                                                 // steps (indicator_text, label_text, name_text,
                                                                                                                                 // duration_text) reject plain TextViews. The
                                                                                                                                 // TextView steps accept AppCompatTextView too.
                                                                                                                                 AppCompatTextView indicatorTextView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                 if (indicatorTextView != null) {
                                                                                                                                    id = EditResourceIds.subtitle_text;
                                                                                                                                    TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                    if (subtitleTextView != null) {
                                                                                                                                       id = EditResourceIds.label_text;
                                                                                                                                       AppCompatTextView labelTextView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                       if (labelTextView != null) {
                                                                                                                                          id = EditResourceIds.hint_text;
                                                                                                                                          TextView hintTextView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                          if (hintTextView != null) {
                                                                                                                                             id = EditResourceIds.count_text;
                                                                                                                                             TextView countTextView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                             if (countTextView != null) {
                                                                                                                                                id = EditResourceIds.value_text;
                                                                                                                                                TextView valueTextView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                if (valueTextView != null) {
                                                                                                                                                   id = EditResourceIds.name_text;
                                                                                                                                                   AppCompatTextView nameTextView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                   if (nameTextView != null) {
                                                                                                                                                      id = EditResourceIds.duration_text;
                                                                                                                                                      AppCompatTextView durationTextView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                      if (durationTextView != null) {
                                                                                                                                                         id = EditResourceIds.status_text;
                                                                                                                                                         // Last typed text lookup. status_text accepts any
                                                                                                                                                         // TextView subclass.
                                                                                                                                                         TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                         if (statusTextView != null) {
                                                                                                                                                            id = EditResourceIds.divider;
                                                                                                                                                            // Final step. It is typed as View, so only absence
                                                                                                                                                            // can stop it, and once it passes, every required
                                                                                                                                                            // view is in hand.
                                                                                                                                                            View dividerView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                            if (dividerView != null) {
                                                                                                                                                               // The root is cast to ConstraintLayout only here,
                                                                                                                                                               // after all lookups. A root of another type that
                                                                                                                                                               // still holds every required child throws
                                                                                                                                                               // ClassCastException at this point. Otherwise the
                                                                                                                                                               // constructor runs next and performs the optional
                                                                                                                                                               // findViewById lookups.
                                                                                                                                                               return new EditPanelBinding(
                                                                                                                                                                  (ConstraintLayout) rootView,
                                                                                                                                                                  iconEraseView,
                                                                                                                                                                  labelLayoutView,
                                                                                                                                                                  cardStickerView,
                                                                                                                                                                  countCardView,
                                                                                                                                                                  valueCardView,
                                                                                                                                                                  nameCardView,
                                                                                                                                                                  durationCardView,
                                                                                                                                                                  filterListView,
                                                                                                                                                                  toolsRowView,
                                                                                                                                                                  hintFrameView,
                                                                                                                                                                  controlGroupView,
                                                                                                                                                                  subtitleFrameView,
                                                                                                                                                                  titleTextView,
                                                                                                                                                                  frameBottomView,
                                                                                                                                                                  frameLeftView,
                                                                                                                                                                  frameRightView,
                                                                                                                                                                  frameTopView,
                                                                                                                                                                  iconUndoView,
                                                                                                                                                                  iconRedoView,
                                                                                                                                                                  iconCloseView,
                                                                                                                                                                  iconConfirmView,
                                                                                                                                                                  iconSaveView,
                                                                                                                                                                  iconShareView,
                                                                                                                                                                  iconMoreView,
                                                                                                                                                                  iconPlayView,
                                                                                                                                                                  iconFlipView,
                                                                                                                                                                  iconRotateView,
                                                                                                                                                                  iconCropView,
                                                                                                                                                                  iconFilterView,
                                                                                                                                                                  iconTextView,
                                                                                                                                                                  iconStickerView,
                                                                                                                                                                  adContainerView,
                                                                                                                                                                  frameToolbarView,
                                                                                                                                                                  iconBackView,
                                                                                                                                                                  cardBackgroundView,
                                                                                                                                                                  actionRowView,
                                                                                                                                                                  previewContainerView,
                                                                                                                                                                  toolListView,
                                                                                                                                                                  effectListView,
                                                                                                                                                                  spacerBottomView,
                                                                                                                                                                  headerLayoutView,
                                                                                                                                                                  indicatorTextView,
                                                                                                                                                                  subtitleTextView,
                                                                                                                                                                  labelTextView,
                                                                                                                                                                  hintTextView,
                                                                                                                                                                  countTextView,
                                                                                                                                                                  valueTextView,
                                                                                                                                                                  nameTextView,
                                                                                                                                                                  durationTextView,
                                                                                                                                                                  statusTextView,
                                                                                                                                                                  dividerView
                                                                                                                                                               );
                                                                                                                                                            }
                                                                                                                                                         }
                                                                                                                                                      }
                                                                                                                                                   }
                                                                                                                                                }
                                                                                                                                             }
                                                                                                                                          }
                                                                                                                                       }
                                                                                                                                    }
                                                                                                                                 }
                                                                                                                              }
                                                                                                                           }
                                                                                                                        }
                                                                                                                     }
                                                                                                                  }
                                                                                                               }
                                                                                                            }
                                                                                                         }
                                                                                                      }
                                                                                                   }
                                                                                                }
                                                                                             }
                                                                                          }
                                                                                       }
                                                                                    }
                                                                                 }
                                                                              }
                                                                           }
                                                                        }
                                                                     }
                                                                  }
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Reached only when some lookup returned null, since a full success returns at the
      // constructor call. getResourceName turns the int id into its package:type/entry name. For
      // example, if icon_erase and label_layout were found but card_sticker was not, id still
      // holds card_sticker here and the message ends with that entry.
      String missingId = rootView.getResources().getResourceName(id);
      // The missing view is reported as a NullPointerException carrying that name. No partial
      // binding is returned, and the views already found are dropped.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }

   /**
    * Passes a null parent, so the new root gets no layout params from a container and is not
    * attached anywhere. The caller must add it to a hierarchy.
    */
   @NonNull
   public static EditPanelBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   /**
    * parent may be null only when attachToParent is false, because attaching calls parent.addView
    * on it directly.
    */
   @NonNull
   public static EditPanelBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
   ) {
      // Inflates with attachToRoot false even when attachToParent is true. parent still supplies
      // layout params for the new root, and the inflated root is what comes back rather than
      // parent, which bind needs.
      View root = inflater.inflate(EditLayouts.edit_panel, parent, false);
      if (attachToParent) {
         // The root is added before bind runs. If bind then throws for a missing view or a wrong
         // type, the inflated tree stays attached to parent.
         parent.addView(root);
      }

      // bind receives the layout's outermost view, so bind's ConstraintLayout cast applies to the
      // top element of edit_panel.
      return bind(root);
   }
}
