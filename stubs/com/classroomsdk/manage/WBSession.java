// Stand-in for the whiteboard SDK's session. It only keeps whether it was released.
package com.classroomsdk.manage;

public class WBSession {

    private static WBSession instance;

    public boolean released = false;

    public static synchronized WBSession getInstance() {
        if (instance == null) {
            instance = new WBSession();
        }
        return instance;
    }

    public void onRelease() {
        released = true;
    }
}
