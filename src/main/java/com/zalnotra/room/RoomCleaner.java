package com.zalnotra.room;

/**
 * Clears what this program keeps of a room once the room is left.
 */
public class RoomCleaner {

    private static RoomCleaner instance;

    public static synchronized RoomCleaner getInstance() {
        if (instance == null) {
            instance = new RoomCleaner();
        }
        return instance;
    }

    public void cleanRoom() {
        RoomSession.getInstance().setRoomType(0);
    }

    public void resetState() {
        RoomSettings.setOneToManyLayout(false);
    }
}
