/*
 * Runs GooglePayment against the billing helper in com.android.vending.billing, which holds its
 * inventory in a static. The test follows paymentCallback and errorCallback through
 * NativeSide.Payment's log.
 */
package com.daldevan.deskcontroller;

import static com.daldevan.deskcontroller.DCActivityTest.received;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GooglePaymentTest
{
    /**
     * GooglePayment keeps the first activity that it is given and its helper in statics, so one test
     * walks the purchase: unpaid at first, a cancel reports nothing, and the store's OK unlocks.
     */
    @Test
    public void purchaseUnlocksOnlyWhenTheStoreAnswersOk()
    {
        // The shadow lets the test pick up the purchase screen started for a result and deliver
        // that screen's result back.
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(DCActivity.class).setup().get());

        GooglePayment.initialize();
        // The inventory is still empty, so setup reports unpaid once.
        assertEquals(Arrays.asList("paymentCallback(false)"), received("paymentCallback"));

        GooglePayment.payment();
        ShadowActivity.IntentForResult purchaseScreen = activity.getNextStartedActivityForResult();
        // The helper handles a result only when it carries the request code the purchase was
        // launched with.
        assertEquals(10001, purchaseScreen.requestCode);
        activity.receiveResult(purchaseScreen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, received("errorCallback").size());
        // A cancel sends neither an error nor a new payment state. The one call is still the one
        // from initialize.
        assertEquals(1, received("paymentCallback").size());

        GooglePayment.payment();
        // RESULT_OK adds the purchase to the static inventory. From then on both the purchase and
        // a fresh initialize report paid.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        GooglePayment.initialize();
        assertEquals(Arrays.asList("paymentCallback(false)", "paymentCallback(true)", "paymentCallback(true)"),
                received("paymentCallback"));
    }
}
