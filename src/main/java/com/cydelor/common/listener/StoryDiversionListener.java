package com.cydelor.common.listener;

/** Hears when the shop sends the user on to the partner story app. */
public interface StoryDiversionListener {
    void onStoryDiversion();
}
