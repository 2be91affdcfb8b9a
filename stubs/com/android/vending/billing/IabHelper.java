// Stand-in for the in-app billing helper, which talks to the store's billing service; neither can be
// had here. It answers unpaid: setup succeeds, the inventory holds only what was bought through it,
// and a purchase succeeds only when RESULT_OK is delivered for the purchase screen that it started.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper
{
    private static final int IABHELPER_USER_CANCELLED = -1005;

    // what the store has sold on this device, whichever helper bought it
    private static final Inventory inventory = new Inventory();

    private String pendingSku;
    private int pendingRequestCode;
    private OnIabPurchaseFinishedListener pendingListener;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey)
    {
    }

    public void startSetup(OnIabSetupFinishedListener listener)
    {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener)
    {
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener)
    {
        pendingSku = sku;
        pendingRequestCode = requestCode;
        pendingListener = listener;
        activity.startActivityForResult(
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = pendingListener;
        pendingListener = null;
        if (resultCode == Activity.RESULT_OK) {
            Purchase purchase = new Purchase(pendingSku);
            inventory.add(purchase);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        return true;
    }
}
