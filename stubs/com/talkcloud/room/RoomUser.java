// Stand-in for the class-room SDK's user: the local user of the room manager in stubs/.
package com.talkcloud.room;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RoomUser {

    public String peerId = UUID.randomUUID().toString();
    public final Map<String, Object> properties = new HashMap<>();
}
