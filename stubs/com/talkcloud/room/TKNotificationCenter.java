// Stand-in for the class-room SDK's notification center. It keeps each posted notification id in
// order, for a run to read.
package com.talkcloud.room;

import java.util.ArrayList;
import java.util.List;

public class TKNotificationCenter {

    private static TKNotificationCenter instance;

    public final List<Integer> postedNotifications = new ArrayList<>();

    public static synchronized TKNotificationCenter getInstance() {
        if (instance == null) {
            instance = new TKNotificationCenter();
        }
        return instance;
    }

    public void postNotificationName(int id) {
        postedNotifications.add(id);
    }
}
