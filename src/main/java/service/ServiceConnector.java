package service;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the screens that wait for a service's result (an error and the device admin status); no
 * part of this version reports one.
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
