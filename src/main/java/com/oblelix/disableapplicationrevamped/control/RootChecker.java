package com.oblelix.disableapplicationrevamped.control;

import android.os.AsyncTask;

import root.shell.core.Shell;

/**
 * Tells whether a root shell is available: checkRoot asks off the main thread and answers on it,
 * hasPermission asks on the caller's thread.
 */
public class RootChecker {

    public interface RootCheckListener {
        void onRootCheckResult(boolean isRooted);
    }

    public static void checkRoot(RootCheckListener listener) {
        new RootCheckTask(listener).execute();
    }

    public boolean hasPermission() {
        return Shell.SuperUser.isAvailable();
    }

    private static class RootCheckTask extends AsyncTask<Void, Void, Boolean> {
        private final RootCheckListener listener;

        private RootCheckTask(RootCheckListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return Shell.SuperUser.isAvailable();
        }

        @Override
        protected void onPostExecute(Boolean isRooted) {
            listener.onRootCheckResult(isRooted);
        }
    }
}
