/*
 * Stand-in for the Play Store's billing service, which can't be had here. It answers unpaid:
 * nothing is owned until a test's own call to setBought, and a price is given only for an item
 * that setPrice lists. A run hands it to MainActivity's bind through Robolectric's
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves billing from its own fields, not the Play Store: setPrice feeds getSkuDetails, setBought
 * feeds getPurchases, and each reply has response code 0 whatever the API version, package or
 * type.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context mContext;
    private final HashMap<String, String> mPrices = new HashMap<String, String>();
    private final ArrayList<String> mOwned = new ArrayList<String>();

    public InAppBillingStandIn(Context context) {
        mContext = context;
    }

    public void setPrice(String sku, String price) {
        mPrices.put(sku, price);
    }

    public void setBought(String sku) {
        mOwned.add(sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mPrices.containsKey(sku)) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("price", mPrices.get(sku)).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent(ACTION_PURCHASE).putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        // Unlike the Play Store, no purchase data or signature lists are added.
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned));
        return response;
    }
}
