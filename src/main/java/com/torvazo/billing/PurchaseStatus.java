package com.torvazo.billing;

/**
 * Outcome of asking BillingHelper to start a purchase: started, billing not set up, or another
 * billing operation still running.
 */
public enum PurchaseStatus {
    PURCHASE_ON,
    UNAVAILABLE_OPERATION,
    ANOTHER_OPERATION_ON
}
