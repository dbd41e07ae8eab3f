package com.oblelix.disableapplicationrevamped.control;

import android.app.Activity;
import android.content.Intent;

import billing.BillingStore;

/**
 * Keeps the premium state that the billing store reports and runs the purchase of the premium
 * item; results reach the screen through its PremiumListener.
 */
public class BillingManager {

    private static final String SKU_PREMIUM = "premium";

    private static boolean premium = false;

    public interface PremiumListener {
        void onPremiumState(boolean isPremium);

        void onError(int responseCode);

        void onPurchaseSuccess();
    }

    public static void checkPremium(Activity activity, PremiumListener listener) {
        premium = BillingStore.isOwned(SKU_PREMIUM);
        listener.onPremiumState(premium);
    }

    public static boolean isPremium() {
        return premium;
    }

    public static void buyPremium(Activity activity, PremiumListener listener) {
        int responseCode = BillingStore.purchase(SKU_PREMIUM);
        if (responseCode != BillingStore.OK) {
            listener.onError(responseCode);
            return;
        }
        premium = true;
        listener.onPremiumState(true);
        listener.onPurchaseSuccess();
    }

    public static void resetPremium(Activity activity, PremiumListener listener) {
        int responseCode = BillingStore.consume(SKU_PREMIUM);
        if (responseCode != BillingStore.OK) {
            listener.onError(responseCode);
            return;
        }
        premium = false;
        listener.onPremiumState(false);
    }

    /**
     * The store keeps no connection per screen, so there is nothing to close.
     */
    public static void disconnect(Activity activity) {
    }

    /**
     * The store shows no screen of its own, so no activity result belongs to it.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
