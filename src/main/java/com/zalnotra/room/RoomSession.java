package com.zalnotra.room;

/**
 * The room being entered. Joining the room, outside this program, states its type.
 */
public class RoomSession {

    private static RoomSession instance;

    private int roomType = 0;

    public static synchronized RoomSession getInstance() {
        if (instance == null) {
            instance = new RoomSession();
        }
        return instance;
    }

    public int getRoomType() {
        return roomType;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }
}
