package service;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that wait for a result from the app's helper service.
 */
public class ServiceConnector {

    private static final List<Listener> listeners = new ArrayList<>();

    public interface Listener {
        void onResult(int error, int deviceAdminStatus);
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }
}
