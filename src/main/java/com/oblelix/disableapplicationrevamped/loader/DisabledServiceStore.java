/*
 * Keeps a list of disabled service components in the app-private file "disabled_services", one
 * "package;component" line each. addService and removeService queue AsyncTasks: one appends a
 * line, the other rewrites the whole file without one entry. loadServices parses the file
 * synchronously for callers in this package. The context is held weakly, and each method does
 * nothing, or returns null, once the context has been collected.
 */
package com.oblelix.disableapplicationrevamped.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.oblelix.disableapplicationrevamped.model.ComponentRef;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DisabledServiceStore {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final WeakReference<Context> context;

    public DisabledServiceStore(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Reads the whole file first and skips the append when an equal entry exists, so duplicates
     * are not written. With no file, or an empty one, the line is appended to a new file.
     */
    private void appendService(ComponentRef component) {
        if (context.get() == null) {
            return;
        }

        List<ComponentRef> services = loadServices();
        if (services != null) {
            if (services.contains(component)) {
                return;
            }
        }

        try {
            FileOutputStream outputStream = context.get().openFileOutput("disabled_services", Context.MODE_PRIVATE | Context.MODE_APPEND);

            outputStream.write(component.packageName.getBytes());
            outputStream.write(";".getBytes());
            outputStream.write(component.componentName.getBytes());
            outputStream.write(LINE_SEPARATOR.getBytes());

            outputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the first entry equal to the argument. When one was removed, the file is
     * deleted and every remaining entry is appended again, and each append reloads the file for
     * its duplicate check. With no match, the file is left untouched.
     */
    private void rewriteWithout(ComponentRef component) {
        if (context.get() == null) {
            return;
        }

        List<ComponentRef> services = loadServices();

        if (services == null) {
            return;
        }

        if (services.remove(component)) {
            clearFile();
            for (ComponentRef service : services) {
                appendService(service);
            }
        }
    }

    private void clearFile() {
        if (context.get() == null) {
            return;
        }

        context.get().deleteFile("disabled_services");
    }

    /**
     * Returns null rather than an empty list for a missing or empty file. It also returns null for
     * any line that does not split into exactly two fields on ';', and that case deletes the file
     * too. For example, "pkg;Svc;x" gives three fields, and "pkg;" gives one because split drops
     * trailing empty strings.
     */
    List<ComponentRef> loadServices() {
        if (context.get() == null) {
            return null;
        }

        // The stream closes on every way out, a bad line and a read error among them.
        try (FileInputStream inputStream = context.get().openFileInput("disabled_services")) {
            List<ComponentRef> services = null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;

            services = new ArrayList<>(20);

            while ((line = reader.readLine()) != null) {
                String[] info = line.split(";");

                if (info.length != 2) {
                    clearFile();
                    return null;
                }

                ComponentRef ref = new ComponentRef(info[0], info[1], false);
                services.add(ref);
            }

            reader.close();

            if (services.size() <= 0) {
                return null;
            }

            return services;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns at once and the write happens later on an AsyncTask background thread, so a
     * loadServices call right after it may not see the change yet.
     */
    public void addService(ComponentRef component) {
        new AddServiceTask(this, component).execute();
    }

    public void removeService(ComponentRef component) {
        new RemoveServiceTask(this, component).execute();
    }

    private static class RemoveServiceTask extends AsyncTask<Void, Void, Void> {

        /**
         * If the store is collected before the task runs, the task does nothing.
         */
        private final WeakReference<DisabledServiceStore> store;
        private final ComponentRef service;

        private RemoveServiceTask(DisabledServiceStore store, ComponentRef service) {
            this.store = new WeakReference<>(store);
            this.service = service;
        }

        protected Void doRemove(Void... params) {
            if (store.get() != null) {
                store.get().rewriteWithout(service);
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            return doRemove(params);
        }
    }

    private static class AddServiceTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<DisabledServiceStore> store;
        private final ComponentRef service;

        private AddServiceTask(DisabledServiceStore store, ComponentRef service) {
            this.store = new WeakReference<>(store);
            this.service = service;
        }

        protected Void doAdd(Void... params) {
            if (store.get() != null) {
                store.get().appendService(service);
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            return doAdd(params);
        }
    }
}
