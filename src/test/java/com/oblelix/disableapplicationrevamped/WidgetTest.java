/*
 * Tests of the home screen widget. They cover the setup screen that picks apps, WidgetProvider
 * storing a package list per widget id and drawing an on or off indicator, update and delete
 * broadcasts, and a tap that opens ActivityTransparent to toggle the group. setUp creates one
 * widget through ShadowAppWidgetManager. indicator reads which drawable resource the centre
 * indicator was made from. configure saves a list and redraws the widget directly, without going
 * through the setup screen. The root.available system property is cleared after each test so that
 * one test's value does not carry over to later tests in the same JVM.
 */
package com.oblelix.disableapplicationrevamped;

import static com.oblelix.disableapplicationrevamped.AppListTest.latestDialog;
import static com.oblelix.disableapplicationrevamped.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.iamaner.oneclickfreeze.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * This is the platform's android.app.Application. An explicit single-type import takes
     * precedence over a class of the same name in this package.
     */
    private Application context;
    private ShadowAppWidgetManager widgets;
    /**
     * The id returned by createWidget. It keys the stored package list and the widget's views.
     */
    private int widgetId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        installApps();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    @After
    public void tearDown() {
        System.clearProperty("root.available");
    }

    private int indicator() {
        ImageView view = widgets.getViewFor(widgetId).findViewById(R.id.widget_main_indicator_view_center);
        // getCreatedFromResId returns the resource id the drawable was loaded from, so it can be
        // compared with R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void configure(String... packages) {
        WidgetProvider.savePackages(context, widgetId, packages);
        WidgetProvider.updateWidget(context, widgetId);
        // The redraw does not happen at once. The loop waits until the indicator view exists and
        // holds a drawable.
        waitUntil(() -> widgets.getViewFor(widgetId).findViewById(R.id.widget_main_indicator_view_center) != null
                && ((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_main_indicator_view_center)).getDrawable() != null);
    }

    @Test
    public void setupStoresTheSelectionAndDrawsTheWidget() {
        Intent intent = new Intent(context, ActivityWidgetSetting.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityWidgetSetting setting = Robolectric.buildActivity(ActivityWidgetSetting.class, intent).setup().get();
        RecyclerView list = setting.findViewById(R.id.recycler_view);
        // Five rows: the installed apps minus "android" and System UI, which the list leaves out.
        waitUntil(() -> list.getChildCount() == 5);
        // The 41 characters are "Calculator\n" (11), "com.android.calculator\n" (23) and
        // "Camera\n" (7). They show rows sorted by label, each row giving a label and then a
        // package name.
        assertEquals("Calculator\ncom.android.calculator\nCamera\n", texts(list).substring(0, 41));
        // In label order (Calculator, Camera, Chess, Notes, Weather), rows 2 and 3 are Chess and
        // Notes.
        list.getChildAt(2).performClick();
        list.getChildAt(3).performClick();
        waitUntil(() -> "2 apps selected".contentEquals(((Toolbar) setting.findViewById(R.id.toolbar)).getTitle()));

        setting.onOptionsItemSelected(((Toolbar) setting.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done));
        assertTrue(setting.isFinishing());
        // A widget setup screen must return RESULT_OK together with the widget id, or the widget
        // host treats the setup as cancelled.
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals(widgetId, shadowOf(setting).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The stored order is not checked, so both sides are compared as sets.
        assertEquals(Set.of("org.example.chess", "org.example.notes"),
                new TreeSet<>(Arrays.asList(WidgetProvider.loadPackages(context, widgetId))));
        waitUntil(() -> widgets.getViewFor(widgetId).findViewById(R.id.widget_main_package_icon) != null
                && ((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_main_package_icon)).getDrawable() != null);
        // Chess and Notes are both enabled, so the on indicator is expected.
        assertEquals(R.drawable.appwidget_settings_ind_on_c_holo, indicator());
    }

    @Test
    public void setupWithoutWidgetIdToastsAndCloses() {
        ActivityWidgetSetting setting = Robolectric.buildActivity(ActivityWidgetSetting.class).setup().get();
        assertTrue(setting.isFinishing());
        assertEquals("This screen sets up a home screen widget", ShadowToast.getTextOfLatestToast());
        // An id of 0 is AppWidgetManager.INVALID_APPWIDGET_ID.
        Intent zero = new Intent(context, ActivityWidgetSetting.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        assertTrue(Robolectric.buildActivity(ActivityWidgetSetting.class, zero).setup().get().isFinishing());
        assertEquals("Invalid widget id", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateRedrawsAndDeleteDropsTheList() {
        // installApps leaves Weather disabled, so the off indicator is expected.
        configure("org.example.weather");
        assertEquals(R.drawable.appwidget_settings_ind_off_c_holo, indicator());
        pm().setApplicationEnabledSetting("org.example.weather", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // The explicit component makes the broadcast reach WidgetProvider.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        waitUntil(() -> indicator() == R.drawable.appwidget_settings_ind_on_c_holo);

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(context, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Deleting the widget is expected to drop its stored list, so loadPackages returns null.
        waitUntil(() -> WidgetProvider.loadPackages(context, widgetId) == null);
    }

    private ActivityTransparent tapWidget() {
        widgets.getViewFor(widgetId).findViewById(R.id.widget_main_item).performClick();
        Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the intent that made the condition true.
        waitUntil(() -> (started[0] = shadowOf(context).getNextStartedActivity()) != null);
        assertEquals(ActivityTransparent.class.getName(), started[0].getComponent().getClassName());
        // Robolectric only records started activities, so the test builds this one itself from the
        // recorded intent.
        return Robolectric.buildActivity(ActivityTransparent.class, started[0]).setup().get();
    }

    @Test
    public void tapTogglesTheGroupAndRedrawsTheWidget() {
        // Both apps start enabled, so the first tap is expected to disable both, and the second to
        // enable them again.
        configure("org.example.chess", "org.example.notes");
        ActivityTransparent first = tapWidget();
        waitUntil(first::isFinishing);
        assertEquals("Apps toggled", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm().getApplicationEnabledSetting("org.example.chess"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm().getApplicationEnabledSetting("org.example.notes"));
        waitUntil(() -> indicator() == R.drawable.appwidget_settings_ind_off_c_holo);

        ActivityTransparent second = tapWidget();
        waitUntil(second::isFinishing);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm().getApplicationEnabledSetting("org.example.chess"));
        waitUntil(() -> indicator() == R.drawable.appwidget_settings_ind_on_c_holo);
    }

    @Test
    public void aWidgetWithoutStoredAppsClosesTheScreen() {
        // This widget has no stored list, so the screen is expected to close at once.
        Intent tap = new Intent(context, ActivityTransparent.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        assertTrue(Robolectric.buildActivity(ActivityTransparent.class, tap).setup().get().isFinishing());
    }

    @Test
    public void tapWithoutRootShowsThePermissionDialog() {
        // Setting the property to "false" is expected to make the tap ask for permission instead
        // of toggling the apps.
        System.setProperty("root.available", "false");
        configure("org.example.chess");
        ActivityTransparent screen = tapWidget();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        assertFalse(screen.isFinishing());
        latestDialog().dismiss();
        waitUntil(screen::isFinishing);
        // DEFAULT means the app's setting was never changed, so dismissing the dialog left Chess
        // untouched.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm().getApplicationEnabledSetting("org.example.chess"));
    }
}
