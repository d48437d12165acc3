package com.brivetor.tvorb.miscelleneious.common;

/** State shared by the screens: whether the Live TV screen is showing a playable channel list. */
public class AppState {
    public static boolean channelMode;
}
