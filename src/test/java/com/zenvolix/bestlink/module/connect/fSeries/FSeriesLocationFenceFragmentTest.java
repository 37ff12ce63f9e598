/*
 * Covers electronic fences through three entry points: the F hub, the K hub, and an F watch worn
 * by a relative, reached through the relative's detail screen. setUp signs in, grants fine
 * location, turns on location and the GPS provider through Robolectric shadows, and clears the
 * geocoder's test addresses. addHomeFence carries the shared add flow from the fence list through
 * the map setting screen and back to the list. fences reads what the server holds, so each test
 * checks both the screen and the server. Separate tests cover deletion, storage under a relative,
 * the K reminder switch and saving without moving the map.
 */
package com.zenvolix.bestlink.module.connect.fSeries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesDeviceSettingsActivity;
import com.zenvolix.bestlink.module.relative.FamilyFDeviceSetFragment;
import com.zenvolix.bestlink.module.relative.RelativesManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Electronic fences of the F and K watches and of a relative's F watch: added on the map, listed, switched and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class FSeriesLocationFenceFragmentTest {
    private static final String IMEI = "860000000000090", ADDRESS = "1 Fence Road";
    private AppTestKit kit;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        // Permission, location and the GPS provider are all set before any screen starts, so the
        // screens find location available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GeocodeSearch keeps registered addresses across tests, so those registered by
        // addHomeFence in an earlier test are removed here.
        GeocodeSearch.clearTestAddresses();
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void fenceIsAddedAndDeleted() throws Exception {
        WatchScreens.bindWatch(kit, IMEI, "bestlink-f", "bestlink-f");
        FSeriesDeviceSettingsActivity hub = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        WatchScreens.openMenu(hub, R.string.fence_setting);
        RecyclerView list = addHomeFence(hub);
        // The first fence on the server is the one just added; its location is the address
        // registered for the map point, and its range, 200, is what the setting screen saves when
        // its range is left as it opened.
        JsonObject fence = fences(kit.user.getUid()).get(0).getAsJsonObject();
        assertEquals(ADDRESS, fence.get("location").getAsString());
        assertEquals(200, fence.get("regionRange").getAsInt());

        AppTestKit.row(list, hub.getString(R.string.home)).performClick();
        View detail = WatchScreens.screen(hub, FSeriesFenceDetailFragment.class).requireView();
        // Delete on the detail screen first asks for confirmation; only the dialog's confirm
        // removes the fence.
        detail.findViewById(R.id.deleteFence).performClick();
        WatchScreens.clickInDialog(hub, hub.getString(R.string.check_delete_fence), R.id.confirm);
        View screen = WatchScreens.screen(hub, FSeriesLocationFenceFragment.class).requireView();
        // The empty-list text appears once the list screen has reloaded; the server must then hold
        // no fence for the user.
        AppTestKit.await("no fence shown", () -> AppTestKit.find(screen, hub.getString(R.string.have_no_fence)) != null);
        assertEquals(0, fences(kit.user.getUid()).size());
    }

    @Test
    public void relativesFenceIsSavedUnderTheRelative() throws Exception {
        WatchScreens.bindWatch(kit, IMEI, "bestlink-f", "bestlink-f");
        // The relative is added by SMS code and wears a second F watch; the returned uid is the
        // one its fences are filed under.
        String relative = WatchScreens.relativeWearingF(kit, "13700004444", "860000000000108");
        RelativesManagerActivity page = WatchScreens.openRelative(relative);
        WatchScreens.openRow(page, R.id.relativeFunctions, R.string.device_setting);
        // Waits until the relative's device settings screen is shown before opening its fence row.
        WatchScreens.screen(page, FamilyFDeviceSetFragment.class);
        WatchScreens.openRow(page, R.id.deviceSetRecyclerView, R.string.fence_setting);
        addHomeFence(page);
        // The fence must be filed under the relative's uid and not under the signed-in user's own
        // uid.
        assertEquals(1, fences(relative).size());
        assertEquals(0, fences(kit.user.getUid()).size());
    }

    @Test
    public void kWatchFenceReminderIsSwitchedOff() throws Exception {
        // A K watch opens the K hub, but its fence detail is the same FSeriesFenceDetailFragment
        // that the F watch uses.
        WatchScreens.bindWatch(kit, "860000000000116", "k9l", "k9l");
        KSeriesDeviceSettingsActivity hub = Robolectric.buildActivity(KSeriesDeviceSettingsActivity.class).setup().get();
        WatchScreens.openMenu(hub, R.string.fence_setting);
        RecyclerView list = addHomeFence(hub);
        AppTestKit.row(list, hub.getString(R.string.home)).performClick();
        RecyclerView rows = WatchScreens.screen(hub, FSeriesFenceDetailFragment.class).requireView().findViewById(R.id.recyclerView);
        View ring = AppTestKit.row(rows, hub.getString(R.string.ring));
        assertNotNull(ring);
        CompoundButton toggle = ring.findViewById(R.id.toggle);
        assertTrue(toggle.isChecked()); // a new fence reminds
        toggle.performClick();
        // Switching the ring row off must reach the server as remindModel 0 on the fence.
        AppTestKit.await("reminder off", () -> fences(kit.user.getUid()).get(0).getAsJsonObject().get("remindModel").getAsInt() == 0);
    }

    @Test
    public void fenceNamedWithoutMovingTheMapIsSaved() throws Exception {
        WatchScreens.bindWatch(kit, IMEI, "bestlink-f", "bestlink-f");
        FSeriesDeviceSettingsActivity hub = Robolectric.buildActivity(FSeriesDeviceSettingsActivity.class).setup().get();
        WatchScreens.openMenu(hub, R.string.fence_setting);
        View listScreen = WatchScreens.screen(hub, FSeriesLocationFenceFragment.class).requireView();
        // Unlike addHomeFence, no address is registered and the camera never moves, so no
        // looked-up address is awaited; the fence must still be listed and stored.
        listScreen.findViewById(R.id.addNewFence).performClick();
        View screen = WatchScreens.screen(hub, FSeriesFenceSettingFragment.class).requireView();
        // the map is left where it opened: only the "Home" name is picked, then saved
        ((ViewGroup) screen.findViewById(R.id.chipGroup)).getChildAt(0).performClick();
        screen.findViewById(R.id.commit).performClick();
        RecyclerView list = listScreen.findViewById(R.id.recyclerView);
        AppTestKit.await("fence listed", () -> AppTestKit.row(list, hub.getString(R.string.home)) != null);
        assertEquals(1, fences(kit.user.getUid()).size());
    }

    /**
     * From the fence list: Add, drag the map a little to a known address, pick the "Home" name and save; waits until the list shows
     * it and returns the list.
     */
    private static RecyclerView addHomeFence(FragmentActivity a) throws Exception {
        // The list screen's view is kept so that its list can be read after saving returns there.
        View listScreen = WatchScreens.screen(a, FSeriesLocationFenceFragment.class).requireView();
        listScreen.findViewById(R.id.addNewFence).performClick();
        View screen = WatchScreens.screen(a, FSeriesFenceSettingFragment.class).requireView();
        AMap map = ((MapView) screen.findViewById(R.id.mapView)).getMap();
        map.moveCamera(CameraUpdateFactory.INSTANCE.scrollBy(0, 0)); // the map settles where it opened
        // The target after the settling move is the point the address is registered for, so the
        // geocoder has an answer for where the drag starts.
        LatLng here = map.getCameraPosition().getTarget();
        GeocodeSearch.registerTestAddress(here.getLatitude(), here.getLongitude(), ADDRESS);
        map.moveCamera(CameraUpdateFactory.INSTANCE.scrollBy(40, 0)); // the user's drag
        // The address text appears once the screen's lookup for the map position has answered.
        AppTestKit.await("address shown", () -> AppTestKit.find(screen, ADDRESS) != null);
        ((ViewGroup) screen.findViewById(R.id.chipGroup)).getChildAt(0).performClick();
        // Commit saves the fence under the first chip's name and returns to the list, where the
        // Home row is awaited.
        screen.findViewById(R.id.commit).performClick();
        RecyclerView list = listScreen.findViewById(R.id.recyclerView);
        String home = a.getString(R.string.home);
        AppTestKit.await("fence listed", () -> AppTestKit.row(list, home) != null);
        return list;
    }

    /** The fences the server holds for a member. */
    private JsonArray fences(String uid) {
        try {
            // familyUserId selects whose fences are listed, and mainUserId is the signed-in user
            // here; a failed call is rethrown unchecked so the helper can run inside await
            // conditions.
            return kit.call("GET", "/geography/fence/list/by/user?familyUserId=" + uid + "&mainUserId=" + kit.user.getUid(), null)
                    .getAsJsonArray("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
