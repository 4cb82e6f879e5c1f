// Stand-in for the class-room SDK's room manager, which talks to a room server that can't be had
// here. It keeps the room's state in plain fields that a run can read.
package com.talkcloud.room;

import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SurfaceViewRenderer;

import java.util.HashMap;
import java.util.Map;

public class TKRoomManager {

    private static TKRoomManager instance;

    private final RoomUser mySelf = new RoomUser();
    /** Which peer's video plays on which renderer, by peer id. */
    public final Map<String, SurfaceViewRenderer> playingVideos = new HashMap<>();
    public boolean leftRoom = false;
    public Object roomObserver;

    public static synchronized TKRoomManager getInstance() {
        if (instance == null) {
            instance = new TKRoomManager();
        }
        return instance;
    }

    public RoomUser getMySelf() {
        return mySelf;
    }

    /** Sets the property on the user peerId, as sent to toId. Only the local user is known here. */
    public void changeUserProperty(String peerId, String toId, String key, Object value) {
        if (mySelf.peerId.equals(peerId)) {
            mySelf.properties.put(key, value);
        }
    }

    /** The empty peer id is the local user's camera. */
    public void playVideo(String peerId, SurfaceViewRenderer renderer, RendererCommon.ScalingType scalingType) {
        playingVideos.put(peerId.isEmpty() ? mySelf.peerId : peerId, renderer);
    }

    public void unPlayVideo(String peerId) {
        playingVideos.remove(peerId);
    }

    public void leaveRoom() {
        leftRoom = true;
    }

    public void registerRoomObserver(Object observer) {
        roomObserver = observer;
    }

    public void destroy() {
        synchronized (TKRoomManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
