package com.zalnotra.room;

/**
 * Settings of the room being entered. Joining the room, outside this program, states them.
 */
public class RoomSettings {

    private static boolean oneToManyLayout = false;

    public static boolean isOneToManyLayout() {
        return oneToManyLayout;
    }

    public static void setOneToManyLayout(boolean oneToManyLayout) {
        RoomSettings.oneToManyLayout = oneToManyLayout;
    }
}
