/*
 * Stand-in for the showcase (tutorial) library, which no registry serves here: shows its items
 * one after another over the activity, the config's delay before each, and tells the listener
 * as each one shows. With an id, the sequence is shown once only, remembered across starts.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

public class MaterialShowcaseSequence {
    private static final String PREFS_NAME = "material_showcaseview_prefs";

    private final Activity mActivity;
    private final String mSequenceID;
    private final ArrayList<MaterialShowcaseView> mItems = new ArrayList<MaterialShowcaseView>();
    private final Handler mHandler = new Handler();
    private ShowcaseConfig mConfig = new ShowcaseConfig();
    private OnSequenceItemShownListener mOnItemShownListener;
    private int mPosition = 0;

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    public MaterialShowcaseSequence(Activity activity) {
        this(activity, null);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceID) {
        mActivity = activity;
        mSequenceID = sequenceID;
    }

    public void setConfig(ShowcaseConfig config) {
        mConfig = config;
    }

    /**
     * Ignores targetView, so an item shows only its text and dismiss button, while the library
     * highlights the target view.
     */
    public MaterialShowcaseSequence addSequenceItem(View targetView, String content, String dismissText) {
        mItems.add(new MaterialShowcaseView(mActivity, content, dismissText, this));
        return this;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        mOnItemShownListener = listener;
    }

    public void start() {
        if (mSequenceID != null) {
            SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean(mSequenceID, false))
                return;
            prefs.edit().putBoolean(mSequenceID, true).commit();
        }
        showNext();
    }

    void showNext() {
        if (mPosition >= mItems.size())
            return;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MaterialShowcaseView item = mItems.get(mPosition);
                item.show(mActivity);
                if (mOnItemShownListener != null)
                    mOnItemShownListener.onShow(item, mPosition);
                mPosition++;
            }
        }, mConfig.getDelay());
    }
}
