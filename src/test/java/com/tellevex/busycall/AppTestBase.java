/*
 * Shared Robolectric set-up for the screen tests. Before each test, bindStandInStore registers an
 * InAppBillingStandIn as the binder returned for MainActivity's billing bind, so the billing calls
 * reach it. Tests seed or read the code list kept in the "SHARED_CODE" preferences, launch the
 * activity, then drive it through drawer rows, clicks and dialogs. Most driving helpers end with
 * idle, so queued work has run before the next assertion.
 */
package com.tellevex.busycall;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity as the launcher does, with the stand-in store handed to its billing bind. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected InAppBillingStandIn store;
    protected MainActivity activity;

    @Before
    public void bindStandInStore() {
        app = RuntimeEnvironment.getApplication();
        bind(new InAppBillingStandIn(app));
    }

    /**
     * The intent must match the one MainActivity builds, both action and package, or the shadow
     * does not hand back this binder. A test can call it again with another instance before
     * launch.
     */
    protected void bind(InAppBillingStandIn standIn) {
        store = standIn;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /**
     * Replaces the whole stored list with the given codes in order, in the serialized form the app
     * reads. commit writes it before launch reads it.
     */
    protected void storeCodes(CodeToNumberModel... codes) {
        app.getSharedPreferences("SHARED_CODE", Context.MODE_PRIVATE).edit().putString("SHARED_CODE",
                new EmergencyListModel(new ArrayList<CodeToNumberModel>(Arrays.asList(codes))).toString()).commit();
    }

    protected static CodeToNumberModel code(String name, Contact... contacts) {
        // Each code built here is active and has the same tone URI and SMS reply as the default
        // code the first launch stores.
        return new CodeToNumberModel(name, new ArrayList<Contact>(Arrays.asList(contacts)), true,
                "content://media/internal/audio/media/106", "I saw your message.");
    }

    protected EmergencyListModel stored() {
        return EmergencyListModel.InitializeFromParsed(
                app.getSharedPreferences("SHARED_CODE", Context.MODE_PRIVATE).getString("SHARED_CODE", ""));
    }

    protected void mainTutorialSeen() {
        // Tests call this before launch when the main screen should come up without its tutorial.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PHONE_MANAGEMENT", true).commit();
    }

    protected void launch() {
        // setup drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    protected void idle() {
        // Advances the paused main looper by two seconds, running everything posted or scheduled
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    protected void openScreen(int drawerRow) {
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(drawerRow);
        idle();
    }

    protected View row(int listId, int position) {
        // getChildAt counts laid-out child views, not adapter positions, so it reaches only rows
        // currently on screen.
        return ((ListView) activity.findViewById(listId)).getChildAt(position);
    }

    protected void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    protected AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void chooseOption(int index) {
        // Clicks the item at that index in the latest dialog's list, e.g. 0 or 1 for the two ways
        // of adding a number.
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    protected void pressButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    protected void type(AlertDialog dialog, int editTextId, String text) {
        ((EditText) dialog.findViewById(editTextId)).setText(text);
    }

    protected static String text(View parent, int textViewId) {
        return ((TextView) parent.findViewById(textViewId)).getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The item the tutorial shows over the activity, or null. */
    protected ViewGroup showcase() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // When present, the showcase is the last child added to the decor view; any other top
        // child yields null.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof uk.co.deanwild.materialshowcaseview.MaterialShowcaseView ? (ViewGroup) top : null;
    }
}
