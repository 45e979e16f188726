/*
 * Robolectric tests that run the camera list and the home-screen widget against CameraStandIn
 * instances on the local host. Each instance is registered in the preferences under a random UUID
 * and added to the stored camera list. Answers arrive asynchronously, so await keeps idling the
 * main looper until a condition holds or 15 seconds pass. The tests check several behaviours: rows
 * with no known state ask their camera once and show progress meanwhile. The status tap, Enable
 * all, Disable all and Refresh reach every camera, including rows off screen. The widget's button
 * switches all cameras.
 */
package by.draralor.grabber.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;

import by.draralor.grabber.mix.widget.component.MultiSelectListPreference;

import dlink.CameraStandIn;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The rows' states, Enable all, Disable all, Refresh and the widget, against camera stand-ins on
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraStandInJobsTest {

    /** The host's widget manager drops provider-wide updates; this hands them to the provider's widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        /**
         * Looks up the provider's widget ids and reuses the per-id update, so getViewFor returns
         * the latest views.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Every instance a test creates, so stopCameras can stop each one afterwards.
     */
    private final List<CameraStandIn> cameras = new ArrayList<CameraStandIn>();
    /**
     * Ids in creation order. camera() rewrites the stored camera list from this whole set on each
     * call, and ids.toArray()[n] is the n-th camera created.
     */
    private final LinkedHashSet<String> ids = new LinkedHashSet<String>();

    @After
    public void stopCameras() {
        for (CameraStandIn camera : cameras)
            camera.stop();
    }

    private CameraStandIn camera(String name, boolean on) throws Exception {
        CameraStandIn camera = new CameraStandIn(0, "admin", "pw");
        // Sets the instance's starting state, which rows with unknown state must discover by
        // asking.
        camera.setEnabled(on);
        cameras.add(camera);
        String id = UUID.randomUUID().toString();
        ids.add(id);
        // Every setting is the key prefix plus the id, and the port is this instance's own.
        prefs.edit().putString("dlink.came_name" + id, name).putString("dlink.host" + id, "127.0.0.1")
                .putString("dlink.port" + id, "" + camera.port()).putString("dlink.user" + id, "admin")
                .putString("dlink.password" + id, "pw")
                .putString("dlink.cams", MultiSelectListPreference.joinValues(ids)).commit();
        return camera;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Allows 15 s. Each pass idles 50 ms of looper time, checks the condition, then sleeps 20
        // ms of real time so the other threads can answer.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static int icon(ImageView view) {
        // Returns the resource id the drawable was made from, so icons can be compared.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static ListView list(CameraListActivity activity) {
        return (ListView) activity.findViewById(R.id.cameras);
    }

    private static ImageView rowIcon(CameraListActivity activity, int row) {
        return (ImageView) list(activity).getChildAt(row).findViewById(R.id.camStatus);
    }

    /** Eight cameras, all off, more than the screen shows: the last rows are below the visible ones. */
    private CameraListActivity launchWithEightCameras() throws Exception {
        for (int i = 0; i < 8; i++)
            camera("Cam " + i, false);
        CameraListActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idle();
        // Proves the last rows are off screen, so the jobs must reach cameras that have no visible
        // row.
        assertTrue(list(activity).getLastVisiblePosition() < 7);
        return activity;
    }

    /** Waits until every row shows want (null: any known state). */
    private static void awaitRows(final CameraListActivity activity, final Boolean want) throws Exception {
        await(() -> {
            for (int i = 0; i < activity.adapter.getCount(); i++) {
                Boolean state = activity.adapter.getCamera(i).getEnabled();
                // A null state means not yet known, and it never satisfies the wait.
                if (state == null || want != null && !want.equals(state))
                    return false;
            }
            return true;
        });
        // An extra idle lets the rows redraw with their new states before icons are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private CameraListActivity launch() {
        return Robolectric.buildActivity(CameraListActivity.class).setup().get();
    }

    @Test
    public void rowOfUnknownStateAsksItsCamera() throws Exception {
        camera("Hall", true);
        camera("Yard", false);
        CameraListActivity activity = launch();
        awaitRows(activity, null);
        // Row 0, which is on, shows the enabled icon, and row 1, which is off, shows the power-off
        // icon. The answer is stored as that camera's state.
        assertEquals(R.drawable.enable, icon(rowIcon(activity, 0)));
        assertEquals(android.R.drawable.ic_lock_power_off, icon(rowIcon(activity, 1)));
        assertEquals(false, prefs.getBoolean("dlink.state" + ids.toArray()[1], true));
    }

    @Test
    public void rowShowsProgressWhileItsCameraIsAskedOnce() throws Exception {
        CameraStandIn hall = camera("Hall", false);
        String port = "dlink.port" + ids.iterator().next();
        // A server socket that accepts but never answers. It replaces the camera's port, so the
        // query hangs.
        try (ServerSocket silent = new ServerSocket(0)) {
            prefs.edit().putString(port, "" + silent.getLocalPort()).commit();
            CameraListActivity activity = launch();
            silent.setSoTimeout(10000);
            // Blocks until the screen's query connects, for up to 10 s.
            Socket asked = silent.accept();
            // a rebind while the answer is awaited
            activity.adapter.notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
            // The row shows progress while its answer is pending, even after a rebind.
            assertEquals(View.VISIBLE, list(activity).getChildAt(0).findViewById(R.id.progressBar).getVisibility());
            silent.setSoTimeout(500);
            try {
                // A second connection within 500 ms would mean a repeated query; the timeout
                // proves the camera was asked once.
                silent.accept();
                fail("asked twice");
            } catch (SocketTimeoutException once) {
            }
            // Enable all still asks it, once it answers again
            prefs.edit().putString(port, "" + hall.port()).commit();
            activity.findViewById(R.id.enableBtn).performClick();
            // Closing the held connection lets the first query end.
            asked.close();
        }
        // The test passes once the real instance ends up enabled.
        await(hall::isEnabled);
    }

    @Test
    public void statusTapAsksTheOppositeState() throws Exception {
        CameraStandIn hall = camera("Hall", false);
        CameraListActivity activity = launch();
        awaitRows(activity, false);
        // The row is off, so tapping its icon asks for on.
        rowIcon(activity, 0).performClick();
        awaitRows(activity, true);
        assertTrue(hall.isEnabled());
        assertEquals(R.drawable.enable, icon(rowIcon(activity, 0)));
    }

    @Test
    public void enableAllAndDisableAllSwitchEveryCamera() throws Exception {
        CameraListActivity activity = launchWithEightCameras();
        activity.findViewById(R.id.enableBtn).performClick();
        awaitRows(activity, true);
        for (CameraStandIn camera : cameras)
            assertTrue(camera.isEnabled());
        // Checks row 1, so a row other than the first is also redrawn.
        assertEquals(R.drawable.enable, icon(rowIcon(activity, 1)));
        activity.findViewById(R.id.disableBtn).performClick();
        awaitRows(activity, false);
        for (CameraStandIn camera : cameras)
            assertFalse(camera.isEnabled());
    }

    @Test
    public void refreshAllReadsEveryCamera() throws Exception {
        final CameraListActivity activity = launchWithEightCameras();
        final int last = list(activity).getLastVisiblePosition();
        // the visible rows have asked their cameras
        await(() -> activity.adapter.getCamera(last).getEnabled() != null);
        for (CameraStandIn camera : cameras)
            camera.setEnabled(true);
        activity.findViewById(R.id.refreshBtn).performClick();
        awaitRows(activity, true);
        assertEquals(R.drawable.enable, icon(rowIcon(activity, 1)));
    }

    @Test
    public void refreshAfterRemovingTheLastCameraOnlyTells() throws Exception {
        camera("Hall", false);
        CameraListActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idle();
        list(activity).getChildAt(0).findViewById(R.id.camDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View refresh = activity.findViewById(R.id.refreshBtn);
        // Refresh stays enabled with no cameras, and a tap shows a toast saying so.
        assertTrue(refresh.isEnabled());
        refresh.performClick();
        assertEquals("There are no cameras for updating the motion detectors states",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ProviderUpdates.class)
    public void widgetAsksEveryCameraAndItsButtonFlipsThemAll() throws Exception {
        CameraStandIn hall = camera("Hall", false), yard = camera("Yard", true), gate = camera("Gate", false);
        // The first camera's stored state is true although its instance is off, which tells the
        // stored value apart from the asked one.
        prefs.edit().putBoolean("dlink.state" + ids.toArray()[0], true).commit();
        ShadowAppWidgetManager manager = Shadow.extract(AppWidgetManager.getInstance(context));
        // Rebuilds the host's view from each update's views, so getViewFor reflects the latest
        // update.
        manager.setAlwaysRecreateViewsDuringUpdate(true);
        final int widget = manager.createWidget(DlinkMotionWidget.class, R.layout.widget);
        // before any answer: the first camera's stored state
        assertEquals(R.drawable.enable, icon((ImageView) manager.getViewFor(widget).findViewById(R.id.imageButtonEnable)));
        // Done when every camera has a stored state, meaning each one was asked.
        await(() -> {
            for (String id : ids)
                if (!prefs.contains("dlink.state" + id))
                    return false;
            return true;
        });
        // The second camera, which is on, is stored as on.
        assertEquals(true, prefs.getBoolean("dlink.state" + ids.toArray()[1], false));
        // the host shows the view of the last update, which the answers sent
        manager.getViewFor(widget).findViewById(R.id.imageButtonEnable).performClick();
        // The click flips all cameras, and the wait ends when the shown icon turns to the enabled
        // one.
        await(() -> icon((ImageView) manager.getViewFor(widget).findViewById(R.id.imageButtonEnable)) == R.drawable.enable);
        // All three end enabled, including the one that was already on.
        assertTrue(hall.isEnabled() && yard.isEnabled() && gate.isEnabled());
    }
}
