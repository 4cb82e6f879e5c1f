// Stand-in for the video SDK's renderer types that the screen names.
package org.tkwebrtc;

public class RendererCommon {

    public enum ScalingType {
        SCALE_ASPECT_BALANCED
    }

    public interface RendererEvents {
    }
}
