/*
 * Shows whether the user owns the premium in-app item, and offers a buy button if not. The host
 * activity must implement Communicator: onAttach stores it, and onActivityCreated looks up the
 * views and fonts. It then checks the purchase state on a background thread and posts the texts
 * and visibility changes back to the UI thread. The buy button passes the purchase to the
 * activity. A result with request code 1 that carries readable purchase data shows a success
 * message and rebuilds the page.
 */
package com.tellevex.busycall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.software.shell.fab.ActionButton;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionFragment extends Fragment {
    /**
     * Set in onAttach, so it is ready before onActivityCreated starts the first purchase check.
     */
    private Communicator mCommunicator;
    private TextView mTextView_Substat;
    private TextView mTextView_DetailMessage;
    private ActionButton mActionButton_Buy;
    private ImageView mImageView_Arrow;

    private Typeface RobotoMedium;
    private Typeface RobotoRegular;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.fragment_subscription, container, false);
    }
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity); try
        {
            // A failed cast is rethrown with a message naming the activity, so attaching to an
            // activity that lacks Communicator fails at once.
            mCommunicator = (Communicator)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement Communicator");
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InitializePage();
    }

    /**
     * Views are looked up through the activity, so they must be part of the activity's view
     * hierarchy when this runs.
     */
    public void InitializeVariables(){
        RobotoMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        RobotoRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        mTextView_Substat=(TextView) getActivity().findViewById(R.id.textview_substat);
        mTextView_DetailMessage=(TextView) getActivity().findViewById(R.id.textView_iffreeuser);
        mActionButton_Buy=(ActionButton) getActivity().findViewById(R.id.action_button_buy);
        mImageView_Arrow=(ImageView) getActivity().findViewById(R.id.imageView_arrow);

        mActionButton_Buy.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mCommunicator.MakeInAppPurchase();
            }
        });

        // Plays each time the page initializes, including after a purchase, even when the premium
        // branch then hides the button.
        mActionButton_Buy.playShowAnimation();
    }

    /**
     * Assigns fonts to the views right away, so it must run after they exist; it is called from
     * onActivityCreated and again after a successful purchase.
     */
    public void InitializePage(){
        InitializeVariables();

        mTextView_Substat.setTypeface(RobotoRegular);
        mTextView_DetailMessage.setTypeface(RobotoRegular);

        // Captured before the thread starts, because getActivity may return null if the fragment
        // detaches while the check runs.
        final Activity activity = getActivity();
        new Thread(){
            @Override
            public void run(){
                // CheckUserBoughtItem and GetSkuPrice run off the UI thread, so they can block
                // without freezing the screen.
                if(mCommunicator.CheckUserBoughtItem()){
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            // Skips the update when the fragment detached during the check, since
                            // getString on a detached fragment throws.
                            if(!isAdded()) return;
                            mTextView_Substat.setText(getString(R.string.fragment_subscription_title_premium));
                            mTextView_DetailMessage.setText(getString(R.string.fragment_subscription_detail_premium));
                            mActionButton_Buy.setVisibility(View.INVISIBLE);
                            mImageView_Arrow.setVisibility(View.INVISIBLE);
                        }
                    });
                }else{
                    final String Price=mCommunicator.GetSkuPrice();
                    activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                if(!isAdded()) return;
                                mImageView_Arrow.setVisibility(View.VISIBLE);
                                // getActivity is non-null here because the isAdded check above
                                // passed.
                                mImageView_Arrow.setColorFilter(getActivity().getResources().getColor(R.color.material_cyan_500));
                                mTextView_Substat.setText(getString(R.string.fragment_subscription_title_free));
                                // A null price shows the text without a price instead of appending
                                // "null".
                                if(Price!=null){
                                    mTextView_DetailMessage.setText(getString(R.string.fragment_subscription_detail_free_sku)+Price);
                                }else{
                                    mTextView_DetailMessage.setText(getString(R.string.fragment_subscription_detail_premium_withoutsku));
                                }
                                mActionButton_Buy.setVisibility(View.VISIBLE);
                            }
                        });
                }
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled; any other result is ignored.
        if (requestCode == 1) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            try {
                // A missing purchase-data extra leaves purchaseData null, and the JSONObject
                // constructor then throws NullPointerException; JSON without productId throws
                // JSONException. Both end in the failure toast.
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                Toast.makeText(getActivity(),getString(R.string.purchase_success), Toast.LENGTH_SHORT).show();
                // Rebuilds the page so it shows the premium state after the purchase.
                InitializePage();
            }
            catch (JSONException | NullPointerException e) {
                Toast.makeText(getActivity(),getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }
}
