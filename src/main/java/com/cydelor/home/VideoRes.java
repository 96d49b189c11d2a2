package com.cydelor.home;

/**
 * Raw video resources of the guide pages. No guide video ships with the app, so each id is 0: the
 * player gets no video and the guide image stays in its place.
 */
public final class VideoRes {
    public static final int guide1Video = 0;
    public static final int guide1VideoIn = 0;
    public static final int guide2Video = 0;
    public static final int guide2VideoIn = 0;
    public static final int guideVideoDefault = 0;
    public static final int guideVideoIn = 0;

    private VideoRes() {
    }
}
