/*
 * Exercises the feedback screen against the test server. The image grid starts with only the add
 * tile, whose click opens the picture picker. Images handed to the activity's picker callback
 * appear in the grid, and one deleted from it is left out of the sent feedback. A post made while
 * the server is stopped leaves the typed text in place. picture writes small files whose text the
 * upload test can read back and compare, and commit fills the form and sends it.
 */
package com.zenvolix.bestlink.module.home.personal;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.kroegerama.imgpicker.BottomSheetImagePicker;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.standin.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The feedback screen opens with its add-picture tile, which opens the picture picker. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private AppTestKit app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestKit();
        app.signIn();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void addPictureTileOpensThePicker() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.imageGrid);
        // One child means the grid holds only the add tile; its delete icon must be hidden because
        // there is nothing to remove.
        AppTestKit.await("add tile", () -> grid.getChildCount() == 1);
        View tile = grid.getChildAt(0);
        assertEquals(View.GONE, tile.findViewById(R.id.delAttachment).getVisibility());
        tile.performClick();
        AppTestKit.await("picker", () -> AppTestKit.fragment(activity, BottomSheetImagePicker.class) != null);
    }

    /** Two picks, then one image deleted from the grid: the feedback carries exactly the images the grid still shows. */
    @Test
    @SuppressWarnings("unchecked")
    public void theImagesTheGridShowsAreUploaded() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.imageGrid);
        // The callback is called twice to check that a second pick adds to the first instead of
        // replacing it; the second argument is passed as null.
        activity.onImagesSelected(Collections.singletonList(picture(activity, "A")), null);
        activity.onImagesSelected(Arrays.asList(picture(activity, "B"), picture(activity, "C")), null);
        AppTestKit.await("three images and the add tile", () -> grid.getChildCount() == 4);
        // Child 2 is the third image, C: picks are listed in order with the add tile after them,
        // as the final AB result confirms.
        grid.getChildAt(2).findViewById(R.id.delAttachment).performClick();
        AppTestKit.await("C deleted", () -> grid.getChildCount() == 3);
        commit(activity);
        // The success toast text is the sign that the post completed.
        AppTestKit.await("sent", () -> activity.getString(R.string.commit_succeeded).equals(ShadowToast.getTextOfLatestToast()));

        // The server keeps the feedback in its lists (it has no endpoint that reads them back).
        Field lists = StandInServer.class.getDeclaredField("lists");
        // The field is private, so it is read by reflection; the map is keyed first by user id,
        // then by list name.
        lists.setAccessible(true);
        JsonArray pictures;
        synchronized (app.server) {
            Map<String, List<JsonObject>> mine = ((Map<String, Map<String, List<JsonObject>>>) lists.get(app.server)).get(app.user.getUid());
            // Exactly one stored feedback is required, so a repeated post also fails here.
            assertEquals(1, mine.get("feedback").size());
            pictures = mine.get("feedback").get(0).getAsJsonArray("pictureList");
        }
        StringBuilder uploaded = new StringBuilder();
        for (int i = 0; i < pictures.size(); i++) {
            // Each stored name carries a fixed prefix; cutting it off leaves the key that the
            // server serves back under /oss/ on its local port.
            String key = pictures.get(i).getAsString().replace("https://attachments.storage.example/", "");
            try (InputStream in = new URL("http://127.0.0.1:" + app.server.port() + "/oss/" + key).openStream()) {
                uploaded.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Each file holds its own letter, so the joined contents AB show both that C was dropped
        // and that A and B were uploaded in the order the grid shows them.
        assertEquals("AB", uploaded.toString());
    }

    /** A post that fails (the server is down) keeps the form, so the user can send it again. */
    @Test
    public void aFailedPostKeepsTheForm() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Stopping the server before the commit makes the post fail.
        app.server.stop();
        commit(activity);
        // The latest dialog existing but no longer showing marks the end of the post attempt.
        AppTestKit.await("post over", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The app crashes on start", ((EditText) activity.findViewById(R.id.feedbackText)).getText().toString());
    }

    /** A picture file the picker would hand over: a small file holding the given text. */
    private static Uri picture(FeedbackActivity activity, String content) throws Exception {
        // The file name comes from its content, so each pick gets its own file in the cache
        // folder.
        File f = new File(activity.getCacheDir(), content + ".jpg");
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f);
    }

    /** Fills the form as the user does (type, text, contact) and taps commit. */
    private static void commit(FeedbackActivity activity) {
        ((ChipGroup) activity.findViewById(R.id.typeChipGroup)).check(R.id.abnormal);
        ((EditText) activity.findViewById(R.id.feedbackText)).setText("The app crashes on start");
        ((EditText) activity.findViewById(R.id.contactMsg)).setText("t6@example.com");
        activity.findViewById(R.id.commit).performClick();
    }
}
