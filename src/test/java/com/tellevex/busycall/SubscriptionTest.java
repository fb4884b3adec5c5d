package com.tellevex.busycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionTest extends AppTestBase {

    private View openSubscription() {
        mainTutorialSeen();
        launch();
        openScreen(2);
        return activity.getWindow().getDecorView();
    }

    /** The screen asks the store on a thread of its own; waits until it shows the answer. */
    private void shows(View screen, String status) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so that updates posted to it run; if the text never matches, the assertion after
        // the loop reports the last one.
        for (int i = 0; i < 500 && !text(screen, R.id.textview_substat).equals(status); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(status, text(screen, R.id.textview_substat));
    }

    @Test
    public void unpaidShowsFreeWithTheStorePriceAskedOffTheScreensThread() throws Exception {
        final List<Thread> askedOn = new ArrayList<Thread>();
        bind(new InAppBillingStandIn(app) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                askedOn.add(Thread.currentThread());
                return super.getPurchases(apiVersion, packageName, type, continuationToken);
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                askedOn.add(Thread.currentThread());
                return super.getSkuDetails(apiVersion, packageName, type, skusBundle);
            }
        });
        // With a price set, the free-user text names it; without one, as in the purchase test, it
        // ends at premium.
        store.setPrice(MainActivity.SKU_PREMIUM, "1,99 €");
        View screen = openSubscription();
        shows(screen, "Free version");
        // One query for purchases and one for the price, neither on the main looper's thread.
        assertEquals(2, askedOn.size());
        assertFalse(askedOn.contains(Looper.getMainLooper().getThread()));
        assertEquals("Unlimited codes and numbers with premium for 1,99 €", text(screen, R.id.textView_iffreeuser));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_button_buy).getVisibility());
    }

    @Test
    public void boughtShowsPremiumWithoutBuy() throws Exception {
        store.setBought(MainActivity.SKU_PREMIUM);
        View screen = openSubscription();
        shows(screen, "Premium version");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.action_button_buy).getVisibility());
    }

    @Test
    public void buyStartsPurchaseWhoseResultRefreshesTheScreen() throws Exception {
        View screen = openSubscription();
        shows(screen, "Free version");
        assertEquals("Unlimited codes and numbers with premium.", text(screen, R.id.textView_iffreeuser));
        click(R.id.action_button_buy);
        // The buy button is expected to start the store's buy intent for a result under
        // INAPP_BILLING_RESULT.
        assertEquals(MainActivity.INAPP_BILLING_RESULT, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // "{" is not valid JSON, so even RESULT_OK is reported as a failed purchase.
        shadowOf(activity).callOnActivityResult(MainActivity.INAPP_BILLING_RESULT, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{"));
        assertEquals("The purchase failed.", toast());

        // Clears the toasts shown so far, so the next check sees only the one this result causes.
        ShadowToast.reset();
        shadowOf(activity).callOnActivityResult(MainActivity.INAPP_BILLING_RESULT, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("a backed-out purchase", "The purchase failed.", toast());
        assertEquals("Free version", text(screen, R.id.textview_substat));

        // The store must report the item as owned before the success result, since the screen is
        // expected to ask again and then show premium.
        store.setBought(MainActivity.SKU_PREMIUM);
        shadowOf(activity).callOnActivityResult(MainActivity.INAPP_BILLING_RESULT, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium\"}"));
        assertEquals("Thank you, the purchase is done.", toast());
        shows(screen, "Premium version");
    }
}
