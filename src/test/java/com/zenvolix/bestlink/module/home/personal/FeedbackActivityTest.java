package com.zenvolix.bestlink.module.home.personal;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.kroegerama.imgpicker.BottomSheetImagePicker;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        AppTestKit.await("add tile", () -> grid.getChildCount() == 1);
        View tile = grid.getChildAt(0);
        assertEquals(View.GONE, tile.findViewById(R.id.delAttachment).getVisibility());
        tile.performClick();
        AppTestKit.await("picker", () -> AppTestKit.fragment(activity, BottomSheetImagePicker.class) != null);
    }
}
