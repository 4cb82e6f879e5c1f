// Stand-in for the video SDK's renderer view. It is a plain SurfaceView that draws nothing and
// keeps only the EGL context that it was given until it is released.
package org.tkwebrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {

    public EglBase.Context eglContext;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
    }

    public void release() {
        eglContext = null;
    }
}
