package com.oblelix.disableapplicationrevamped;

import static com.oblelix.disableapplicationrevamped.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.iamaner.oneclickfreeze.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Before
    public void setUp() {
        installApps();
    }

    static ActivityMain startMain() {
        ActivityController<ActivityWelcome> welcome = Robolectric.buildActivity(ActivityWelcome.class).setup();
        waitUntil(() -> welcome.get().isFinishing());
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        waitUntil(() -> main.findViewById(R.id.view_pager).getAlpha() == 1f);
        return main;
    }

    @Test
    public void launcherLoadsAppsOnceAndOpensMain() {
        ActivityController<ActivityWelcome> welcome = Robolectric.buildActivity(ActivityWelcome.class).setup();
        waitUntil(() -> welcome.get().isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(welcome.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(android.R.anim.fade_in, shadowOf(welcome.get()).getPendingTransitionEnterAnimationResourceId());
        List<String> labels = new ArrayList<>();
        for (PackageDetails app : Application.getInstance().getPackages()) labels.add(app.appLabel);
        assertEquals(List.of("Calculator", "Camera", "Chess", "Notes", "Weather"), labels);

        // A later start reuses the cache: an app installed since then is not loaded.
        install("org.example.atlas", "Atlas", false);
        ActivityWelcome again = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(5, Application.getInstance().getPackages().size());
    }

    @Test
    public void mainListShowsAppsSortedWithBadges() {
        ActivityMain main = startMain();
        RecyclerView list = (RecyclerView) ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.view_pager)).getChildAt(0);
        assertEquals(5, list.getAdapter().getItemCount());
        String shown = texts(list);
        assertTrue(shown, shown.startsWith("Calculator\ncom.android.calculator\n1.0 (1)\nCamera\n"));
    }
}
