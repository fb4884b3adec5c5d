/*
 * Hosts the app's screens in a navigation drawer and gives them store billing through the
 * Communicator methods. onCreate binds the in-app billing service (version 3 of its interface) and
 * fills the drawer, and each drawer tap swaps the fragment in content_frame. mService is null
 * until the connection callback fires and again after a disconnect. Each billing method therefore
 * checks it first and falls back to false, null or a failure toast. A purchase starts the store's
 * intent sender for result, and onActivityResult passes that result on to the fragment in
 * content_frame.
 */
package com.tellevex.busycall;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements Communicator {
    /**
     * Request code for the purchase flow; onActivityResult forwards only results that carry it.
     */
    public static final int INAPP_BILLING_RESULT = 1;
    public static final String SKU_PREMIUM = "premium";
    private static final String PAYLOAD_INFO = "NECESSARY_CODE";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private IInAppBillingService mService;

    /**
     * The callbacks run after bindService connects. Until onServiceConnected has run, the billing
     * methods act as if the store were unavailable.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The explicit package limits the bind to the store app's billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new NavigationDrawerAdapter(this, R.layout.navdrawer_listview_itemtemplate,
                ListViewItem.StringResourceToArray(this, R.array.nav_drawer_titles, R.array.nav_drawer_issubtitle)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShowFragment(position);
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        });

        // On recreation the fragment manager restores the shown fragment itself, so a fresh one is
        // added only on first start.
        if (savedInstanceState == null)
            ShowFragment(0);
    }

    /**
     * Shows the screen of a drawer row: main screen, code management or subscription.
     */
    private void ShowFragment(int position) {
        Fragment fragment;
        // Rows 1 and 2 map to codes and subscription. Row 0 and any other position fall back to
        // the main screen.
        switch (position) {
            case 1:
                fragment = new CodeManagementFragment();
                break;
            case 2:
                fragment = new SubscriptionFragment();
                break;
            default:
                fragment = new MainFragment();
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        mDrawerList.setItemChecked(position, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate, so the connection does not outlive the activity.
        unbindService(mServiceConn);
    }

    @Override
    public Boolean CheckUserBoughtItem() {
        if (mService == null)
            return false;
        try {
            // Uses API version 3, type "inapp" and a null continuation token, so reading starts
            // from the first batch of owned items. The item counts as bought only when the
            // response code is 0 and the list contains the premium SKU.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            return ownedItems.getInt("RESPONSE_CODE") == 0 && ownedSkus != null && ownedSkus.contains(SKU_PREMIUM);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String GetSkuPrice() {
        if (mService == null)
            return null;
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(SKU_PREMIUM);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            // Details come back as one JSON string per SKU. The price of the entry whose productId
            // is "premium" is returned as the store formats it. An error, a missing list or an
            // absent SKU yields null.
            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (skuDetails.getInt("RESPONSE_CODE") == 0 && responseList != null) {
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    if (object.getString("productId").equals(SKU_PREMIUM))
                        return object.getString("price");
                }
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void MakeInAppPurchase() {
        try {
            if (mService != null) {
                // Success needs response code 0 and a BUY_INTENT. The store then runs its purchase
                // screen, and the outcome returns through onActivityResult with
                // INAPP_BILLING_RESULT.
                Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), SKU_PREMIUM, "inapp", PAYLOAD_INFO);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (buyIntentBundle.getInt("RESPONSE_CODE") == 0 && pendingIntent != null) {
                    startIntentSenderForResult(pendingIntent.getIntentSender(), INAPP_BILLING_RESULT, new Intent(), 0, 0, 0);
                    return;
                }
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        // Reached when there is no connection, when the response fails, or on a remote or send
        // error.
        Toast.makeText(this, getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands the store's result on to the shown screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INAPP_BILLING_RESULT) {
            // Results of intent senders started here arrive at the activity, not the fragment. The
            // shown fragment is therefore handed the unchanged request code, result and data.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
