/*
 * Maps the names the edit screens use to R.layout ids, each a static final int. These are ids to
 * inflate, not views, and the private constructor prevents instances.
 */
package com.cydelor.edit;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Layouts of the edit screens.
 */
public final class LayoutRes {
    public static final int cardItem = R.layout.ai_card_item;
    // the cloud music screen and the filter list (part 11b)
    public static final int filterItemNone = R.layout.edit_filter_item_none;
    public static final int filterItemGroup = R.layout.edit_filter_item_group;
    public static final int filterItemChild = R.layout.edit_filter_item_child;
    public static final int musicPanel = R.layout.edit_music_panel;
    public static final int roundProgressItem = R.layout.edit_round_progress_item;
    /**
     * EDIT_LAYOUT_UNLOCK_CONFIRM uses a constant-style name, unlike its neighbours, but it is an
     * ordinary layout id like the rest.
     */
    public static final int EDIT_LAYOUT_UNLOCK_CONFIRM = R.layout.edit_unlock_confirm;
    public static final int recyclerProgress = R.layout.edit_recycler_progress;
    public static final int itemAudioList = R.layout.edit_item_audio_list;

    public static final int saveProgress = R.layout.edit_save_progress;
    public static final int loadingLayout = R.layout.edit_loading;
    public static final int layoutMusicClip = R.layout.edit_music_clip;
    public static final int layoutWaveItem = R.layout.edit_wave_item;
    /**
     * adjust is the layout AdjustActivity sets as its content view. The two ratio list layouts
     * declared on the same line are separate fields.
     */
    public static final int adjust = R.layout.edit_adjust;    public static final int layout_ratio_list = R.layout.layout_ratio_list;
    public static final int layout_tool_ratio_list = R.layout.layout_tool_ratio_list;

    public static final int inputLayout = R.layout.edit_text_input;

    private LayoutRes() {
    }
}
