package com.cydelor.home;

import picture.editor.pictureeditor.pics.fx.R;

/**
 * Texts of the home screens.
 */
public final class HomeResourceStrings {
    public static final int network_error = R.string.network_error;
    public static final int no_network = R.string.network_error;
    public static final int noNetwork = R.string.network_error;
    public static final int noNetworkTip = R.string.network_error;
    public static final int search_no_result = R.string.search_no_result;
    public static final int search_recommend = R.string.search_recommend;
    public static final int unlock_vip_template_for_free = R.string.unlock_vip_template_for_free;

    private HomeResourceStrings() {
    }
}
