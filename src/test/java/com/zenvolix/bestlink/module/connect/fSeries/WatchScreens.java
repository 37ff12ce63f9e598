package com.zenvolix.bestlink.module.connect.fSeries;

import static com.zenvolix.bestlink.AppTestKit.find;
import static com.zenvolix.bestlink.AppTestKit.row;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV;
import com.zenvolix.bestlink.module.relative.RelativesManagerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the F and K watch tests: a bound 4G watch or a relative's, menu rows, shown screens and dialogs, commands sent. */
public final class WatchScreens {
    private WatchScreens() {}

    /** Binds a 4G watch to the signed-in user on the server and stores it as the bind screens do; its SIM is active and it is online. */
    public static void bindWatch(AppTestKit kit, String imei, String product, String alias) throws Exception {
        String bind = "{\"product\":\"" + product + "\",\"alias\":\"" + alias + "\",\"name\":\"My watch\",\"imei\":\"" + imei
                + "\",\"uid\":\"" + kit.user.getUid() + "\"}";
        JsonObject rec = kit.call("POST", "/user/device/match", bind).getAsJsonObject("data");
        DeviceConfigMMKV.INSTANCE.clearConfig();
        // clearConfig leaves the in-memory copies of the settings, which a previous test in this JVM may have filled
        DeviceConfigMMKV.INSTANCE.setFSettings(null);
        DeviceConfigMMKV.INSTANCE.setFamilyFSettings(null);
        DeviceConfigMMKV.INSTANCE.setKSettings(null);
        DeviceConfigMMKV.INSTANCE.setDeviceInfo(new Gson().fromJson(rec, PlatformSupportDevice.class));
        kit.server.activateSim(imei);
        kit.server.deviceReport(imei, "{\"electric\":80,\"online\":1}");
    }

    /** A relative added by phone code who wears an F watch (online, SIM active); returns the relative's uid. */
    public static String relativeWearingF(AppTestKit kit, String phone, String imei) throws Exception {
        kit.server.load("devices", "{\"duid\":\"f-duid\",\"product\":\"bestlink-f\",\"deviceAlias\":\"bestlink-f\",\"deviceName\":\"F2 watch\"}");
        kit.server.load("deviceUnits", "{\"uuid\":\"" + imei + "\",\"deviceAlias\":\"bestlink-f\"}");
        String main = kit.user.getUid();
        kit.call("POST", "/family/sendSmsCode", "{\"phone\":\"" + phone + "\",\"userId\":\"" + main + "\"}");
        kit.call("POST", "/family/bindDevice", "{\"phone\":\"" + phone + "\",\"code\":\"" + kit.server.lastSmsCode(phone) + "\",\"mainUserId\":\""
                + main + "\",\"imei\":\"" + imei + "\",\"nickName\":\"Dad\",\"relation\":\"Dad\",\"orders\":0}");
        kit.server.activateSim(imei);
        kit.server.deviceReport(imei, "{\"electric\":60,\"online\":1}");
        String rel = null;
        for (JsonElement e : kit.call("GET", "/family/getFms?mainUserId=" + main, null).getAsJsonArray("data")) {
            String uid = e.getAsJsonObject().get("familyUserId").getAsString();
            if (!uid.equals(main)) rel = uid;
        }
        return rel;
    }

    /** The relative's detail screen as the app opens it, with its rows loaded. */
    public static RelativesManagerActivity openRelative(String uid) throws InterruptedException {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RelativesManagerActivity.class)
                .putExtra("arg1", RelativesManagerActivity.SHOW_TYPE_DETAIL).putExtra("arg2", uid);
        RelativesManagerActivity activity = Robolectric.buildActivity(RelativesManagerActivity.class, open).setup().get();
        String settings = activity.getString(R.string.device_setting);
        AppTestKit.await("relative loaded", () -> {
            View row = row(activity.findViewById(R.id.relativeFunctions), settings);
            return row != null && row.isEnabled();
        });
        return activity;
    }

    /** Clicks a row of the list with this id in the activity, once the row is there. */
    public static void openRow(FragmentActivity a, int listId, int name) throws InterruptedException {
        String text = a.getString(name);
        AppTestKit.await("row " + text, () -> row(a.findViewById(listId), text) != null);
        row(a.findViewById(listId), text).performClick();
    }

    /** Clicks a row of a settings hub's menu once the watch's settings have loaded. */
    public static void openMenu(FragmentActivity a, int name) throws InterruptedException {
        AppTestKit.await("settings loaded", () -> DeviceConfigMMKV.INSTANCE.getFSettings() != null || DeviceConfigMMKV.INSTANCE.getKSettings() != null);
        openRow(a, R.id.functionRecyclerView, name);
    }

    /** The shown screen of this class (the last added), once it has its view. */
    public static <T extends Fragment> T screen(FragmentActivity a, Class<T> type) throws InterruptedException {
        AppTestKit.await(type.getSimpleName(), () -> last(a, type) != null);
        return last(a, type);
    }

    private static <T extends Fragment> T last(FragmentActivity a, Class<T> type) {
        T found = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isResumed() && f.getView() != null) found = type.cast(f);
        return found;
    }

    /** Whether a shown dialog holds this text. */
    public static boolean dialogShows(FragmentActivity a, String text) {
        return dialog(a, text) != null;
    }

    /** Clicks the view with this id in the dialog that shows this text. */
    public static void clickInDialog(FragmentActivity a, String text, int viewId) throws InterruptedException {
        AppTestKit.await("dialog " + text, () -> dialog(a, text) != null);
        dialog(a, text).requireView().findViewById(viewId).performClick();
    }

    /** Clicks the entry with this text in the shown list dialog (edit, delete, every day...). */
    public static void pickInDialog(FragmentActivity a, String text) throws InterruptedException {
        AppTestKit.await("list dialog " + text, () -> dialog(a, text) != null);
        row(dialog(a, text).requireView().findViewById(R.id.dialogRecyclerView), text).performClick();
    }

    private static DialogFragment dialog(FragmentActivity a, String text) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && f.isResumed() && f.getView() != null && find(f.getView(), text) != null) return (DialogFragment) f;
        return null;
    }

    /** Fills the add / edit contact dialog and confirms it. */
    public static void confirmContact(FragmentActivity a, String name, String phone) throws InterruptedException {
        FSeriesAddContactDialog dialog = screen(a, FSeriesAddContactDialog.class);
        ((EditText) dialog.requireView().findViewById(R.id.name)).setText(name);
        ((EditText) dialog.requireView().findViewById(R.id.phone)).setText(phone);
        settle(300); // an input dialog needs a moment before confirm
        dialog.requireView().findViewById(R.id.confirm).performClick();
        AppTestKit.await("contact dialog closed", () -> !dialog.isAdded());
    }

    /** A contact name as the watch stores it: four hex digits per character. */
    public static String unicode(String name) {
        StringBuilder b = new StringBuilder();
        for (char c : name.toCharArray()) b.append(String.format("%04x", (int) c));
        return b.toString();
    }

    /** Lets a screen finish what it started where nothing on screen tells when it is done (requests run on other threads). */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        AppTestKit.await("settled", () -> System.currentTimeMillis() >= end);
    }

    /** The parameters of the last command of this name sent to the watch, or null. */
    public static List<String> lastCommand(AppTestKit kit, String imei, String cmd) {
        List<String> params = null;
        for (JsonElement e : JsonParser.parseString(kit.server.sentCommands(imei)).getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            if (!cmd.equals(c.get("cmd").getAsString())) continue;
            params = new ArrayList<>();
            for (JsonElement p : c.getAsJsonArray("params")) params.add(p.isJsonNull() ? null : p.getAsString());
        }
        return params;
    }

    /** How many commands of this name the watch got. */
    public static int count(AppTestKit kit, String imei, String cmd) {
        int n = 0;
        for (JsonElement e : JsonParser.parseString(kit.server.sentCommands(imei)).getAsJsonArray())
            if (cmd.equals(e.getAsJsonObject().get("cmd").getAsString())) n++;
        return n;
    }
}
