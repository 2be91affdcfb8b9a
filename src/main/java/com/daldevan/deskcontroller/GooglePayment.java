/*
 * Wraps the in-app billing helper for one product, the trial unlock, and reports results to native
 * code through paymentCallback and errorCallback. setMainActivity must store an activity before
 * initialize runs. initialize builds the helper and, once setup succeeds, queries the inventory to
 * report whether the product is owned. payment starts the purchase flow on that activity, and
 * DCActivity.onActivityResult passes results back through handled so the helper can finish the
 * flow. All state is static and shared by these calls.
 */
package com.daldevan.deskcontroller;

import android.content.Intent;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

class GooglePayment
{
    // Google play
    private static final String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private static final String ULID = "unlocktrial";

    private static IabHelper billingHelper;
    private static boolean paid = false;

    private static DCActivity activity = null;

    public static native void paymentCallback(boolean paid);
    public static native void errorCallback(String msg);

    /**
     * Keeps the first activity stored. Once set, every later call, including one with null,
     * returns without changing it.
     */
    public static void setMainActivity(DCActivity activity)
    {
        if (GooglePayment.activity != null) {
            return;
        }

        GooglePayment.activity = activity;
    }

    public static void initialize()
    {
        billingHelper = new IabHelper(activity, publicKey);
        billingHelper.startSetup(new
            IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    // A failed setup is not reported to native code.
                    if (result.isSuccess()) {
                        updatePayment();
                    }
                }
            });

        return;
    }

    private static void updatePayment()
    {
        List<String> skulist = new ArrayList<String>();
        skulist.add(ULID);
        billingHelper.queryInventoryAsync(true, skulist,
            new IabHelper.QueryInventoryFinishedListener()
            {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    if (result.isFailure()) {
                        errorCallback(result.getMessage());
                    } else {
                        // Reports true when the inventory holds a purchase of the trial unlock.
                        paymentCallback(inventory.hasPurchase(ULID));
                    }
                }
            });
    }

    public static void payment()
    {
        // When paid is set, the callback fires at once without starting a purchase.
        if (paid) {
            paymentCallback(paid);
            return;
        }

        // Without initialize or a stored activity, the request is dropped with no callback.
        if (billingHelper == null) return;
        if (activity == null) return;

        // 10001 is the request code that returns with the result through onActivityResult into
        // handled.
        billingHelper.launchPurchaseFlow(activity, ULID, 10001,
            new IabHelper.OnIabPurchaseFinishedListener()
            {
                public void onIabPurchaseFinished(IabResult result, Purchase info)
                {
                    if (result.isSuccess()) {
                        paymentCallback(info.getSku().equals(ULID));
                    } else if (result.getResponse() != -1005) {
                        errorCallback(result.getMessage());
                    }            
 
                }
            });
    }
 
    public static boolean handled(DCActivity activity, int requestCode, int resultCode, Intent intent)
    {
        // Results for any activity other than the stored one are left to the caller's default
        // handling.
        if (activity != GooglePayment.activity) {
            return false;
        }
        return billingHelper.handleActivityResult(requestCode, resultCode, intent);
    }
}
