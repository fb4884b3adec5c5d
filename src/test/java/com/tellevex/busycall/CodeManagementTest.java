/*
 * Exercises the codes screen, opened as drawer row 1 after the main tutorial is marked seen. The
 * tests cover its tutorial, the premium gate on adding a code, adding, renaming, tone and reply
 * editing, the active toggle and deletion. Each change is checked both in the stored list read
 * back from preferences and in the listed rows. Without seeded codes the list holds only the
 * default "Emergency" code that the first launch stores.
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
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class CodeManagementTest extends AppTestBase {

    private void openCodes() {
        mainTutorialSeen();
        launch();
        openScreen(1);
    }

    /**
     * Clicking a code row opens an option list: 0 renames, 1 edits the alarm tone and 2 edits the
     * SMS reply. The dialog that the option opens is returned.
     */
    private AlertDialog editFirstCode(int option) {
        shadowOf((ListView) activity.findViewById(R.id.listView_codes)).performItemClick(0);
        idle();
        chooseOption(option);
        return dialog();
    }

    @Test
    public void codeTutorialStepsThroughItsItemsOnce() {
        openCodes();
        int[] texts = {R.string.tutorial_code1, R.string.tutorial_code2, R.string.tutorial_code3, R.string.tutorial_code4,
                R.string.tutorial_code5, R.string.tutorial_code6, R.string.tutorial_code7};
        // There are seven steps. Each shows its text and a button that reads "next" until the last
        // step, index 6, where it reads "got it". Pressing the button advances.
        for (int i = 0; i < texts.length; i++) {
            assertEquals(app.getString(texts[i]), ((TextView) showcase().getChildAt(0)).getText().toString());
            assertEquals(app.getString(i == 6 ? R.string.tutorial_gotit : R.string.tutorial_next),
                    ((TextView) showcase().getChildAt(1)).getText().toString());
            // At step index 1 the first code row gets the blue-grey highlight background.
            if (i == 1)
                assertEquals(app.getColor(R.color.material_blue_grey_100),
                        ((ColorDrawable) row(R.id.listView_codes, 0).getBackground()).getColor());
            showcase().getChildAt(1).performClick();
            idle();
        }
        assertNull(showcase());

        // Leaving and returning shows no tutorial, so finishing it was remembered.
        openScreen(0);
        openScreen(1);
        assertNull(showcase());
    }

    @Test
    public void secondCodeUnpaidOpensPremiumDialogWhosePurchaseResultReachesCodes() {
        openCodes();
        // Nothing is bought and the default code already uses the one free code, so adding opens
        // the premium dialog instead of the name entry.
        click(R.id.action_button_addcode);
        AlertDialog premium = dialog();
        assertEquals("Premium", shadowOf(premium).getTitle().toString());

        pressButton(premium, AlertDialog.BUTTON_POSITIVE);
        // The positive button started the store purchase with MainActivity's request code. The
        // result delivered below reaches the activity, which forwards it to the codes fragment,
        // and the fragment shows the thanks toast. This result carries no RESPONSE_CODE extra.
        assertEquals(MainActivity.INAPP_BILLING_RESULT, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(MainActivity.INAPP_BILLING_RESULT, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium\"}"));
        assertEquals("Thank you, the purchase is done.", toast());
    }

    @Test
    public void boughtAddRefusesEmptyAndUsedNamesAndSavesNewCodeWithDefaultTone() {
        // Marking premium as owned makes the add button open the name entry directly.
        store.setBought(MainActivity.SKU_PREMIUM);
        openCodes();
        click(R.id.action_button_addcode);
        AlertDialog entry = dialog();
        // One dialog serves all three tries, so a refused name leaves it open for another entry:
        // first empty, then the taken default name, then a new one.
        pressButton(entry, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter a code word.", toast());

        type(entry, R.id.editText_codename, "Emergency");
        pressButton(entry, AlertDialog.BUTTON_POSITIVE);
        assertEquals("This code already exists.", toast());

        type(entry, R.id.editText_codename, "Fire");
        pressButton(entry, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Saved.", toast());
        // A new code gets the system default alarm tone and is listed after the default code, at
        // row 1.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(),
                stored().FindCodeToNumber("Fire").getRingtoneUrl());
        assertEquals("Fire", text(row(R.id.listView_codes, 1), R.id.textView_code));
    }

    @Test
    public void renameIsSavedAndListed() {
        openCodes();
        AlertDialog entry = editFirstCode(0);
        assertEquals("Emergency", text(entry.getWindow().getDecorView(), R.id.editText_codename));
        type(entry, R.id.editText_codename, "Alarm");
        pressButton(entry, AlertDialog.BUTTON_POSITIVE);

        assertEquals("Alarm", stored().getCodeToNumberModel(0).getEmergencyCode());
        assertEquals("Alarm", text(row(R.id.listView_codes, 0), R.id.textView_code));
    }

    @Test
    public void alarmToneShowsCurrentNameAndSavesPickedTone() {
        // Answers the query on the tone URI with a display name, so the dialog can show the tone's
        // title; the message drops the ".ogg" extension.
        HostProvider.register("media").rows("content://media/internal/audio/media/106",
                new String[]{OpenableColumns.DISPLAY_NAME}, new Object[]{"Bells.ogg"});
        openCodes();
        AlertDialog tone = editFirstCode(1);
        assertEquals("Current alarm tone: Bells", shadowOf(tone).getMessage().toString());

        // Confirming launches the system ringtone picker. The result is fed straight back with
        // another media URI, which becomes the code's tone.
        pressButton(tone, AlertDialog.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/9")));
        assertEquals("content://media/internal/audio/media/9", stored().getCodeToNumberModel(0).getRingtoneUrl());
    }

    @Test
    public void smsResponseIsSavedWithTheCode() {
        openCodes();
        AlertDialog response = editFirstCode(2);
        // The reply dialog reuses the code name field's id and starts with the current reply.
        assertEquals("I saw your message.", text(response.getWindow().getDecorView(), R.id.editText_codename));
        type(response, R.id.editText_codename, "Coming");
        pressButton(response, AlertDialog.BUTTON_POSITIVE);

        assertEquals("Coming", stored().getCodeToNumberModel(0).getResponseMessage());
    }

    @Test
    public void bellDisablesAndEnablesCode() {
        openCodes();
        // Each tap on the bell saves the flipped state and swaps the icon between off and on.
        row(R.id.listView_codes, 0).findViewById(R.id.imageView_isactive).performClick();
        idle();
        assertEquals("Code disabled.", toast());
        assertFalse(stored().getCodeToNumberModel(0).isCodeActive());
        assertEquals(R.drawable.ic_notifications_off_grey600_36dp,
                resourceOf(((ImageView) row(R.id.listView_codes, 0).findViewById(R.id.imageView_isactive)).getDrawable()));

        row(R.id.listView_codes, 0).findViewById(R.id.imageView_isactive).performClick();
        idle();
        assertTrue(stored().getCodeToNumberModel(0).isCodeActive());
        assertEquals(R.drawable.ic_notifications_on_grey600_36dp,
                resourceOf(((ImageView) row(R.id.listView_codes, 0).findViewById(R.id.imageView_isactive)).getDrawable()));
    }

    @Test
    public void deleteRemovesCodeButKeepsTheLast() {
        // Two codes let the first delete succeed; the second delete then targets the only code
        // left.
        storeCodes(code("Help"), code("Fire"));
        openCodes();
        row(R.id.listView_codes, 1).findViewById(R.id.imageView_delete).performClick();
        pressButton(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, stored().getCodeToNumberModelCount());

        row(R.id.listView_codes, 0).findViewById(R.id.imageView_delete).performClick();
        pressButton(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The remaining code is the first seeded one, since row 1 was the one removed.
        assertEquals("At least one code must stay.", toast());
        assertEquals("Help", stored().getCodeToNumberModel(0).getEmergencyCode());
    }
}
