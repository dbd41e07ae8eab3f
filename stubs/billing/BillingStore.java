package billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid: every
 * purchase fails with BILLING_UNAVAILABLE, and an item counts as owned only after a test's own
 * setOwned call.
 */
public final class BillingStore {

    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    private static final Set<String> owned = new HashSet<>();

    private BillingStore() {
    }

    public static synchronized boolean isOwned(String sku) {
        return owned.contains(sku);
    }

    public static int purchase(String sku) {
        return BILLING_UNAVAILABLE;
    }

    public static synchronized int consume(String sku) {
        owned.remove(sku);
        return OK;
    }

    /**
     * For tests only.
     */
    public static synchronized void setOwned(String sku, boolean isOwned) {
        if (isOwned) owned.add(sku);
        else owned.remove(sku);
    }
}
