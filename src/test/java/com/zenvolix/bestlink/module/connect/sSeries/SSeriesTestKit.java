package com.zenvolix.bestlink.module.connect.sSeries;

import static com.zenvolix.bestlink.AppTestKit.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.standin.SWatch;
import com.google.gson.Gson;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.module.connect.BaseService;
import com.zenvolix.bestlink.worker.SSeriesDataSyncingWorker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared by the S-series job tests: Bluetooth, a watch bound as the connecting screen binds it, the settings hub's rows. */
public final class SSeriesTestKit {
    public static final String MAC = "AA:BB:CC:DD:EE:18";

    private SSeriesTestKit() {}

    /** AppTestKit's set-up with a signed-in user. */
    public static AppTestKit signedIn() throws Exception {
        AppTestKit kit = new AppTestKit();
        kit.signIn();
        return kit;
    }

    /** Lets a sync under way end and drops the work binding scheduled, so none of it runs on into the next test; stops the server. */
    public static void stop(AppTestKit kit) throws Exception {
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        AppTestKit.await("sync finished", () -> {
            try {
                for (WorkInfo w : work.getWorkInfosByTag(SSeriesDataSyncingWorker.class.getName()).get())
                    if (w.getState() == WorkInfo.State.RUNNING) return false;
                return true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        work.cancelAllWork().getResult().get();
        shadowOf(Looper.getMainLooper()).idle();
        kit.stop();
    }

    /** Bluetooth on, with the permissions the S screens ask for; the watch is in range. */
    public static SWatch watchInRange() {
        AppTestKit.bluetoothOn();
        SWatch watch = new SWatch(MAC, "TE WATCH S18");
        watch.setBattery(80);
        watch.attach();
        return watch;
    }

    /** Binds the watch: the link service runs action 13 with the device, as the connecting screen starts it. */
    public static ServiceController<SSeriesBleService> bind(SWatch watch) throws Exception {
        PlatformSupportDevice device = new Gson().fromJson("{\"deviceDuid\":\"dev-s18\",\"product\":\"bestlink-s\",\"alias\":\"bestlink-s\",\"name\":\""
                + watch.name + "\",\"mac\":\"" + watch.address + "\"}", PlatformSupportDevice.class);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), SSeriesBleService.class).putExtra("operateAction", 13).putExtra("arg1", device);
        ServiceController<SSeriesBleService> service = Robolectric.buildService(SSeriesBleService.class, bind).create().startCommand(0, 1);
        AppTestKit.await("watch bound", () -> Integer.valueOf(139).equals(BaseService.Companion.getLiveConnectingDeviceState().getValue()));
        return service;
    }

    /** The phone is online (a validated network) and charged, as WorkManager's constraints ask. */
    public static void onlineAndCharged() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    /** Opens the settings hub as HomeExt's goSetting does, once its rows are shown. */
    public static SSeriesDeviceSettingsActivity openHub() throws Exception {
        SSeriesDeviceSettingsActivity activity = Robolectric.buildActivity(SSeriesDeviceSettingsActivity.class).setup().get();
        RecyclerView menu = activity.findViewById(R.id.functionRecyclerView);
        AppTestKit.await("hub rows", () -> menu.getChildCount() > 0);
        return activity;
    }

    /** The settings hub's row with this title. */
    public static View hubRow(FragmentActivity hub, int title) {
        return row(hub.findViewById(R.id.functionRecyclerView), hub.getString(title));
    }
}
