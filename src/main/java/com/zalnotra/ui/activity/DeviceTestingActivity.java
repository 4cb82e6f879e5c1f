/*
 * Runs a device check screen before entering a room. It shows a local camera preview through
 * TKRoomManager into a SurfaceViewRenderer, a live microphone level meter fed by a MediaRecorder
 * writing to a scratch file, and the media volume as a percentage. Each resume rechecks the camera
 * and record-audio permissions and restarts the meter and the volume receiver, and onPause stops
 * both again. Portrait and landscape panels are swapped on rotation, and the microphone and volume
 * views of both panels are updated together. The confirm button opens a room activity; leaving
 * with Back instead makes onDestroy leave and tear down the room.
 */
package com.zalnotra.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.classroomsdk.manage.WBSession;
import com.zalnotra.R;
import com.zalnotra.room.RoomSettings;
import com.zalnotra.room.RoomSession;
import com.zalnotra.room.RoomCleaner;
import com.zalnotra.tools.VolumeChangeObserver;
import com.zalnotra.tools.ScreenUtils;
import com.zalnotra.ui.view.DeviceTestingVolumeView;
import com.talkcloud.room.TKNotificationCenter;
import com.talkcloud.room.TKRoomManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tkwebrtc.EglBase;
import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SurfaceViewRenderer;

/**
 * Receives system volume changes as a VolumeChangeListener, so the speaker percentage follows the
 * hardware volume keys while the screen is open.
 */
public class DeviceTestingActivity extends Activity implements VolumeChangeObserver.VolumeChangeListener {

    private ImageView img_back, img_judge_preview;
    private SurfaceViewRenderer surfaceViewRenderer;
    private ImageView img_device_camera, img_device_microphone, img_device_microphone_land,img_voice,img_voice_land;
    private TextView tx_state_camera, tx_state_microphone, tx_state_microphone_land,tx_voice_value,tx_voice_value_land;
    private SeekBar seekBar,seekBar_land;
    private DeviceTestingVolumeView deviceTestingVolume, deviceTestingVolume_land;
    private Button btn_confirm;
    /**
     * Set only by the Back key; onDestroy reads it to decide whether the room must be left and
     * destroyed.
     */
    private boolean isdisable = false;
    /**
     * Set by the confirm button so that onDestroy leaves the room running for the activity just
     * started.
     */
    private boolean isLogin = false;
    private VolumeChangeObserver mVolumeChangeObserver;
    /**
     * Once true, later resumes skip playCamera, so playback is not started twice for the same
     * renderer.
     */
    private boolean isPlayCameraVideo = false;
    private boolean isOrientation = false;
    private RelativeLayout ll_microphone_speaker_land;
    private LinearLayout ll_microphone_speaker;
    /**
     * Starts true; each tap on the preview icon flips it and stores it under "isPreview".
     */
    private boolean isPreview = true;
    /**
     * The confirm button's layout params, read once in onCreate and then resized in place by
     * setLandLayout and setPortLayout.
     */
    private LinearLayout.LayoutParams params;
    private View line;
    private LinearLayout ll_top_layout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tk_activity_device_testing);
        initView();
        // Must follow initView, because btn_confirm is only assigned there.
        params = (LinearLayout.LayoutParams) btn_confirm.getLayoutParams();
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        // Chooses the panel for the starting orientation. onConfigurationChanged runs only when
        // the activity handles rotation itself; otherwise the activity is recreated and this
        // branch runs again.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            setLandLayout();
        } else {
            setPortLayout();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are checked on each resume, so granting one in the system settings and
        // coming back updates the screen. This class only checks them and never requests them.
        setCameraPreview();
        setMicrophonePermission();

        // A fresh observer is built on each resume because onPause unregisters the previous one.
        // The current volume is pushed once so the display is right before any change event
        // arrives.
        mVolumeChangeObserver = new VolumeChangeObserver(this);
        mVolumeChangeObserver.setVolumeChangeListener(this);
        mVolumeChangeObserver.registerReceiver();
        setVolumeValue(mVolumeChangeObserver.getCurrentVolume());
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOrientation = false;
        // Frees the microphone and the volume receiver while away; onResume starts both again.
        mVolumeChangeObserver.unregisterReceiver();
        // Removing the pending sample ends the meter loop; stopRecording also nulls the recorder,
        // so a sample already running won't reschedule itself.
        handler.removeCallbacks(volUpdater);
        stopRecording();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int ori = newConfig.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            setLandLayout();
        } else {
            setPortLayout();
        }
        isOrientation = true;
    }

    /**
     * Below API 23 permissions are granted at install, so the preview starts straight away. On
     * newer versions the list holds at most the camera permission.
     */
    private void setCameraPreview() {
        List<String> mPermissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPermissionList.add(Manifest.permission.CAMERA);
                }
            }
            if (mPermissionList.size() > 0) {
                // Without camera access the renderer is hidden and the img_back placeholder shows
                // with the disabled icon, text and colour.
                surfaceViewRenderer.setVisibility(View.INVISIBLE);
                img_back.setVisibility(View.VISIBLE);
                img_device_camera.setImageResource(R.drawable.tk_device_camera_disable);
                tx_state_camera.setText(R.string.camera_preview_disable);
                tx_state_camera.setTextColor(getResources().getColor(R.color.color_camera_preview_disable));

            } else {
                if (!isPlayCameraVideo) {
                    playCamera();
                }
            }
        } else {
            if (!isPlayCameraVideo) {
                playCamera();
            }
        }
    }

    /**
     * Same check as the camera, but the microphone state is rebuilt on every resume, because
     * onPause always stops the recorder.
     */
    private void setMicrophonePermission() {
        List<String> mPermissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPermissionList.add(Manifest.permission.RECORD_AUDIO);
                }
            }

            if (mPermissionList.size() > 0) {
                setMicrophonePreview(false);
            } else {
                setMicrophonePreview(true);
            }
        }else {
            setMicrophonePreview(true);
        }
    }

    private void playCamera() {
        // The renderer is null after stopCameraPreview, and then nothing is played.
        if (surfaceViewRenderer != null) {
            isPlayCameraVideo = true;
            surfaceViewRenderer.setVisibility(View.VISIBLE);
            img_back.setVisibility(View.GONE);
            img_device_camera.setImageResource(R.drawable.tk_device_camera_enable);
            tx_state_camera.setText(R.string.camera_preview_enable);
            tx_state_camera.setTextColor(getResources().getColor(R.color.color_camera_preview_enable));
            // Sets "publishstate" to 1 on the local user, with its own peerId passed in both id
            // positions.
            TKRoomManager.getInstance().changeUserProperty(TKRoomManager.getInstance().getMySelf().peerId, TKRoomManager.getInstance().getMySelf().peerId, "publishstate", 1);
            // Posting runs playVideo on a later pass of the UI thread, after the renderer is in
            // place, with balanced aspect scaling.
            surfaceViewRenderer.post(new Runnable() {
                @Override
                public void run() {
                    TKRoomManager.getInstance().playVideo("", surfaceViewRenderer, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                }
            });
        }
    }

    private void setMicrophonePreview(boolean isGranted) {
        if (isGranted) {
            img_device_microphone.setVisibility(View.GONE);
            img_device_microphone_land.setVisibility(View.GONE);
            tx_state_microphone.setText(R.string.microphone_preview_describe);
            tx_state_microphone_land.setText(R.string.microphone_preview_describe);
            tx_state_microphone.setTextColor(getResources().getColor(R.color.color_camera_preview_enable));
            tx_state_microphone_land.setTextColor(getResources().getColor(R.color.color_camera_preview_enable));
            // Last, so a recorder that fails to start can still switch to the disabled state.
            startRecording();
        } else {
            // Stops the recorder before resetting the UI, so no queued sample can move the meters
            // after they are set to zero.
            stopRecording();
            deviceTestingVolume.setIndex(0);
            deviceTestingVolume_land.setIndex(0);
            img_device_microphone.setVisibility(View.VISIBLE);
            img_device_microphone_land.setVisibility(View.VISIBLE);
            tx_state_microphone.setText(R.string.microphone_preview_describe_disable);
            tx_state_microphone_land.setText(R.string.microphone_preview_describe_disable);
            tx_state_microphone.setTextColor(getResources().getColor(R.color.color_camera_preview_disable));
            tx_state_microphone_land.setTextColor(getResources().getColor(R.color.color_camera_preview_disable));
        }
    }

    private void initView() {
        img_back = (ImageView) findViewById(R.id.img_video_back);
        surfaceViewRenderer = (SurfaceViewRenderer) findViewById(R.id.surfaceViewRenderer);
        // The renderer needs an EGL context before playCamera can draw frames into it.
        surfaceViewRenderer.init(EglBase.create().getEglBaseContext(), null);
        img_device_camera = (ImageView) findViewById(R.id.iv_camera_state);
        tx_state_camera = (TextView) findViewById(R.id.tv_camera_state);
        deviceTestingVolume = (DeviceTestingVolumeView) findViewById(R.id.volume);
        deviceTestingVolume_land = (DeviceTestingVolumeView) findViewById(R.id.volume_land);
        img_device_microphone = (ImageView) findViewById(R.id.iv_microphone_state);
        tx_state_microphone = (TextView) findViewById(R.id.tv_microphone_state);
        img_device_microphone_land = (ImageView) findViewById(R.id.iv_microphone_state_land);
        tx_state_microphone_land = (TextView) findViewById(R.id.tv_microphone_state_land);
        img_voice = (ImageView) findViewById(R.id.img_testing_voice);
        img_voice_land = (ImageView) findViewById(R.id.img_testing_voice_land);
        seekBar = (SeekBar) findViewById(R.id.seek_testing_voice);
        seekBar_land = (SeekBar) findViewById(R.id.seek_testing_voice_land);
        // Disabled so the bars only display the system volume; their range of 100 matches the
        // percentage from setVolumeValue.
        seekBar.setEnabled(false);
        seekBar_land.setEnabled(false);
        tx_voice_value = (TextView) findViewById(R.id.tv_seek_testing_voice);
        tx_voice_value_land = (TextView) findViewById(R.id.tv_seek_testing_voice_land);
        btn_confirm = (Button) findViewById(R.id.txt_testing_ok);
        img_judge_preview = (ImageView) findViewById(R.id.iv_judge_preview);
        ll_microphone_speaker_land = (RelativeLayout) findViewById(R.id.ll_microphone_speaker_land);
        ll_microphone_speaker = (LinearLayout) findViewById(R.id.ll_microphone_speaker);
        line = findViewById(R.id.divider_view);
        ll_top_layout = (LinearLayout) findViewById(R.id.ll_layout_top);
        deviceTestingVolume.setIndex(0);
        deviceTestingVolume_land.setIndex(0);
        seekBar.setMax(100);
        seekBar_land.setMax(100);
        img_judge_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPreview) {
                    img_judge_preview.setImageResource(R.drawable.tk_video_preview_disable);
                } else {
                    img_judge_preview.setImageResource(R.drawable.tk_video_preview_enable);
                }
                isPreview = !isPreview;
                // Writes the choice to the "RoomNuberAndNick" preferences; commit writes
                // synchronously on the UI thread.
                SharedPreferences preferences = getSharedPreferences("RoomNuberAndNick",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isPreview", isPreview);
                editor.commit();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marking the button unclickable blocks a second tap from starting a second room
                // activity.
                isLogin = true;
                btn_confirm.setClickable(false);
                Intent intent;
                // Room type 0 without the one-to-many layout setting opens OneToOneActivity; every
                // other combination opens OneToManyActivity.
                if (RoomSession.getInstance().getRoomType() == 0 && !RoomSettings.isOneToManyLayout()) {
                    intent = new Intent(DeviceTestingActivity.this, OneToOneActivity.class);
                } else {
                    intent = new Intent(DeviceTestingActivity.this, OneToManyActivity.class);
                }
                DeviceTestingActivity.this.startActivity(intent);
                // The local preview is released and unplayed before notification 1024 is posted
                // and the activity finishes.
                stopCameraPreview();
                TKNotificationCenter.getInstance().postNotificationName(1024);
                DeviceTestingActivity.this.finish();


            }
        });

    }

    private void setLandLayout() {
        ll_microphone_speaker_land.setVisibility(View.VISIBLE);
        ll_microphone_speaker.setVisibility(View.GONE);
        // Only tablets get the divider and a resized button; phones keep the layout's own width.
        if (ScreenUtils.isTablet(DeviceTestingActivity.this)) {
            line.setVisibility(View.VISIBLE);
            ll_top_layout.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the width is read after layout, when getWidth is no longer 0. For
                    // example a top layout 1200 px wide gives a button 1200 * 380 / 600 = 760 px
                    // wide.
                    params.width = ll_top_layout.getWidth() * 380 / 600;
                    btn_confirm.setLayoutParams(params);
                }
            });
        }
    }

    private void setPortLayout() {
        ll_microphone_speaker_land.setVisibility(View.GONE);
        ll_microphone_speaker.setVisibility(View.VISIBLE);
        line.setVisibility(View.GONE);
        if (surfaceViewRenderer != null) {
            surfaceViewRenderer.post(new Runnable() {
                @Override
                public void run() {
                    // In portrait the confirm button is made as wide as the camera preview, once
                    // it has been laid out.
                    params.width = surfaceViewRenderer.getWidth();
                    btn_confirm.setLayoutParams(params);
                }
            });
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        setVolumeValue(volume);
    }

    private void setVolumeValue(int volume) {
        // Integer division truncates, so volume 7 of a maximum of 15 gives 700 / 15 = 46, shown as
        // "46%" with the sound icon; only 0 switches to the muted icon.
        int volumeValue = (volume * 100) / mVolumeChangeObserver.getMaxVolume();
        if (volumeValue == 0) {
            img_voice.setImageResource(R.drawable.tk_device_testing_icon_yinliang_no);
            img_voice_land.setImageResource(R.drawable.tk_device_testing_icon_yinliang_no);
        } else {
            img_voice.setImageResource(R.drawable.tk_device_testing_icon_yinliang);
            img_voice_land.setImageResource(R.drawable.tk_device_testing_icon_yinliang);
        }
        seekBar.setProgress(volumeValue);
        seekBar_land.setProgress(volumeValue);
        tx_voice_value.setText(String.valueOf(volumeValue)+"%");
        tx_voice_value_land.setText(String.valueOf(volumeValue)+"%");
    }

    /**
     * Null whenever no recording is running; sampleVoice relies on this to end its polling loop.
     */
    private MediaRecorder mMediaRecorder;
    private File micFile;

    /**
     * Drives the meter loop on the main thread; onDestroy clears it after removing the pending
     * sample.
     */
    private Handler handler = new Handler();
    private Runnable volUpdater = new Runnable() {
        @Override
        public void run() {
            sampleVoice();
        }
    };

    /**
     * Milliseconds between meter samples; voiceSample is the divisor applied to each raw
     * amplitude.
     */
    private int sampleDelay = 700;
    private int voiceSample = 600;
    private int voiceValue = 0;

    public void startRecording() {
        // An existing recorder is reused, so a second call without stopRecording configures the
        // same object again.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        try {
            // The setters follow the order MediaRecorder requires (source, format, encoder, file,
            // prepare, start); a call out of order throws IllegalStateException, which the
            // RuntimeException branch catches.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // micFileExists also assigns micFile, so it must run before createNewFile and
            // setOutputFile use that field.
            if (micFileExists()) {

                micFile.delete();
            }
            micFile.createNewFile();
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mMediaRecorder.setOutputFile(micFile.getAbsolutePath());
            // Caps the recording at 10 * 60 * 1000 = 600000 ms, ten minutes.
            mMediaRecorder.setMaxDuration(10 * 60 * 1000);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // Starts the sampling loop at once; getMaxAmplitude reports the peak since the
            // previous call.
            sampleVoice();

        } catch (IOException e) {
            // Any setup failure switches to the disabled state, and that path calls stopRecording,
            // which releases the half-built recorder.
            setMicrophonePreview(false);
        } catch (RuntimeException e) {
            setMicrophonePreview(false);
        }
    }

    public void stopRecording() {
        // Removes the scratch recording, recomputing micFile as a side effect.
        if (micFileExists()) {
            micFile.delete();
        }
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.setOnInfoListener(null);
                mMediaRecorder.setPreviewDisplay(null);
                // stop throws if the recorder never started or captured no data; the exception is
                // swallowed so reset and release still run.
                mMediaRecorder.stop();
            } catch (Exception e) {
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            // Nulling the field ends the sampleVoice loop and makes the next startRecording build
            // a new recorder.
            mMediaRecorder = null;

        }
    }

    private boolean micFileExists() {
        // Reassigns micFile on every call to the "recorder" file under external storage, then
        // reports whether it exists.
        micFile = new File(Environment.getExternalStorageDirectory() + "/recorder");
        return micFile.exists();
    }

    // Samples the microphone amplitude, updates the volume views and reschedules itself
    private void sampleVoice() {
        if (mMediaRecorder != null) {
            int value = mMediaRecorder.getMaxAmplitude();
            // For example an amplitude of 6000 gives 6000 / 600 = 10, then 20 * log10(10) = 20 dB;
            // above 15 this is scaled to 20 * 2 / 3 = 13. A ratio of 1 or less is shown as 0,
            // which keeps log10 away from zero.
            int volume = value / voiceSample;
            if (volume > 1) {
                voiceValue = (int) (20.0 * Math.log10(volume));
            } else {
                voiceValue = 0;
            }
            int display_volume = voiceValue;
            if (voiceValue > 15) {
                display_volume = (display_volume * 2) / 3;
            }
            deviceTestingVolume.setIndex(display_volume);
            deviceTestingVolume_land.setIndex(display_volume);
            // Reschedules only while a recorder exists, so stopRecording ends the loop without any
            // other flag.
            handler.postDelayed(volUpdater, sampleDelay);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks the exit as a cancel, so onDestroy leaves and destroys the room; the key is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isdisable = true;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void stopCameraPreview() {
        if (surfaceViewRenderer != null) {
            // Release and null together, so playCamera and a second stopCameraPreview skip the
            // renderer.
            surfaceViewRenderer.release();
            surfaceViewRenderer = null;
        }
        TKRoomManager.getInstance().unPlayVideo(TKRoomManager.getInstance().getMySelf().peerId);
    }

    @Override
    protected void onDestroy() {
        // Repeats the pause cleanup in case onPause left work pending, then clears the handler.
        mVolumeChangeObserver.unregisterReceiver();
        handler.removeCallbacks(volUpdater);
        handler = null;
        stopRecording();

        // After confirm the room stays alive for the next activity, so only the button is
        // re-enabled.
        if (isLogin) {
            isLogin = false;
            btn_confirm.setClickable(true);
        } else {
            if (isdisable) {
                // After Back the room is torn down in order: stop the preview, leave the room,
                // drop the room observer, clean and reset RoomCleaner, release WBSession, then
                // destroy TKRoomManager. If neither flag is set, nothing room-related is done.
                stopCameraPreview();
                TKRoomManager.getInstance().leaveRoom();
                TKRoomManager.getInstance().registerRoomObserver(null);
                RoomCleaner.getInstance().cleanRoom();
                RoomCleaner.getInstance().resetState();
                WBSession.getInstance().onRelease();
                TKRoomManager.getInstance().destroy();

            }
        }
        super.onDestroy();
    }
}
