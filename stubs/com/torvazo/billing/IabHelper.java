// Stand-in for the in-app billing helper of Play Billing v3, because the billing service is part of
// the Play Store app, which this host lacks. It answers unpaid: setup completes, the inventory holds
// no purchase, and a purchase flow ends unpaid.
//
// Only tests can make it answer paid: they set the private static field "paid" to true through
// reflection (no app code can reach it). A purchase flow then ends paid, and the item bought stays
// owned (the private static map "owned") for later inventories, as a store would keep it; tests
// clear that map the same way.
package com.torvazo.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.torvazo.billing.model.Inventory;
import com.torvazo.billing.model.Purchase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the billing service. Every operation answers later on the main thread through the
 * HelperCallback; only one of inventory query, purchase flow and consume runs at a time.
 */
public class IabHelper {

    /**
     * Receives the answers of the billing operations.
     */
    public interface HelperCallback {

        void onSetupFinished(boolean result);

        void onInventoryReceived(Inventory inv, boolean success);

        /** purchase is null when the flow ended unpaid. */
        void onPurchaseFinished(Purchase purchase, boolean success);

        void onConsumeFinished(Purchase purchase, boolean success);
    }

    private static final String ITEM_TYPE_INAPP = "inapp";

    /** Whether the user pays in a purchase flow; set only by tests, through reflection. */
    private static boolean paid;

    /** The owned purchases by sku, kept for the process as the store keeps them. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private final HelperCallback callback;
    private final Handler handler;

    private boolean setupDone, setupInProgress, asyncInProgress;

    /**
     * publicKey would verify the store's signatures on purchases; the stand-in store signs
     * nothing, so it is not kept.
     */
    public IabHelper(Activity activity, byte[] publicKey, HelperCallback callback) {
        this.callback = callback;
        this.handler = new Handler(activity.getMainLooper());
    }

    /** Connects to the billing service; onSetupFinished(true) follows. */
    public void startSetup() {
        setupInProgress = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupInProgress = false;
                setupDone = true;
                callback.onSetupFinished(true);
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isSetupInProgress() {
        return setupInProgress;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * Reports the owned purchases through onInventoryReceived. The stand-in store has no item
     * details, so querySkuDetails and moreSkus add nothing.
     */
    public void queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (Purchase purchase : owned.values()) {
                    inventory.addPurchase(purchase);
                }
                callback.onInventoryReceived(inventory, true);
            }
        });
    }

    /**
     * Starts buying sku with the developer payload. There is no purchase screen here, so the flow
     * ends on the main thread: unpaid, or paid when a test has set paid.
     */
    public void launchPurchaseFlow(final String sku, int requestCode, final String payload) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, sku, payload);
                    owned.put(sku, purchase);
                    callback.onPurchaseFinished(purchase, true);
                } else {
                    callback.onPurchaseFinished(null, false);
                }
            }
        });
    }

    /**
     * Takes an activity result. The purchase flow starts no activity here, so no result is the
     * flow's and false is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Uses up purchase, which is then no longer owned; onConsumeFinished follows. */
    public void consume(final Purchase purchase) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                owned.remove(purchase.getSku());
                callback.onConsumeFinished(purchase, true);
            }
        });
    }

    /** Disconnects: answers still pending are dropped and setup must be done again. */
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        setupDone = false;
        setupInProgress = false;
        asyncInProgress = false;
    }

    // Runs operation on the main thread later, marking an operation in progress until then.
    private void runAsync(final Runnable operation) {
        asyncInProgress = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                operation.run();
            }
        });
    }
}
