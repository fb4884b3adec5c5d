package com.tellevex.busycall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SubscriptionTest extends AppTestBase {

    private View openSubscription() {
        mainTutorialSeen();
        launch();
        openScreen(2);
        return activity.getWindow().getDecorView();
    }

    @Test
    public void unpaidShowsFreeWithTheStorePrice() {
        store.setPrice(MainActivity.SKU_PREMIUM, "1,99 €");
        View screen = openSubscription();
        assertEquals("Free version", text(screen, R.id.textview_substat));
        assertEquals("Unlimited codes and numbers with premium for 1,99 €", text(screen, R.id.textView_iffreeuser));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_button_buy).getVisibility());
    }

    @Test
    public void boughtShowsPremiumWithoutBuy() {
        store.setBought(MainActivity.SKU_PREMIUM);
        View screen = openSubscription();
        assertEquals("Premium version", text(screen, R.id.textview_substat));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.action_button_buy).getVisibility());
    }

    @Test
    public void buyStartsPurchaseWhoseResultRefreshesTheScreen() {
        View screen = openSubscription();
        assertEquals("Unlimited codes and numbers with premium.", text(screen, R.id.textView_iffreeuser));
        click(R.id.action_button_buy);
        assertEquals(MainActivity.INAPP_BILLING_RESULT, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        shadowOf(activity).callOnActivityResult(MainActivity.INAPP_BILLING_RESULT, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{"));
        assertEquals("The purchase failed.", toast());

        ShadowToast.reset();
        shadowOf(activity).callOnActivityResult(MainActivity.INAPP_BILLING_RESULT, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("a backed-out purchase", "The purchase failed.", toast());
        assertEquals("Free version", text(screen, R.id.textview_substat));

        store.setBought(MainActivity.SKU_PREMIUM);
        shadowOf(activity).callOnActivityResult(MainActivity.INAPP_BILLING_RESULT, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium\"}"));
        assertEquals("Thank you, the purchase is done.", toast());
        assertEquals("Premium version", text(screen, R.id.textview_substat));
    }
}
