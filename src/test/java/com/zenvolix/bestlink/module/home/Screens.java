package com.zenvolix.bestlink.module.home;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.zenvolix.bestlink.AppTestKit;

import java.lang.reflect.Field;
import java.time.Duration;

import rxhttp.RxHttpPlugins;

/** What the home-area tests look for on a screen: a shown view by its text, the row holding it, the open dialog. */
public final class Screens {
    private Screens() {}

    /** The shown view under root whose text is exactly this, or null. */
    public static View text(View root, String text) {
        if (root == null || !root.isShown()) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = text(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    /** The direct child of list (a row) that shows this text, or null. */
    public static View row(ViewGroup list, String text) {
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }

    /** The first dialog fragment showing its view, searched through the activity and its fragments, or null. */
    public static DialogFragment dialog(FragmentActivity activity) {
        return dialog(activity.getSupportFragmentManager());
    }

    private static DialogFragment dialog(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null && ((DialogFragment) f).getShowsDialog()) return (DialogFragment) f;
            DialogFragment inner = f.isAdded() ? dialog(f.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Runs the refresh listener the screen set, as a pull-down would (the layout's own animation does not run here). */
    public static void pullToRefresh(SmartRefreshLayout layout) throws Exception {
        Field f = SmartRefreshLayout.class.getDeclaredField("mRefreshListener");
        f.setAccessible(true);
        ((OnRefreshListener) f.get(layout)).onRefresh(layout);
    }

    /** Lets this much main-looper time pass (an input dialog takes focus after 300 ms, a countdown ticks by the second). */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until the app has had no request in flight for 2 s of main-looper time (a screen's start-up loads are done). */
    public static void settle() throws InterruptedException {
        int[] quiet = {0};
        AppTestKit.await("no request in flight", () -> {
            quiet[0] = RxHttpPlugins.INSTANCE.getClient().dispatcher().runningCallsCount() == 0 ? quiet[0] + 1 : 0;
            return quiet[0] >= 20;
        });
    }
}
