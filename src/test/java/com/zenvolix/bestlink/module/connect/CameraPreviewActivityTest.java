/*
 * Checks that pressing the shutter on a G watch takes a picture in the camera preview. The test
 * binds a GWatch to the G link service and opens the G settings screen. It taps the take-photo row
 * and builds the preview from the intent that tap started. It then fires surfaceCreated by hand,
 * waits for the watch to report camera mode, presses its shutter, and expects one file in the
 * app's pictures folder and the save-successful toast.
 */
package com.zenvolix.bestlink.module.connect;

import static com.zenvolix.bestlink.AppTestKit.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleServiceTest;
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesDeviceSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.standin.GWatch;

/** The camera preview opened from the G settings takes a picture when the shutter on the watch is pressed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class CameraPreviewActivityTest {
    private AppTestKit kit;
    private GWatch watch;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth and the camera permission are set up before any screen starts.
        AppTestKit.bluetoothOn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The state lives on a Kotlin companion object, so it outlives one test unless cleared
        // here.
        BaseService.Companion.getLiveConnectingDeviceState().setValue(null); // a fresh process: no link yet
        kit.signIn();
        watch = GWatch.reset();
        // The watch is bound before the settings screen opens, so the screen finds a linked watch.
        GSeriesBleServiceTest.bind(kit, watch);
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void shutterOnTheWatchTakesAPicture() throws Exception {
        GSeriesDeviceSettingsActivity settings = Robolectric.buildActivity(GSeriesDeviceSettingsActivity.class).setup().get();
        RecyclerView menu = settings.findViewById(R.id.functionRecyclerView);
        String takePhoto = settings.getString(R.string.take_photo);
        // The menu fills in later, and row returns null until the row exists.
        AppTestKit.await("settings menu", () -> row(menu, takePhoto) != null);
        row(menu, takePhoto).performClick();
        // Robolectric only records started activities, so the preview is built from that intent to
        // keep its extras.
        Intent preview = shadowOf(settings).getNextStartedActivity();
        CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class, preview).setup().get();
        // The system creates the preview surface.
        SurfaceView surface = camera.findViewById(R.id.cameraPreview);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder never calls its callbacks itself, so each registered one is told the
        // surface exists.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        AppTestKit.await("watch in camera mode", () -> watch.cameraOn);

        watch.pressShutter();
        File pictures = camera.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Both checks are made because list() returns null when the folder can't be read. The test
        // passes only once exactly one file is there.
        AppTestKit.await("picture saved", () -> pictures.list() != null && pictures.list().length == 1);
        assertEquals(camera.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
    }
}
