package com.zenvolix.bestlink.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.impl.background.systemjob.SystemJobService;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.database.AppDatabase;
import com.zenvolix.bestlink.mmkv.AppConfigMMKV;
import com.zenvolix.bestlink.mmkv.UserConfigMMKV;
import com.zenvolix.bestlink.module.launch.WelcomeActivity;
import com.zenvolix.bestlink.module.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** The time spent on a screen is logged, and the periodic upload job the launcher schedules sends it to the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadEventLogWorkerTest {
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
    public void screenVisitReachesTheServer() throws Exception {
        AppConfigMMKV.INSTANCE.setHasAgreedProtocol(true);
        ActivityController<LoginActivity> visit = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        JobInfo job = leaveAndScheduleUpload(visit);

        // The periodic first run (15 s in, online, battery not low) is left to the system's job scheduler: run it as the system would.
        assertEquals(15_000, job.getMinLatencyMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertTrue(job.isRequireBatteryNotLow());
        run(job);
        AppTestKit.await("events uploaded", () -> app.server.loggedEvents().contains("screen_view"));

        JsonArray events = JsonParser.parseString(app.server.loggedEvents()).getAsJsonArray();
        JsonObject visitEvent = events.get(events.size() - 1).getAsJsonObject();
        assertEquals("screen_view", visitEvent.get("op_type").getAsString());
        assertEquals("LoginActivity", visitEvent.get("opvs1").getAsString());
    }

    @Test
    public void agreeingOnTheWelcomeScreenLogsNoVisitWithoutAStart() throws Exception {
        app.server.load("agreement", "{\"type\":3,\"content\":\"<p>Service agreement text</p>\"}");
        AppConfigMMKV.INSTANCE.setHasShowGuidance(true);
        AppConfigMMKV.INSTANCE.setHasAgreedProtocol(false);
        UserConfigMMKV.INSTANCE.setUser(null); // a first start: nobody signed in, nothing agreed yet
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = welcome.get();
        AppTestKit.await("agreement shown", () -> activity.findViewById(R.id.agreeToUse) != null
                && activity.findViewById(R.id.agreeToUse).isEnabled());
        activity.findViewById(R.id.agreeToUse).performClick();
        AppTestKit.await("permission statement", () -> activity.findViewById(R.id.saveSetting) != null);
        activity.findViewById(R.id.saveSetting).performClick();
        welcome.pause(); // agreed while the screen was already shown, then left it for sign-in
        ActivityController<LoginActivity> visit = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        run(leaveAndScheduleUpload(visit));
        AppTestKit.await("events uploaded", () -> app.server.loggedEvents().contains("LoginActivity"));

        // Every visit has a real start: none from time 0 lasting the whole epoch.
        for (JsonElement e : JsonParser.parseString(app.server.loggedEvents()).getAsJsonArray())
            assertTrue(e.toString(), e.getAsJsonObject().get("opvl1").getAsLong() > 0);
    }

    /** Whether a visit to this screen is in the app's event table. */
    private static boolean stored(String page) {
        try (Cursor c = AppDatabase.Companion.obtain().getOpenHelper().getReadableDatabase()
                .query("SELECT 1 FROM LogEvent WHERE opvs1 = ?", new Object[] {page})) {
            return c.moveToFirst();
        }
    }

    /** Stays 3 s on the sign-in screen and leaves it; once the visit is stored (off the main thread) the launcher schedules the upload. */
    private static JobInfo leaveAndScheduleUpload(ActivityController<LoginActivity> visit) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(50);
        visit.pause();
        AppTestKit.await("visit stored", () -> stored("LoginActivity"));
        WorkerController.INSTANCE.startUploadEventPeriodicWorker();
        return pendingJob();
    }

    /** Runs the job as the system's job scheduler would, on the phone's network. */
    private static void run(JobInfo job) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Robolectric.setupService(SystemJobService.class).onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null,
                null, 0, false, false, false, null, null, cm.getActiveNetwork()));
    }

    private static JobInfo pendingJob() throws Exception {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        AppTestKit.await("upload job scheduled", () -> !scheduler.getAllPendingJobs().isEmpty());
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        return jobs.get(jobs.size() - 1);
    }
}
