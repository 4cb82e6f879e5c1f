/*
 * Runs the device-check screen once in Robolectric from a plain main method. Main hands the nested
 * Screen test to JUnit. Screen grants both permissions, then builds and settles the activity and
 * prints the camera, microphone and speaker texts. It then draws the window into a bitmap that it
 * saves as a PNG. The exit status is 0 only when the test passed, so a caller can tell success
 * from failure.
 */
package com.zalnotra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalnotra.ui.activity.DeviceTestingActivity;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the device check in Robolectric, its Android host here, for a user who allowed the camera
 * and the microphone: prints what the screen shows and writes its picture to
 * target/device-testing.png.
 */
public class DeviceTestingLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            // Each failure's full stack trace is printed, because JUnitCore itself prints nothing.
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * In native graphics mode, drawing on a Canvas produces real pixels, so the saved picture
     * holds the rendered screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void show() throws IOException {
            // Permissions are granted before the activity is built, so its checks during creation
            // already see them.
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            DeviceTestingActivity activity = Robolectric.buildActivity(DeviceTestingActivity.class).setup().get();
            // This runs the tasks that the screen posted to the main looper during setup, so the
            // texts and the layout sizes are settled before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Camera: " + text(activity, R.id.tv_camera_state));
            System.out.println("Microphone: " + text(activity, R.id.tv_microphone_state));
            System.out.println("Speaker volume: " + text(activity, R.id.tv_seek_testing_voice));

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. A zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The target directory must already exist, or the stream constructor throws.
            // Try-with-resources closes the file even when compress fails. PNG is lossless, so the
            // quality argument of 100 is ignored.
            try (FileOutputStream out = new FileOutputStream("target/device-testing.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/device-testing.png");
        }

        private static CharSequence text(DeviceTestingActivity activity, int id) {
            return ((TextView) activity.findViewById(id)).getText();
        }
    }
}
