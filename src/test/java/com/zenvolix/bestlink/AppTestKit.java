package com.zenvolix.bestlink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.network.Api;
import com.zenvolix.bestlink.standin.server.StandInServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared set-up for the job tests: WorkManager, the stand-in server the app talks to, a signed-in user, plain calls. */
public final class AppTestKit {
    public final StandInServer server;
    public User user;
    private final Map<Activity, Integer> activities = new LinkedHashMap<>(); // open screens: 1 created, 2 started, 3 resumed

    public AppTestKit() throws Exception {
        // On a device androidx.startup's provider initialises WorkManager; Robolectric does not run it. Each test is a new
        // Application (a new process): it gets its own WorkManager and constraint trackers, not the first test's statics.
        Application app = RuntimeEnvironment.getApplication();
        Trackers.setInstance(null);
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { activities.put(a, 1); }
            @Override public void onActivityStarted(Activity a) { activities.put(a, 2); }
            @Override public void onActivityResumed(Activity a) { activities.put(a, 3); }
            @Override public void onActivityPaused(Activity a) { activities.put(a, 2); }
            @Override public void onActivityStopped(Activity a) { activities.put(a, 1); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { activities.remove(a); }
        });
        server = new StandInServer().start(0);
        Api.Url.BASE_URL = server.baseUrl();
    }

    /** Creates an account, signs it in on the server and stores it in the app as the login screens do (App.onSignIn). */
    public User signIn() throws Exception {
        server.addUser("{\"email\":\"t6@example.com\",\"password\":\"secret12\",\"userName\":\"tess\",\"nickName\":\"Tess\",\"sex\":2,"
                + "\"birthday\":\"1990-05-01\",\"height\":165.0,\"weight\":60.0,\"m62\":80.0}");
        JsonObject u = call("POST", "/user/login/login", "{\"loginType\":1,\"email\":\"t6@example.com\",\"password\":\"secret12\"}")
                .getAsJsonObject("data");
        user = new Gson().fromJson(u, User.class);
        ((App) RuntimeEnvironment.getApplication()).onSignIn(user);
        return user;
    }

    /** A plain (decrypt: 0) request to the server as the signed-in user; returns the {code, msg, data} envelope. */
    public JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("decrypt", "0");
        if (user != null) c.setRequestProperty("token", user.getToken());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        return JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
    }

    /** Idles the main looper in small steps (HTTP runs on OkHttp threads) until the condition holds. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Ends the test as the process would: the screens it left open are destroyed, so that their observers of the app's
     * static LiveData (device state, user) do not act in the next test. Then the server stops.
     */
    public void stop() {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        List<Activity> open = new ArrayList<>(activities.keySet());
        for (int i = open.size() - 1; i >= 0; i--) {
            Activity a = open.get(i);
            if (activities.get(a) == 3) in.callActivityOnPause(a);
            if (activities.get(a) == 2) in.callActivityOnStop(a);
            in.callActivityOnDestroy(a);
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** The phone's Bluetooth is on and the app holds the location and Bluetooth permissions it asks for. */
    public static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** As bluetoothOn, and what a scan screen checks: the phone's Bluetooth settings answer an enable request, location is on. */
    public static void readyToScan() {
        bluetoothOn();
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.bluetooth.RequestPermissionActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), settings);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The view under root (root included) that is a TextView with exactly this text, shown or not, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = find(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    /** The direct child of list (a row) holding a TextView with exactly this text (see find), or null (also for a null list). */
    public static View row(ViewGroup list, String text) {
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }

    /** Whether a dialog fragment of the activity that has its view holds a TextView with exactly this text. */
    public static boolean showsDialogWith(FragmentActivity activity, String text) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && f.getView() != null && find(f.getView(), text) != null) return true;
        return false;
    }

    /** The first fragment of this type that has its view (hidden or not), or null. */
    public static <T extends Fragment> T firstFragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    /** The last added fragment of this type whose view is showing (has its view, not hidden), or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null && !f.isHidden()) found = type.cast(f);
        return found;
    }

    /** The view with this id in the screen on top: the last added fragment that is no dialog, not hidden and has its view. */
    public static View top(FragmentActivity activity, int id) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof DialogFragment || f.isHidden() || f.getView() == null) continue;
            return f.getView().findViewById(id);
        }
        return null;
    }
}
