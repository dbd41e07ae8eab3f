/*
 * Starts the app the way the system would and records what it shows. It installs the sample apps
 * and runs the welcome activity until it finishes, then starts the main activity with the intent
 * the welcome activity launched. Once the list has faded in and every visible row has its icon,
 * the window is drawn into a bitmap and saved as a PNG, and each package's details are printed.
 * Native graphics mode is needed for real drawing. The qualifiers fix the screen at 360 by 640 dp
 * at xhdpi (2 px per dp), so the picture does not depend on the host.
 */
package com.oblelix.disableapplicationrevamped;

import static com.oblelix.disableapplicationrevamped.TestDevice.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.oblelix.disableapplicationrevamped.model.PackageDetails;
import com.iamaner.oneclickfreeze.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not a test: Robolectric creates the Application and starts the
 * launcher activity on the stand-in device, does what the system does with the activity it opens,
 * then writes a PNG of the screen and prints the apps the list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        installApps();
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        // The welcome screen finishes on its own. The activity it started is the next screen.
        waitUntil(welcome::isFinishing);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // visible() attaches the window so the decor view is laid out with a nonzero size.
        // createBitmap rejects a width or height of zero.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().visible().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Page 0 is taken to be the apps list.
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        waitUntil(() -> {
            // Alpha below 1 means the pager is still fading in, and a capture at that point would
            // show a faded screen.
            if (pager.getAlpha() < 1f) return false;
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView icon = list.getChildAt(i).findViewById(R.id.listitem_app_app_icon);
                // Icons arrive after their rows. The loop waits until every visible row has a
                // drawable.
                if (icon.getDrawable() == null) return false;
            }
            return true;
        });

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist. It is made absolute so the printed path is complete.
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
        System.out.println("Apps shown:");
        for (PackageDetails app : Application.getInstance().getPackages()) {
            System.out.println("  " + app.appLabel + "  " + app.packageName + "  " + app.versionName + "  "
                    + (app.systemApp ? "system" : "user") + "  " + (app.enabled ? "enabled" : "disabled"));
        }
    }
}
