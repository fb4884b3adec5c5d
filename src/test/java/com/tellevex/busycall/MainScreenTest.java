/*
 * Exercises the main screen: the current code word, arrows that move between codes, and the list
 * of numbers for that code, together with the drawer and the first-run tutorial. Tests seed codes
 * and contacts, drive the add, pick and delete flows, and check results both in the stored list
 * and in the listed rows. Native graphics mode makes drawing real, so pixel reads and the saved
 * screen picture hold actual colours.
 */
package com.tellevex.busycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTestBase {
    private static final String ANN = "Ann", ANN_NUMBER = "+4915112345";

    @Test
    public void startShowsDrawerAndMainScreen() throws Exception {
        launch();

        // A first launch with empty preferences stores one default code. The string holds its
        // word, active flag, tone URI and SMS reply, separated by '#'.
        assertEquals("--Emergency#true#content://media/internal/audio/media/106#I saw your message.",
                app.getSharedPreferences("SHARED_CODE", 0).getString("SHARED_CODE", null));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
        assertEquals("Emergency", text(activity.getWindow().getDecorView(), R.id.textView_currentcode));
        // Three drawer rows, one per screen.
        assertEquals(3, ((ListView) activity.findViewById(R.id.left_drawer)).getCount());

        // The screen is drawn into a bitmap and written as a PNG for viewing; nothing is asserted
        // on the picture.
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void drawerRowsShowTitleAndIconAndOpenTheirScreens() {
        mainTutorialSeen();
        launch();
        String[] titles = {"Trusted numbers", "Codes", "Subscription"};
        int[] icons = {R.drawable.ic_view_list_grey600_36dp, R.drawable.ic_account_box_grey600_36dp, R.drawable.ic_action_import_export};
        Class<?>[] screens = {MainFragment.class, CodeManagementFragment.class, SubscriptionFragment.class};
        // Walks the rows from last to first. Each row's title and icon are checked before the tap
        // that swaps the content fragment, and the fragment class is checked after it.
        for (int i = 2; i >= 0; i--) {
            View drawerRow = row(R.id.left_drawer, i);
            assertEquals(titles[i], text(drawerRow, R.id.textView_navdrawer_name));
            assertEquals(icons[i], resourceOf(((ImageView) drawerRow.findViewById(R.id.imageView_navdrawericon)).getDrawable()));
            openScreen(i);
            assertEquals(screens[i], activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
    }

    @Test
    public void arrowsBrowseCodesAndShowWhereMoreAre() {
        storeCodes(code("Help", new Contact(ANN, ANN_NUMBER, null)), code("Fire", new Contact("Bob", "+4915154321", null)), code("Late"));
        mainTutorialSeen();
        launch();
        View screen = activity.getWindow().getDecorView();
        // On the first of three codes the previous arrow is grey and the next arrow black; grey
        // marks the side with no more codes.
        assertArrows(R.drawable.ic_chevron_left_grey600_36dp, R.drawable.ic_chevron_right_black_36dp);

        click(R.id.textViewnextcode);
        assertEquals("Fire", text(screen, R.id.textView_currentcode));
        // The numbers list follows the current code, so the second code lists its one contact.
        assertEquals("Bob", text(row(R.id.listView_phonenumbers, 0), R.id.textView_code));
        assertArrows(R.drawable.ic_chevron_left_black_36dp, R.drawable.ic_chevron_right_black_36dp);

        // From the second code, the first tap reaches the last code and the second is ignored
        // because no later code exists. The next arrow turns grey, and the list is empty because
        // the last seeded code has no contacts.
        click(R.id.textViewnextcode);
        click(R.id.textViewnextcode);
        assertEquals("Late", text(screen, R.id.textView_currentcode));
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView_phonenumbers)).getCount());
        assertArrows(R.drawable.ic_chevron_left_black_36dp, R.drawable.ic_chevron_right_grey600_36dp);

        // Three taps back from index 2: two reach index 0 and the third does nothing.
        click(R.id.textView_previouscode);
        click(R.id.textView_previouscode);
        click(R.id.textView_previouscode);
        assertEquals("Help", text(screen, R.id.textView_currentcode));
    }

    private void assertArrows(int previous, int next) {
        assertEquals(previous, resourceOf(((ImageView) activity.findViewById(R.id.textView_previouscode)).getDrawable()));
        assertEquals(next, resourceOf(((ImageView) activity.findViewById(R.id.textViewnextcode)).getDrawable()));
    }

    private AlertDialog openNumberDialog() {
        click(R.id.action_button_addphone);
        // In the add dialog, option 0 picks from contacts and option 1 opens entry by hand.
        chooseOption(1);
        return dialog();
    }

    @Test
    public void numberEnteredByHandIsSavedAndListedWithItsLetter() {
        mainTutorialSeen();
        launch();
        AlertDialog entry = openNumberDialog();
        type(entry, R.id.editText_name, ANN);
        type(entry, R.id.edittext_newphonenumber, ANN_NUMBER);
        pressButton(entry, AlertDialog.BUTTON_POSITIVE);

        assertEquals("Number added.", toast());
        assertFalse(entry.isShowing());
        assertEquals(ANN, stored().FindCodeToNumber("Emergency").FindContact(ANN_NUMBER).getName());
        View listed = row(R.id.listView_phonenumbers, 0);
        assertEquals(ANN_NUMBER, text(listed, R.id.textView_usage));
        // A row without a photo shows the name's first letter.
        assertEquals("A", text(listed, R.id.textView_firstletter));
    }

    @Test
    public void numberEntryRefusesEmptyFieldsMissingPlusAndANumberAlreadyThere() {
        storeCodes(code("Emergency", new Contact(ANN, ANN_NUMBER, null)));
        mainTutorialSeen();
        launch();
        AlertDialog entry = openNumberDialog();
        // Refusals come in this order: a missing name, a number without a leading plus and country
        // code, then a number the code already has. The dialog stays open throughout and no second
        // number is stored.
        type(entry, R.id.edittext_newphonenumber, "+4917000000");
        pressButton(entry, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter a name and a number.", toast());

        type(entry, R.id.editText_name, "Eve");
        type(entry, R.id.edittext_newphonenumber, "017000000");
        pressButton(entry, AlertDialog.BUTTON_POSITIVE);
        assertEquals("The number must start with + and the country code.", toast());

        type(entry, R.id.edittext_newphonenumber, ANN_NUMBER);
        pressButton(entry, AlertDialog.BUTTON_POSITIVE);
        assertEquals("This number is already in the code.", toast());
        assertTrue(entry.isShowing());
        assertEquals(1, stored().getCodeToNumberModel(0).getPhoneNumbers().size());
    }

    @Test
    public void fourthNumberOpensPremiumDialogWhosePurchaseResultReachesMainScreen() {
        // Three numbers fill the free limit, so the add button opens the premium dialog.
        storeCodes(code("Emergency", new Contact(ANN, ANN_NUMBER, null), new Contact("Bob", "+4915154321", null),
                new Contact("Cy", "+4915100000", null)));
        mainTutorialSeen();
        launch();
        click(R.id.action_button_addphone);
        AlertDialog premium = dialog();
        assertEquals("The free version allows one code and three numbers. Buy premium for more.",
                shadowOf(premium).getMessage().toString());

        pressButton(premium, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.INAPP_BILLING_RESULT, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // This result carries RESPONSE_CODE 0 with the purchase data. MainActivity hands it to the
        // main fragment, which shows the thanks toast.
        shadowOf(activity).callOnActivityResult(MainActivity.INAPP_BILLING_RESULT, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium\"}"));
        assertEquals("Thank you, the purchase is done.", toast());
    }

    private void pickContact(String contactId) {
        click(R.id.action_button_addphone);
        chooseOption(0);
        // Option 0 launches a pick intent. The answer is a contact URI ending in the given id,
        // which the app resolves through the provider that contact() registers.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + contactId)));
        idle();
    }

    /**
     * Registers a provider for the contacts authority with three tables: the contact's id and
     * name, all given numbers under the phone content URI, and the photo under the contact's photo
     * path. Because HostProvider ignores selection, every number here comes back whichever contact
     * is queried.
     */
    private static HostProvider contact(String id, String name, byte[] photo, String... numbers) {
        Object[][] phones = new Object[numbers.length][];
        for (int i = 0; i < numbers.length; i++)
            phones[i] = new Object[]{numbers[i]};
        return HostProvider.register("com.android.contacts")
                .rows("content://com.android.contacts/contacts/" + id,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, new Object[]{id, name})
                .rows(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString(),
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, phones)
                .rows("content://com.android.contacts/contacts/" + id + "/photo",
                        new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, new Object[]{photo});
    }

    @Test
    public void contactWithTwoNumbersOffersAChoiceAndFillsTheDialog() {
        contact("7", "Carol", null, "+49 151-111", "+49 152 222");
        mainTutorialSeen();
        launch();
        pickContact("7");
        // With two numbers a choice list appears. Index 1 takes the second number, which reaches
        // the entry dialog with spaces and hyphens removed, next to the contact's name.
        chooseOption(1);

        AlertDialog entry = dialog();
        assertEquals("+49152222", text(entry.getWindow().getDecorView(), R.id.edittext_newphonenumber));
        assertEquals("Carol", text(entry.getWindow().getDecorView(), R.id.editText_name));
        pressButton(entry, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Carol", stored().getCodeToNumberModel(0).FindContact("+49152222").getName());

        click(R.id.action_button_addphone);
        chooseOption(0);
        // A cancelled pick with no data only shows a toast.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("No contact picked.", toast());
    }

    @Test
    public void contactPhotoIsSavedAndShownRounded() {
        // A 64 by 64 solid blue PNG serves as the contact photo.
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        contact("8", "Dave", png.toByteArray(), "+49 160-333");
        mainTutorialSeen();
        launch();
        pickContact("8");
        // With one number no choice list appears; the entry dialog opens directly.
        pressButton(dialog(), AlertDialog.BUTTON_POSITIVE);

        String path = stored().getCodeToNumberModel(0).FindContact("+49160333").getImageResourcePath();
        // The photo is copied into the app data directory under ContactImages and named after the
        // contact id.
        assertEquals(new File(app.getApplicationInfo().dataDir, "ContactImages/8.png").getAbsolutePath(), path);
        assertTrue(new File(path).exists());
        Bitmap shown = ((BitmapDrawable) ((ImageView) row(R.id.listView_phonenumbers, 0)
                .findViewById(R.id.imageView_isactive)).getDrawable()).getBitmap();
        // The shown picture has rounded corners. The centre pixel (32, 32) keeps the blue, while
        // the corner pixel (0, 0) falls outside the rounded rectangle and is transparent. With a
        // photo, the first-letter field is left blank.
        assertEquals(Color.BLUE, shown.getPixel(32, 32));
        assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));
        assertEquals("", text(row(R.id.listView_phonenumbers, 0), R.id.textView_firstletter));
    }

    @Test
    public void deleteIconRemovesNumberAfterConfirming() {
        storeCodes(code("Emergency", new Contact(ANN, ANN_NUMBER, null), new Contact("Bob", "+4915154321", null)));
        mainTutorialSeen();
        launch();
        // Confirming deletes the first number, and the second stays listed.
        row(R.id.listView_phonenumbers, 0).findViewById(R.id.imageView_delete).performClick();
        pressButton(dialog(), AlertDialog.BUTTON_POSITIVE);

        assertNull(stored().getCodeToNumberModel(0).FindContact(ANN_NUMBER));
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView_phonenumbers)).getCount());
    }

    @Test
    public void mainTutorialStepsThroughItsItemsOnce() {
        launch();
        String[][] steps = {{"Welcome! Trusted numbers can ring your phone with a code word, even when it is silent.", "Let's Start!"},
                {"This is the current code word.", "Next"}, {"Use the arrows to move between your codes.", "Next"},
                {"These numbers may use the code.", "Next"}, {"Tap here to delete a number.", "Next"},
                {"Tap here to add a number.", "Got It!"}};
        // Six steps, each checked for its text and button caption; step index 1 highlights the
        // current code word.
        for (int i = 0; i < steps.length; i++) {
            assertEquals(steps[i][0], ((android.widget.TextView) showcase().getChildAt(0)).getText().toString());
            assertEquals(steps[i][1], ((android.widget.TextView) showcase().getChildAt(1)).getText().toString());
            if (i == 1)
                assertEquals(app.getColor(R.color.material_blue_grey_100),
                        ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.textView_currentcode).getBackground()).getColor());
            showcase().getChildAt(1).performClick();
            idle();
        }
        assertNull(showcase());
        assertEquals("the example number is gone", 0, ((ListView) activity.findViewById(R.id.listView_phonenumbers)).getCount());

        // A relaunch shows no tutorial, so completion was saved.
        launch();
        assertNull(showcase());
    }

    @Test
    public void leavingBeforeTheTutorialsStartKeepsThemForLater() {
        // Built without idle, so queued work has not run when the two drawer taps move away from
        // the main screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        shadowOf(drawer).performItemClick(1);
        shadowOf(drawer).performItemClick(2);
        idle();
        assertNull(showcase());

        // Returning to the main screen starts its tutorial at the welcome step, since it was never
        // shown.
        openScreen(0);
        assertEquals(app.getString(R.string.tutorial_welcome1), ((android.widget.TextView) showcase().getChildAt(0)).getText().toString());
    }
}
