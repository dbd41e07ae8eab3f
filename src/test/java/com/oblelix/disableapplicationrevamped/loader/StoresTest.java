/*
 * Tests two file-backed stores in the app's files directory under Robolectric. LabelCache should
 * keep the last label saved for each package. DisabledServiceStore should keep each service once.
 * Each test then puts a bad line in the store's file and expects a load to return null and the
 * file to be deleted.
 */
package com.oblelix.disableapplicationrevamped.loader;

import static com.oblelix.disableapplicationrevamped.TestDevice.waitUntil;
import static org.junit.Assert.*;

import android.content.Context;

import com.oblelix.disableapplicationrevamped.model.ComponentRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void labelCacheKeepsTheLaterLabelAndDropsAFileWithABadLine() {
        LabelCache cache = new LabelCache(context);
        // A cache with nothing saved yet loads as null, not as an empty map.
        assertNull(cache.loadLabels());
        cache.saveLabel("org.example.notes", "Notes");
        cache.saveLabel("org.example.notes", "Notes 2");
        assertEquals("Notes 2", cache.loadLabels().get("org.example.notes"));

        cache.saveLabel("org.example.chess", "Chess; the game");
        // The semicolon in the label makes the whole file unreadable, so the earlier Notes entry
        // is lost too.
        assertNull(cache.loadLabels());
        assertFalse(new File(context.getFilesDir(), "label_cache").exists());
    }

    @Test
    public void disabledServiceStoreKeepsEachServiceOnceAndDropsABadFile() throws Exception {
        DisabledServiceStore store = new DisabledServiceStore(context);
        ComponentRef sync = new ComponentRef("org.example.notes", ".SyncService", false);
        store.addService(sync);
        store.addService(new ComponentRef("org.example.notes", ".SyncService", true));
        store.addService(new ComponentRef("org.example.chess", ".EngineService", false));
        // Store writes finish later, so the test polls. The copy differing only in its flag is
        // expected not to count, leaving two services.
        waitUntil(() -> store.loadServices() != null && store.loadServices().size() == 2);
        store.removeService(sync);
        // The rewrite drops the file before it writes the rest back.
        waitUntil(() -> store.loadServices() != null && store.loadServices().size() == 1);
        List<ComponentRef> left = store.loadServices();
        assertEquals("org.example.chess", left.get(0).packageName);

        File file = new File(context.getFilesDir(), "disabled_services");
        // A line that holds only a package name is malformed.
        Files.writeString(file.toPath(), "org.example.chess\n");
        assertNull(store.loadServices());
        assertFalse(file.exists());
    }
}
