/*
 * Checks the home tab of HomeActivity against data placed on the test server before the activity
 * starts: a blood-pressure reading, a questionnaire result and a list of articles. One test reads
 * the date on the health card and both prediction rows, then opens an article in the web activity.
 * The other pages through the articles with the more button and checks that a pull-to-refresh
 * brings back the first page and the button. articles builds the article JSON and home waits for
 * the tab fragment; both must run before the checks that depend on them.
 */
package com.zenvolix.bestlink.module.home.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.module.h5.WebActivity;
import com.zenvolix.bestlink.module.home.HomeActivity;
import com.zenvolix.bestlink.module.home.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The home tab: health cards, the prediction row and articles, all from what the server holds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class HomeFragmentTest {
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

    /**
     * Builds count articles with pid i, duid "art" + i and title "Article " + i, joined by commas.
     * For a count of 3 this gives Article 1 to Article 3, and art2 is the duid the first test
     * expects at the end of the opened address.
     */
    private void articles(int count) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= count; i++)
            json.append(i > 1 ? "," : "").append("{\"pid\":").append(i).append(",\"duid\":\"art").append(i)
                    .append("\",\"type\":0,\"contentType\":0,\"title\":\"Article ").append(i).append("\",\"source\":\"BestLink\"}");
        app.server.load("articles", json.append("]").toString());
    }

    /**
     * The fragment is attached after setup, so it is polled for instead of read at once.
     */
    private HomeFragment home(HomeActivity activity) throws InterruptedException {
        AppTestKit.await("home tab", () -> AppTestKit.fragment(activity, HomeFragment.class) != null);
        return AppTestKit.fragment(activity, HomeFragment.class);
    }

    @Test
    public void dashboardShowsServerDataAndOpensAnArticle() throws Exception {
        long now = System.currentTimeMillis();
        app.call("POST", "/measure/upload", "{\"value1\":150,\"value2\":95,\"measureItemType\":\"bp\",\"measureMode\":2,\"recordTime\":" + now
                + ",\"uid\":\"" + app.user.getUid() + "\"}");
        app.server.load("questionnaireResults", "{\"uid\":\"" + app.user.getUid() + "\",\"questionnairePid\":18,\"score\":3.0,"
                + "\"createTime\":\"2026-01-02 10:00:00\"}");
        articles(3);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View tab = home(activity).requireView();

        RecyclerView cards = tab.findViewById(R.id.dataGlanceRecyclerView);
        // The expected card text comes from the same now that was sent as recordTime, so it
        // matches whatever day the test runs.
        String today = new SimpleDateFormat("M/d").format(new Date(now));
        AppTestKit.await("blood pressure card", () -> Screens.row(cards, "Blood pressure") != null);
        assertEquals(today, ((TextView) Screens.row(cards, "Blood pressure").findViewById(R.id.entranceDesc)).getText().toString());

        RecyclerView predict = tab.findViewById(R.id.predictRecyclerView);
        // Row 0 must show exactly 2.6% from the data loaded above; at least two rows are required
        // because row 1 is read next.
        AppTestKit.await("AF risk", () -> predict.getChildCount() >= 2
                && "2.6%".contentEquals(((TextView) predict.getChildAt(0).findViewById(R.id.predictText1)).getText()));
        // Row 1's second text must be the current date in yyyy-MM-dd, taken from a fresh Date; its
        // first text only has to end with a percent sign.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        AppTestKit.await("ten-year risk", () -> day.contentEquals(((TextView) predict.getChildAt(1).findViewById(R.id.predictText2)).getText()));
        assertTrue(((TextView) predict.getChildAt(1).findViewById(R.id.predictText1)).getText().toString().endsWith("%"));

        RecyclerView list = tab.findViewById(R.id.articleRecyclerView);
        AppTestKit.await("articles", () -> Screens.row(list, "Article 2") != null);
        Screens.row(list, "Article 2").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        // Only the end of the address is checked, so the base it starts with does not matter to
        // the test.
        assertTrue(opened.getStringExtra("arg1"), opened.getStringExtra("arg1").endsWith("duid=art2"));
    }

    @Test
    public void moreArticlesComesBackAfterPullToRefresh() throws Exception {
        // Four articles, with a first page of three as the first wait expects, leave one for the
        // more button to fetch.
        articles(4);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View tab = home(activity).requireView();
        RecyclerView list = tab.findViewById(R.id.articleRecyclerView);
        View more = tab.findViewById(R.id.moreArticle);
        AppTestKit.await("first page", () -> list.getChildCount() == 3);
        Screens.settle(); // the tab's start-up loads, which reload the first page, are done
        more.performClick();
        // The button must be hidden once all four are listed, since there is no further page.
        AppTestKit.await("last page, more hidden", () -> list.getChildCount() == 4 && more.getVisibility() != View.VISIBLE);

        Screens.pullToRefresh(tab.findViewById(R.id.homeRefreshLayout));
        // The refresh must reset paging: the list drops back to three rows and the button returns.
        AppTestKit.await("first page again", () -> list.getChildCount() == 3);
        AppTestKit.await("more shown again", () -> more.getVisibility() == View.VISIBLE);
        // Screens.text only matches shown views, so this also checks that the more-articles text
        // is visible.
        assertNotNull(Screens.text(tab, activity.getString(R.string.more_articles)));
    }
}
