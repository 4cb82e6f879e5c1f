/*
 * Drives the device-check screen under Robolectric and asserts what it shows and what it does to
 * the room classes. It covers panel choice by orientation and screen size, camera and microphone
 * state with and without permission, and the speaker volume as a percent. It also covers the
 * preview switch and where confirm and the back key lead. The room manager, notification center,
 * whiteboard session and renderer keep what was called on them in public fields, so the tests read
 * room effects directly. SetUp resets that shared static state before each test, and a custom
 * shadow lets each test choose the microphone amplitude.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.classroomsdk.manage.WBSession;
import com.talkcloud.room.TKNotificationCenter;
import com.talkcloud.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.room.RoomSettings;

import java.io.File;
import java.util.Arrays;
import java.time.Duration;

import org.tkwebrtc.SurfaceViewRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registering MicrophoneShadow here applies it to every MediaRecorder that the activity makes in
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTestingActivityTest.MicrophoneShadow.class)
public class DeviceTestingActivityTest {

    /** Stands in for the microphone: Robolectric's MediaRecorder has no amplitude of its own. */
    @Implements(MediaRecorder.class)
    public static class MicrophoneShadow extends ShadowMediaRecorder {
        /**
         * The field is static so a test can set it before open() and change it between samples.
         * SetUp puts it back to 0.
         */
        static int amplitude;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DeviceTestingActivity> controller;
    private DeviceTestingActivity activity;

    @Before
    public void setUp() {
        // Singletons and static fields outlive a single test, so each one is reset here. Destroy
        // drops the manager, so the next getInstance builds a fresh one, and one test's leftovers
        // can't pass or fail another.
        TKRoomManager.getInstance().destroy();
        TKNotificationCenter.getInstance().postedNotifications.clear();
        RoomSession.getInstance().setRoomType(0);
        RoomSettings.setOneToManyLayout(false);
        MicrophoneShadow.amplitude = 0;
    }

    /**
     * Only the given permissions are granted, so open() with no arguments tests the denied paths.
     * Setup() runs create, start and resume, and idle() then runs the tasks that the screen
     * posted.
     */
    private void open(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        controller = Robolectric.buildActivity(DeviceTestingActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int color(int id) {
        return ((TextView) view(id)).getCurrentTextColor();
    }

    /**
     * This gives the resource id that the drawable was loaded from, so icons can be compared with
     * R.drawable ids.
     */
    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * This reads the meter's private count of lit segments, which has no getter.
     */
    private int meter(int id) {
        return ReflectionHelpers.getField(view(id), "index");
    }

    @Test
    public void portraitShowsPortraitPanelAndRotationSwitchesPanels() {
        open();
        assertEquals(View.VISIBLE, view(R.id.ll_microphone_speaker).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_microphone_speaker_land).getVisibility());
        assertEquals(View.GONE, view(R.id.divider_view).getVisibility());
        assertTrue(view(R.id.surfaceViewRenderer).getWidth() > 0);
        assertEquals(view(R.id.surfaceViewRenderer).getWidth(), view(R.id.txt_testing_ok).getWidth());

        // The "+" adds landscape to the current qualifiers. Getting the same instance back shows
        // that the screen handled the rotation itself instead of being recreated.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, controller.get());
        assertEquals(View.VISIBLE, view(R.id.ll_microphone_speaker_land).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_microphone_speaker).getVisibility());
        // Not a tablet: the divider stays hidden.
        assertEquals(View.GONE, view(R.id.divider_view).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletLandscapeShowsDividerAndSizesButtonFromTopRow() {
        open();
        assertEquals(View.VISIBLE, view(R.id.ll_microphone_speaker_land).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_microphone_speaker).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.divider_view).getVisibility());
        // Multiplying before dividing keeps integer precision. For example, a 1200-pixel top row
        // gives 1200 * 380 = 456000, and 456000 / 600 = 760 pixels for the button.
        assertEquals(view(R.id.ll_layout_top).getWidth() * 380 / 600, view(R.id.txt_testing_ok).getWidth());
    }

    @Test
    public void cameraWithoutPermissionShowsPlaceholderAndDisabledState() {
        open();
        assertEquals(View.INVISIBLE, view(R.id.surfaceViewRenderer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.img_video_back).getVisibility());
        assertEquals(R.drawable.tk_device_camera_disable, image(R.id.iv_camera_state));
        assertEquals(activity.getString(R.string.camera_preview_disable), text(R.id.tv_camera_state));
        assertEquals(activity.getColor(R.color.color_camera_preview_disable), color(R.id.tv_camera_state));
        assertTrue(TKRoomManager.getInstance().playingVideos.isEmpty());
    }

    @Test
    public void cameraWithPermissionPlaysLocalVideoOnce() {
        open(Manifest.permission.CAMERA);
        TKRoomManager manager = TKRoomManager.getInstance();
        assertEquals(View.VISIBLE, view(R.id.surfaceViewRenderer).getVisibility());
        assertEquals(View.GONE, view(R.id.img_video_back).getVisibility());
        assertEquals(R.drawable.tk_device_camera_enable, image(R.id.iv_camera_state));
        assertEquals(activity.getString(R.string.camera_preview_enable), text(R.id.tv_camera_state));
        assertEquals(activity.getColor(R.color.color_camera_preview_enable), color(R.id.tv_camera_state));
        assertEquals(1, manager.getMySelf().properties.get("publishstate"));
        // PlayVideo files an empty peer id under the local user's id, so a lookup by that id finds
        // the renderer either way.
        assertSame(view(R.id.surfaceViewRenderer), manager.playingVideos.get(manager.getMySelf().peerId));

        // Clearing the map and then cycling pause and resume checks that returning to the screen
        // does not start the preview a second time.
        manager.playingVideos.clear();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.playingVideos.isEmpty());
    }

    @Test
    public void microphoneWithoutPermissionShowsDisabledState() {
        open();
        for (int[] ids : new int[][] {
                {R.id.volume, R.id.iv_microphone_state, R.id.tv_microphone_state},
                {R.id.volume_land, R.id.iv_microphone_state_land, R.id.tv_microphone_state_land}}) {
            assertEquals(0, meter(ids[0]));
            assertEquals(View.VISIBLE, view(ids[1]).getVisibility());
            assertEquals(activity.getString(R.string.microphone_preview_describe_disable), text(ids[2]));
            assertEquals(activity.getColor(R.color.color_camera_preview_disable), color(ids[2]));
        }
    }

    @Test
    public void microphoneWithPermissionRecordsAndSamplesEvery700Ms() {
        // The amplitude is set before open(), so the sample taken during start-up already sees the
        // loud level. The test expects 30000 to light all 22 segments and 1000 to light none.
        MicrophoneShadow.amplitude = 30000;
        open(Manifest.permission.RECORD_AUDIO);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "recorder").exists());
        assertEquals(View.GONE, view(R.id.iv_microphone_state).getVisibility());
        assertEquals(activity.getString(R.string.microphone_preview_describe), text(R.id.tv_microphone_state));
        assertEquals(22, meter(R.id.volume));
        assertEquals(22, meter(R.id.volume_land));

        MicrophoneShadow.amplitude = 1000;
        // Advancing the clock by 700 ms lets the next sample run and pick up the new amplitude.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, meter(R.id.volume));
        assertEquals(0, meter(R.id.volume_land));

        // Leaving with the home button releases the microphone; coming back records again.
        controller.pause();
        MicrophoneShadow.amplitude = 30000;
        // A loud amplitude followed by another 700 ms leaves the meter at 0, which shows that
        // sampling stopped with the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, meter(R.id.volume));
        assertNull(ReflectionHelpers.getField(activity, "mMediaRecorder"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "recorder").exists());
        controller.resume();
        assertEquals(22, meter(R.id.volume));
    }

    @Test
    public void speakerVolumeShowsPercentAndFollowsSystemChanges() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Robolectric's music stream has a maximum of 15, so 7 gives 7 * 100 / 15 = 46.67, which
        // is shown truncated as 46 and "46%".
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        open();
        for (int[] ids : new int[][] {
                {R.id.seek_testing_voice, R.id.tv_seek_testing_voice, R.id.img_testing_voice},
                {R.id.seek_testing_voice_land, R.id.tv_seek_testing_voice_land, R.id.img_testing_voice_land}}) {
            assertEquals(46, ((SeekBar) view(ids[0])).getProgress());
            assertEquals("46%", text(ids[1]));
            assertEquals(R.drawable.tk_device_testing_icon_yinliang, image(ids[2]));
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Robolectric's setStreamVolume sends no broadcast, so the test sends one itself. Both
        // panels follow the change, which is checked here on the landscape bar and the portrait
        // text.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((SeekBar) view(R.id.seek_testing_voice_land)).getProgress());
        assertEquals("0%", text(R.id.tv_seek_testing_voice));
        assertEquals(R.drawable.tk_device_testing_icon_yinliang_no, image(R.id.img_testing_voice));
    }

    @Test
    public void previewSwitchFlipsIconAndSavesChoice() {
        open();
        view(R.id.iv_judge_preview).performClick();
        assertEquals(R.drawable.tk_video_preview_disable, image(R.id.iv_judge_preview));
        // Each read uses the opposite of the expected value as its default, so the check fails if
        // nothing was saved.
        assertFalse(app.getSharedPreferences("RoomNuberAndNick", Context.MODE_PRIVATE).getBoolean("isPreview", true));
        view(R.id.iv_judge_preview).performClick();
        assertEquals(R.drawable.tk_video_preview_enable, image(R.id.iv_judge_preview));
        assertTrue(app.getSharedPreferences("RoomNuberAndNick", Context.MODE_PRIVATE).getBoolean("isPreview", false));
    }

    /**
     * Each call builds a new activity and overwrites controller and activity, so later checks
     * concern the last screen opened. The camera is granted so that a preview is running for
     * confirm to stop.
     */
    private String confirm(int roomType, boolean oneToManyLayout) {
        RoomSession.getInstance().setRoomType(roomType);
        RoomSettings.setOneToManyLayout(oneToManyLayout);
        open(Manifest.permission.CAMERA);
        view(R.id.txt_testing_ok).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void confirmOpensRoomScreenByRoomTypeAndKeepsRoom() {
        // In these cases, room type 2 or the layout flag each lead to OneToManyActivity, while
        // type 0 without the flag leads to OneToOneActivity.
        assertEquals(OneToOneActivity.class.getName(), confirm(0, false));
        assertEquals(OneToManyActivity.class.getName(), confirm(2, false));
        assertEquals(OneToManyActivity.class.getName(), confirm(0, true));
        TKRoomManager manager = TKRoomManager.getInstance();
        assertNull(((SurfaceViewRenderer) view(R.id.surfaceViewRenderer)).eglContext);
        assertTrue(manager.playingVideos.isEmpty());
        // One 1024 is posted per confirm, three in order.
        assertEquals(Arrays.asList(1024, 1024, 1024), TKNotificationCenter.getInstance().postedNotifications);
        assertTrue(activity.isFinishing());

        // Destroying the screen after confirm must not leave the room, drop the manager or reset
        // the layout flag, so the room is kept for the screen that confirm opened.
        controller.pause().stop().destroy();
        assertFalse(manager.leftRoom);
        assertSame(manager, TKRoomManager.getInstance());
        assertTrue(RoomSettings.isOneToManyLayout());
    }

    @Test
    public void backKeyLeavesAndCleansRoomOnDestroy() {
        // These non-default values make the resets on destroy observable, since setUp alone leaves
        // the defaults.
        RoomSession.getInstance().setRoomType(2);
        RoomSettings.setOneToManyLayout(true);
        open(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TKRoomManager manager = TKRoomManager.getInstance();
        // The test registers itself, so the later null check shows that the observer was cleared.
        manager.registerRoomObserver(this);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(activity, "mMediaRecorder"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "recorder").exists());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertNull(((SurfaceViewRenderer) view(R.id.surfaceViewRenderer)).eglContext);
        assertTrue(manager.playingVideos.isEmpty());
        assertTrue(manager.leftRoom);
        assertNull(manager.roomObserver);
        assertEquals(0, RoomSession.getInstance().getRoomType());
        assertFalse(RoomSettings.isOneToManyLayout());
        assertTrue(WBSession.getInstance().released);
        // A different instance shows that the manager was destroyed, because destroy clears the
        // singleton field.
        assertNotSame(manager, TKRoomManager.getInstance());
    }
}
