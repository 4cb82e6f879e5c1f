// Stand-in for the video SDK's EGL holder. No EGL context is made: the renderer in stubs/ draws
// nothing.
package org.tkwebrtc;

public class EglBase {

    public static class Context {
    }

    private final Context eglBaseContext = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }
}
