/*
 * Checks the profile guide for a new account. The first test fills step 1 (names, gender,
 * birthday) through dialogs, sets the body values through ruler dialogs, then confirms the goals
 * screen in SettingsActivity until HomeActivity is started; the saved profile is then read back
 * from the server. The second test starts with step 1 already filled, turns the area picker's
 * country wheel by touch and checks the saved city. The dialog helper polls the fragment manager
 * for a shown dialog, and opened collects the activities started so far.
 */
package com.zenvolix.bestlink.module.guide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.contrarywind.view.WheelView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenvolix.bestlink.App;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.basic.AreaPickerDialog;
import com.zenvolix.bestlink.basic.DatePickerDialog;
import com.zenvolix.bestlink.basic.RulerDialog;
import com.zenvolix.bestlink.entity.User;
import com.zenvolix.bestlink.module.home.HomeActivity;
import com.zenvolix.bestlink.module.home.personal.EditGenderDialog;
import com.zenvolix.bestlink.module.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A new account completes its profile (names, gender, birthday, then body values) and its goals, and lands at home. */
@RunWith(RobolectricTestRunner.class)
public class SetPersonalInfoActivityTest {
    /**
     * setUp does not sign in; each test signs in a new account itself through signInNewAccount.
     */
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void newAccountCompletesProfileAndGoesHome() throws Exception {
        signInNewAccount();
        // An empty intent, so the activity starts with no extras.
        SetPersonalInfoActivity activity = Robolectric.buildActivity(SetPersonalInfoActivity.class, new Intent()).setup().get();
        ((EditText) activity.findViewById(R.id.userName)).setText("Nora Lind");
        ((EditText) activity.findViewById(R.id.nickName)).setText("Nora");
        activity.findViewById(R.id.gender).performClick();
        // Waits until the gender dialog's view exists before clicking inside it.
        View gender = dialog(activity, EditGenderDialog.class);
        // Choosing female is stored as sex 0, as asserted at the end.
        gender.findViewById(R.id.female).performClick();
        gender.findViewById(R.id.confirm).performClick();
        activity.findViewById(R.id.birthday).performClick();
        dialog(activity, DatePickerDialog.class).findViewById(R.id.confirm).performClick(); // the picker opens on 1980-02-01
        activity.findViewById(R.id.nextStep).performClick();
        // The body-values layout is shown only once step 1 has been accepted.
        AppTestKit.await("body values step", () -> activity.findViewById(R.id.bodyInfoLayout).isShown());
        // The loop variable is effectively final on each pass, so the wait lambda below can
        // capture it.
        for (int id : new int[]{R.id.height, R.id.weight, R.id.waist}) {
            activity.findViewById(id).performClick();
            dialog(activity, RulerDialog.class).findViewById(R.id.confirm).performClick(); // 170 cm, 60 kg, 80 cm
            // Waiting for the field to show its value before the next click keeps the next
            // dialog() lookup from finding the previous RulerDialog.
            AppTestKit.await("value saved", () -> ((TextView) activity.findViewById(id)).length() > 0);
        }
        activity.findViewById(R.id.nextStep).performClick();
        // The activity finishes after starting the goals screen.
        AppTestKit.await("goals opened", activity::isFinishing);

        Intent goals = shadowOf(activity).getNextStartedActivity();
        // The goals screen is built from the captured intent so it gets the guide's extras.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, goals).setup().get();
        AppTestKit.await("goals shown", () -> settings.findViewById(R.id.confirm) != null);
        settings.findViewById(R.id.confirm).performClick();
        // Each poll drains newly started intents into the opened list, because
        // getNextStartedActivity consumes every intent it returns.
        AppTestKit.await("home opened", () -> opened(settings).contains(HomeActivity.class.getName()));

        // The profile is read back from the server rather than from the screen.
        JsonObject profile = app.call("GET", "/family/getFmBasic?mainUserId=" + app.user.getUid() + "&familyUserId=" + app.user.getUid(), null)
                .getAsJsonObject("data");
        assertEquals("Nora Lind", profile.get("userName").getAsString());
        assertEquals("Nora", profile.get("nickName").getAsString());
        // Female is stored as 0.
        assertEquals(0, profile.get("sex").getAsInt());
        assertEquals("1980-02-01", profile.get("birthday").getAsString());
        assertEquals(170.0, profile.get("height").getAsDouble(), 0.01);
        assertEquals(60.0, profile.get("weight").getAsDouble(), 0.01);
        // m62 holds the waist value of 80.
        assertEquals(80.0, profile.get("m62").getAsDouble(), 0.01);
        // targetFlag is 1 once the goals have been confirmed.
        assertEquals(1, app.call("GET", "/user/info/getBasic?uid=" + app.user.getUid(), null).getAsJsonObject("data").get("targetFlag").getAsInt());
    }

    /** Picking the second country once the wheels are filled saves a city of that country, not the first country's. */
    @Test
    public void areaOfSecondCountrySavesItsCity() throws Exception {
        // Regions are linked by parentId: two countries, each with one province, and each province
        // with one city.
        app.server.load("regions", "[{\"id\":1,\"parentId\":0,\"cityName\":\"Norway\"},{\"id\":11,\"parentId\":1,\"cityName\":\"Viken\"},"
                + "{\"id\":111,\"parentId\":11,\"cityName\":\"Drammen\"},{\"id\":2,\"parentId\":0,\"cityName\":\"Sweden\"},"
                + "{\"id\":21,\"parentId\":2,\"cityName\":\"Skane\"},{\"id\":211,\"parentId\":21,\"cityName\":\"Malmo\"}]");
        signInNewAccount();
        // Step 1 is filled on the user and announced to the app again, so nextStep moves straight
        // on to the body values.
        app.user.setUserName("Nora Lind");
        app.user.setNickName("Nora");
        app.user.setSex(0);
        app.user.setBirthday("1980-02-01");
        ((App) RuntimeEnvironment.getApplication()).onSignIn(app.user); // step 1 is filled in already
        SetPersonalInfoActivity activity = Robolectric.buildActivity(SetPersonalInfoActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.nextStep).performClick();
        AppTestKit.await("body values step", () -> activity.findViewById(R.id.area).isShown());
        activity.findViewById(R.id.area).performClick();
        View picker = dialog(activity, AreaPickerDialog.class);
        WheelView countries = picker.findViewById(R.id.countryPicker), provinces = picker.findViewById(R.id.provincePicker);
        // A single item in the city wheel means the wheels have been filled for the first country
        // and its province.
        AppTestKit.await("Norway's city", () -> ((WheelView) picker.findViewById(R.id.cityPicker)).getAdapter().getItemsCount() == 1);
        long t = SystemClock.uptimeMillis(); // a drag up by more than one item turns the country wheel to Sweden
        // The pointer goes down at y = 150 and moves to y = 50, an upward drag of 100 px.
        countries.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 150, 0));
        countries.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 50, 50, 0));
        countries.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 50, 50, 0));
        // Sweden's province showing first in the province wheel shows the country change took
        // effect.
        AppTestKit.await("Sweden's province", () -> "Skane".equals(provinces.getAdapter().getItem(0).toString()));
        // Waits one second of wall-clock time, because no view change is checked for the new
        // province's cities.
        long loaded = System.currentTimeMillis() + 1000;
        AppTestKit.await("time for the province's cities", () -> System.currentTimeMillis() > loaded);
        picker.findViewById(R.id.confirm).performClick();
        AppTestKit.await("area saved", () -> ((TextView) activity.findViewById(R.id.area)).length() > 0);

        // The area field joins country, province and city with spaces.
        assertEquals("Sweden Skane Malmo", ((TextView) activity.findViewById(R.id.area)).getText().toString());
        // The server stores the chosen city's name.
        assertEquals("Malmo", app.call("GET", "/user/info/getBasic?uid=" + app.user.getUid(), null).getAsJsonObject("data").get("cityName").getAsString());
    }

    /** A just-registered account (no profile yet), signed in as the login screens do. */
    private void signInNewAccount() throws Exception {
        // Registers the account through the test server with no profile filled in.
        app.server.addUser("{\"email\":\"nora@example.com\",\"password\":\"secret12\"}");
        // Login type 6 is the email-and-password login used here.
        JsonObject u = app.call("POST", "/user/login/login", "{\"loginType\":6,\"email\":\"nora@example.com\",\"password\":\"secret12\"}")
                .getAsJsonObject("data");
        // The login response is parsed into a User, which the app is then told has signed in.
        app.user = new Gson().fromJson(u, User.class);
        ((App) RuntimeEnvironment.getApplication()).onSignIn(app.user);
    }

    /**
     * Kept across calls, so intents already drained stay listed.
     */
    private final List<String> opened = new ArrayList<>();

    /** The screens the activity has started so far (home, then the connect screen, after the guidance). */
    private List<String> opened(FragmentActivity activity) {
        // Drains every intent queued since the last call.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
            opened.add(i.getComponent().getClassName());
        return opened;
    }

    /** The view of the shown dialog of the given kind. */
    private static View dialog(FragmentActivity activity, Class<? extends DialogFragment> kind) throws Exception {
        // A one-element array lets the polling lambda pass the view back out.
        View[] view = {null};
        AppTestKit.await(kind.getSimpleName(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (kind.isInstance(f) && f.getView() != null) view[0] = f.getView();
            return view[0] != null;
        });
        return view[0];
    }
}
