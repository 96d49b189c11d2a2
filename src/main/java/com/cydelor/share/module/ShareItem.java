/*
 * Enumerates the share targets, each pairing a numeric id, icon and label resources, the target
 * app's package name and an analytics event name. sortedValues picks a display order from a MIME
 * type string.
 */
package com.cydelor.share.module;

import android.text.TextUtils;

import com.cydelor.share.R;

public enum ShareItem {

    FACEBOOK(
            65544, R.drawable.share_facebook_select, R.string.sns_label_facebook, "com.facebook.katana",
            "facebook"),
    INSTAGRAM(
            65554, R.drawable.share_instagram_select, R.string.sns_label_instagram, "com.instagram.android",
            "instagram");

    private static ShareItem[] defaultSortedValues() {
        return new ShareItem[]{INSTAGRAM, FACEBOOK};
    }

    private static ShareItem[] defaultVideoSortedValues() {
        return new ShareItem[]{INSTAGRAM, FACEBOOK};
    }


    public static ShareItem[] sortedValues(String type) {
        if (TextUtils.isEmpty(type) || type.equals("image/*")) {
            return defaultSortedValues();
        } else {
            return defaultVideoSortedValues();
        }
    }

    private final int mId;
    private final int mIcon;
    private final int mName;

    private final String mPackageName;
    private final String mEventName;

    ShareItem(int id, int icon, int name, String packageName, String eventName) {
        mId = id;
        mIcon = icon;
        mName = name;
        mPackageName = packageName;
        mEventName = eventName;
    }

    public String getEventName() {
        return mEventName;
    }

    public int getIcon() {
        return mIcon;
    }

    public int getId() {
        return mId;
    }

    public int getName() {
        return mName;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
