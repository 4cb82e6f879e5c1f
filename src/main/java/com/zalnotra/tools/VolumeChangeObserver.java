/*
 * Reports the music stream's volume through AudioManager. While a receiver is registered, it
 * passes each system volume-change broadcast to one listener as the current music volume. The
 * listener field is read when a broadcast arrives, so the listener may be set before or after
 * registerReceiver.
 */
package com.zalnotra.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Watches the music stream's volume and reports each system volume change to its listener.
 */
public class VolumeChangeObserver {

    /**
     * The receiver's filter matches only this action.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    public interface VolumeChangeListener {
        void onVolumeChanged(int volume);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private VolumeChangeListener mVolumeChangeListener;
    private BroadcastReceiver mVolumeReceiver;

    /**
     * The context is kept because the same context must unregister the receiver that it
     * registered.
     */
    public VolumeChangeObserver(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolumeChangeListener(VolumeChangeListener volumeChangeListener) {
        mVolumeChangeListener = volumeChangeListener;
    }

    public void registerReceiver() {
        mVolumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast that arrives with no listener set is dropped. The intent itself is
                // never read, so every change reports the music volume afresh, whatever stream the
                // change was on.
                if (mVolumeChangeListener != null) {
                    mVolumeChangeListener.onVolumeChanged(getCurrentVolume());
                }
            }
        };
        mContext.registerReceiver(mVolumeReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    public void unregisterReceiver() {
        // This does nothing when no receiver is held, and clearing the field below makes a
        // repeated call do nothing as well.
        if (mVolumeReceiver != null) {
            mContext.unregisterReceiver(mVolumeReceiver);
            mVolumeReceiver = null;
        }
    }
}
