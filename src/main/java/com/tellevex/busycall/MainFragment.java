/*
 * Shows one emergency code at a time with its list of phone contacts, lets the user page between
 * codes, add contacts from the contacts picker or by typing, and delete them. The whole
 * EmergencyListModel is stored as one string in private SharedPreferences and written back after
 * each add or delete. onAttach requires the host activity to be a Communicator. onActivityCreated
 * then loads the model and binds the views in that order, and on first run plays a showcase
 * tutorial. Picking a contact runs PickNumberFromContact, then onActivityResult, then the retrieve
 * helpers, then PickNumberFromUser, which adds the contact and saves. mCurrentActiveNumber,
 * mActiveCodeToNumberModel and the adapter together describe the code on screen.
 */
package com.tellevex.busycall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.software.shell.fab.ActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class MainFragment extends Fragment
{

    /**
     * Loaded from assets in InitializeVariables and applied to the code label and to each list
     * row. They must be set before FindAndInitializeViews runs.
     */
    private Typeface mTypeFace_FontAwesome, RobotoMedium, RobotoRegular;

    private TextView mTextView_CurrentCode;

    private ListView mListView_PhoneNumbers;

    private ImageView mImageView_NextCode, mImageView_PreviousCode;
    public static final int CONTACT_PICKER_RESULT = 1001;

    private Communicator mCommunicator;


    private ImageView mButton_AddPhone;

    private Adapter_ListViewPhones_Edit mAdapter_EditPhones;

    /**
     * PARAMETER_CODE is used both as the SharedPreferences file name and as the key of the
     * serialized model inside it.
     */
    private String PARAMETER_CODE = "SHARED_CODE", PAYLOAD_INFO = "NECESSARY_CODE";

    /**
     * Parsed from the stored string. It stays null if parsing fails, and then navigation and
     * adding are blocked.
     */
    private EmergencyListModel mEmergencyListModel;

    /**
     * The code model at index mCurrentActiveNumber. Its phone list is the list the current adapter
     * wraps.
     */
    private CodeToNumberModel mActiveCodeToNumberModel;

    /**
     * Zero-based index of the code on screen. It stays between 0 and getCodeToNumberModelCount() -
     * 1 through the navigation checks.
     */
    private int mCurrentActiveNumber = 0;

    /**
     * While true, the next and previous buttons do nothing.
     */
    private boolean isEditingEnabled = false;

    /**
     * Placeholder contact used only during the first-run tutorial so the list has a row to point
     * at. It is removed again when the last tutorial step shows.
     */
    private Contact tutorialContact;

    private int counter = 0;

    /**
     * Colour palette from R.array.colors. One entry is picked at random for a row's circle when
     * the contact has no usable photo.
     */
    private int[] Alphabet_Color;

    /**
     * Set by retrieveContactNumber when a contact has several numbers. It tells onActivityResult
     * not to open the entry dialog itself, because the number-choice dialog will open it.
     */
    private Boolean isMultipleUserDetected = false ;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Must run before FindAndInitializeViews, which reads the fonts and
        // mActiveCodeToNumberModel that this call sets.
        InitializeVariables();

        FindAndInitializeViews();

        // A default preferences flag records whether the tutorial has already been shown. It is
        // separate from the file that holds the model.
        boolean isTutorialShowed = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PHONE_MANAGEMENT", false);

        if (!isTutorialShowed)
        {

            tutorialContact = new Contact("BusyCall", "+0123456789", null);

            // The placeholder is added only when the active code has no numbers, so the tutorial
            // can target the first list row. It goes into the in-memory model only and is not
            // written to SharedPreferences here.
            if (mActiveCodeToNumberModel.getPhoneNumbers().size() == 0)
            {
                mActiveCodeToNumberModel.AddPhoneToCode(tutorialContact);
                mAdapter_EditPhones.notifyDataSetChanged();
            }

            // The one-second delay lets the list lay out its rows first. InitializeTutorial reads
            // the first row through getChildAt(0).
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The fragment may have been detached during the delay. In that case
                    // getActivity() would be unusable, so the tutorial is skipped and the flag is
                    // left unset.
                    if (!isAdded()) return;
                    InitializeTutorial();
                    // The flag is written only after the sequence has started, so an early detach
                    // leaves the tutorial to show again next time.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("PHONE_MANAGEMENT", true).commit();
                }
            }, 1000);


        }

    }

    private void InitializeTutorial()
    {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(250); // delay between each showcase view

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity());

        sequence.setConfig(config);

        sequence.addSequenceItem(getActivity().findViewById(R.id.textView3),
                getString(R.string.tutorial_welcome1), "Let's Start!");

        sequence.addSequenceItem(mTextView_CurrentCode,
                getString(R.string.tutorial_welcome2), getString(R.string.tutorial_next));

        sequence.addSequenceItem(getActivity().findViewById(R.id.relativelayout_focusnavigation),
                getString(R.string.tutorial_welcome3), getString(R.string.tutorial_next));

        sequence.addSequenceItem(mListView_PhoneNumbers,
                getString(R.string.tutorial_welcome4), getString(R.string.tutorial_next));

        // Targets child index 4 of the first visible row layout. This needs at least one row on
        // screen, which the placeholder contact and the delay provide.
        sequence.addSequenceItem(((RelativeLayout) mListView_PhoneNumbers.getChildAt(0)).getChildAt(4),
                getString(R.string.tutorial_welcome5), getString(R.string.tutorial_next));

        sequence.addSequenceItem(getActivity().findViewById(R.id.action_button_addphone),
                getString(R.string.tutorial_welcome6), "Got It!");


        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener()
        {
            // Counts shown items from 1. Case n is therefore the nth item: 2 is the code label, 3
            // the navigation bar, 4 the list, 5 the row's child view, 6 the add button.
            int count = 0;

            @Override
            public void onShow(MaterialShowcaseView materialShowcaseView, int i)
            {
                count++;

                // Each step highlights the view being explained and clears the highlight set by
                // the step before. For example, step 3 clears the code label and tints the
                // navigation layout.
                switch (count)
                {
                    case 2:
                        mTextView_CurrentCode.setBackgroundColor(
                                getActivity().getResources().getColor(R.color.material_blue_grey_100));
                        break;
                    case 3:
                        mTextView_CurrentCode.setBackgroundColor(Color.TRANSPARENT);

                        getActivity().findViewById(R.id.relativelayout_focusnavigation).setBackgroundColor(
                                getActivity().getResources().getColor(R.color.material_blue_grey_100));
                        break;
                    case 4:
                        getActivity().findViewById(R.id.relativelayout_focusnavigation).setBackgroundColor(Color.TRANSPARENT);

                        mListView_PhoneNumbers.setBackgroundColor(getActivity().getResources().getColor(R.color.material_blue_grey_100));

                        break;

                    case 5:
                        mListView_PhoneNumbers.setBackgroundColor(Color.TRANSPARENT);
                        break;

                    // When the last step shows, the placeholder is deleted by its phone number and
                    // a fresh adapter is bound, so the list no longer shows it.
                    case 6:
                        if (tutorialContact != null)
                        {
                            mActiveCodeToNumberModel.DeletePhoneToCode(tutorialContact.getPhoneNumber());

                            mAdapter_EditPhones = new Adapter_ListViewPhones_Edit(getActivity(),
                                    R.layout.listview_phonenumbers_edit,
                                    mActiveCodeToNumberModel.getPhoneNumbers());

                            mListView_PhoneNumbers.setAdapter(mAdapter_EditPhones);

                            mAdapter_EditPhones.notifyDataSetChanged();
                        }
                        break;
                }
            }
        });
        sequence.start();
    }

    /**
     * Must be call on first time.
     * Initialize variables from arrays that located in strings.
     */
    private void InitializeVariables()
    {
        // Reads the serialized model. A null value means no model has been saved yet.
        SharedPreferences prefs = getActivity().getSharedPreferences(PARAMETER_CODE, Context.MODE_PRIVATE);

        String ParsableValue = prefs.getString(PARAMETER_CODE, null);

        if (ParsableValue != null)
        {
            mEmergencyListModel = EmergencyListModel.InitializeFromParsed(ParsableValue);

            if (mEmergencyListModel != null)
                mActiveCodeToNumberModel = mEmergencyListModel.getCodeToNumberModel(mCurrentActiveNumber);
        } else
        {

            // On first run a default one-code model string is written with commit, then the same
            // literal is parsed. Memory and storage start out matching.
            SharedPreferences sharedPref = getActivity().getSharedPreferences(PARAMETER_CODE, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(PARAMETER_CODE,
                    "--Emergency#true#content:" +
                            "//media/internal/audio/media/106#I saw your message.");

            editor.commit();

            mEmergencyListModel = EmergencyListModel.InitializeFromParsed("--Emergency#true#content:" +
                    "//media/internal/audio/media/106#I saw your message.");

            if (mEmergencyListModel != null)
                mActiveCodeToNumberModel = mEmergencyListModel.getCodeToNumberModel(mCurrentActiveNumber);
        }

        // Fonts are loaded here rather than in FindAndInitializeViews because the adapter rows
        // also use them.
        RobotoMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        RobotoRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");

        Alphabet_Color = getResources().getIntArray(R.array.colors);

    }

    /**
     * Must be call on first time.
     * Initialize views on fragment_main.xml
     */
    private void FindAndInitializeViews()
    {

        // Views are looked up through the activity. This works because onCreateView has already
        // attached the fragment layout by the time onActivityCreated runs.
        mListView_PhoneNumbers = (ListView) getActivity().findViewById(R.id.listView_phonenumbers);

        mTextView_CurrentCode = (TextView) getActivity().findViewById(R.id.textView_currentcode);

        mImageView_NextCode = (ImageView) getActivity().findViewById(R.id.textViewnextcode);
        mImageView_PreviousCode = (ImageView) getActivity().findViewById(R.id.textView_previouscode);

        mTextView_CurrentCode.setTypeface(RobotoRegular);

        // Without a parsed model, a placeholder text and an empty plain adapter are shown. Adding
        // then only shows a toast.
        if (mActiveCodeToNumberModel != null)
        {

            mAdapter_EditPhones = new Adapter_ListViewPhones_Edit(
                    getActivity(),
                    R.layout.listview_phonenumbers_edit,
                    mActiveCodeToNumberModel.getPhoneNumbers());

            mListView_PhoneNumbers.setAdapter(mAdapter_EditPhones);

            mTextView_CurrentCode.setText(mActiveCodeToNumberModel.getEmergencyCode());
        } else
        {
            mTextView_CurrentCode.setText(getString(R.string.mainfragment_nocodedefined));
            mListView_PhoneNumbers.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1));
        }

        ReColorNavigationTextViews();

        ((ActionButton) getActivity().findViewById(R.id.action_button_addphone)).playShowAnimation();

        ((ActionButton) getActivity().findViewById(R.id.action_button_addphone)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (mActiveCodeToNumberModel != null)
                {

                    // A code can hold at most three numbers. At three or more, the premium dialog
                    // replaces the add options.
                    if (mActiveCodeToNumberModel.getPhoneNumbers().size() < 3)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(getString(R.string.mainfragment_dialog_addphone_title))
                                .setCancelable(true)
                                .setItems(R.array.addphonenumberoptions, new DialogInterface.OnClickListener()
                                {


                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Item indices follow R.array.addphonenumberoptions: 0
                                        // opens the contacts picker and 1 opens the empty entry
                                        // dialog. Any other index just closes the dialog.
                                        switch (which)
                                        {
                                            case 0:
                                                PickNumberFromContact();
                                                break;
                                            case 1:
                                                PickNumberFromUser(null , null , null);
                                                break;

                                            default:
                                                dialog.dismiss();
                                                break;
                                        }
                                    }
                                }).create().show();
                    } else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(getString(R.string.default_dialog_premium_title))
                                .setMessage(getString(R.string.default_dialog_premium_message))
                                .setPositiveButton(getString(R.string.default_dialog_premium_positivebutton), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The purchase is handled by the host activity through the
                                        // Communicator interface.
                                        mCommunicator.MakeInAppPurchase();
                                    }
                                })
                                .setNegativeButton(getString(R.string.default_dialog_premium_negativebutton), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                    }
                } else
                    Toast.makeText(getActivity(), getString(R.string.mainfragment_toast_nocodefound), Toast.LENGTH_SHORT).show();
            }
        });

        ((ActionButton) getActivity().findViewById(R.id.action_button_addphone)).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Returning true marks the long press as consumed, so it does not also count as a
                // click.
                Toast.makeText(getActivity(), getString(R.string.mainfragment_button_addphone_info), Toast.LENGTH_SHORT).show();
                return true;
            }
        });


        mImageView_NextCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isEditingEnabled && mEmergencyListModel != null)
                {
                    int count = mEmergencyListModel.getCodeToNumberModelCount();

                    // Moves forward only when a later code exists. With 3 codes and index 1, 2 > 1
                    // so the index becomes 2. At index 2 nothing happens.
                    if ((count - 1) > mCurrentActiveNumber)
                    {
                        mCurrentActiveNumber++;
                        UpdateScreenFromActiveNumber();
                    }
                }
            }
        });

        mImageView_PreviousCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isEditingEnabled && mEmergencyListModel != null)
                {
                    // Moves back only while the index is above 0, so it never goes negative.
                    if (mCurrentActiveNumber > 0)
                    {
                        mCurrentActiveNumber--;
                        UpdateScreenFromActiveNumber();
                    }
                }
            }
        });
    }

    private void MakeInAppPurchase()
    {

    }
    /**
     * Apply color to navigation buttons.
     */
    private void ReColorNavigationTextViews()
    {
        // Grey marks a direction with nothing left and black one that can move. With 3 codes,
        // index 0 gives grey left and black right, index 2 black left and grey right, and index 1
        // both black. With 1 code, both are grey.
        if (mActiveCodeToNumberModel != null)
        {
            if (mCurrentActiveNumber == 0)
            {
                mImageView_PreviousCode.setImageResource(R.drawable.ic_chevron_left_grey600_36dp);
                if ((mEmergencyListModel.getCodeToNumberModelCount() - 1) == 0)
                    mImageView_NextCode.setImageResource(R.drawable.ic_chevron_right_grey600_36dp);
                else
                    mImageView_NextCode.setImageResource(R.drawable.ic_chevron_right_black_36dp);
            } else if (mCurrentActiveNumber == (mEmergencyListModel.getCodeToNumberModelCount() - 1))
            {
                mImageView_PreviousCode.setImageResource(R.drawable.ic_chevron_left_black_36dp);
                mImageView_NextCode.setImageResource(R.drawable.ic_chevron_right_grey600_36dp);

            } else
            {
                mImageView_PreviousCode.setImageResource(R.drawable.ic_chevron_left_black_36dp);
                mImageView_NextCode.setImageResource(R.drawable.ic_chevron_right_black_36dp);
            }
        }

    }

    /**
     * Update screen with current active model.
     */
    private void UpdateScreenFromActiveNumber()
    {
        // Reloads the active model from the new index before redrawing the arrows and label that
        // depend on it.
        mActiveCodeToNumberModel = mEmergencyListModel.getCodeToNumberModel(mCurrentActiveNumber);

        ReColorNavigationTextViews();

        mTextView_CurrentCode.setText(mActiveCodeToNumberModel.getEmergencyCode());

        // A new adapter is built because ArrayAdapter keeps the list it was given. Reusing the old
        // one would keep showing the previous code's numbers.
        mAdapter_EditPhones = new Adapter_ListViewPhones_Edit(
                getActivity(),
                R.layout.listview_phonenumbers_edit,
                mActiveCodeToNumberModel.getPhoneNumbers());

        mListView_PhoneNumbers.setAdapter(mAdapter_EditPhones);

        mAdapter_EditPhones.notifyDataSetChanged();
    }


    /**
     * Allows user to choice from contact list.
     */
    private void PickNumberFromContact()
    {
        // The result comes back in onActivityResult under CONTACT_PICKER_RESULT.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);

    }
    public static final int INAPP_BILLING_RESULT = 1 ;

    /**
     * Shared between onActivityResult, the retrieve helpers and the number-choice dialog callback.
     * That callback reads contactName and photoUrl after onActivityResult has filled them in.
     */
    Uri uriContact;
    String phoneNumber;
    String contactName;
    String photoUrl;

    /**
     * Handles the contact picker result and the in-app billing result.
     *
     * @param requestCode : Request code.
     * @param resultCode  : Result Code
     * @param data        : Result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are routed by request code: CONTACT_PICKER_RESULT (1001) for the contacts
        // picker, INAPP_BILLING_RESULT (1) for billing.
        if (requestCode == CONTACT_PICKER_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("BUSYCALL", "Response: " + data.toString());
                uriContact = data.getData();

                try {

                    // Order matters. retrieveContactName sets contactID, which
                    // retrieveContactPhoto needs, so name must come before photo. Any exception
                    // from these calls ends in the generic toast below.
                    phoneNumber = retrieveContactNumber();
                    contactName = retrieveContactName();
                    photoUrl = retrieveContactPhoto();

                    // With several numbers, retrieveContactNumber returns null and its own dialog
                    // calls PickNumberFromUser. This check keeps that null away from replace.
                    // Otherwise dashes and spaces are stripped, so "+1 555-0100" becomes
                    // "+15550100".
                    if(!isMultipleUserDetected) {
                        phoneNumber = phoneNumber.replace("-", "");
                        phoneNumber = phoneNumber.replace(" ", "");

                        PickNumberFromUser(phoneNumber, contactName, photoUrl);

                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(),getString(R.string.mainfragment_toast_contactpicker)                            , Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.mainfragment_toast_contactpickcanceled), Toast.LENGTH_SHORT).show();
            }

        }
        else if (requestCode == INAPP_BILLING_RESULT)
        {
            // Reads the billing extras. A missing purchase-data string makes the JSONObject
            // constructor throw NullPointerException, and that is caught below.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            try
            {
                // Success is reported only when the purchase JSON parses and holds a productId
                // field.
                JSONObject jo = new JSONObject(purchaseData);

                String sku = jo.getString("productId");

                Toast.makeText(getActivity(), getString(R.string.purchase_success), Toast.LENGTH_SHORT).show();
            }
            catch (JSONException | NullPointerException e)
            {
                Toast.makeText(getActivity(), getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }
    }

    /**
     * The picked contact's _ID. retrieveContactName sets it, and retrieveContactPhoto uses it to
     * build the photo URI and the file name.
     */
    private String contactID;
    private String retrieveContactPhoto()
    {
        try
        {
            // Opens the contact's thumbnail stream through ContactsContract. When the contact has
            // no photo the stream is null, the method ends in the NullPointerException catch and
            // returns null, and the contact is stored without an image path.
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactID)));

            if (inputStream == null)
                inputStream.close();

            assert inputStream != null;

            // This path is passed only as the source name to Drawable.createFromStream. The file
            // actually written is built separately below.
            String path = contactID + ".png";

            path = path.replace("/", "");

            String fullPath = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).applicationInfo.dataDir;

            path = fullPath + "/ContactImages/" + path;

            Drawable d = Drawable.createFromStream(inputStream, path);
            inputStream.close();
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();


            // Photos are kept under the app's private data directory in ContactImages. The folder
            // is created on first use.
            File targetFolder = new File(getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).applicationInfo.dataDir, "/ContactImages");
            if (!targetFolder.isDirectory())
                targetFolder.mkdirs();

            File targetFile = new File(targetFolder.getAbsolutePath(), contactID + ".png");

            FileOutputStream outStream = new FileOutputStream(targetFile.getAbsolutePath());
            try
            {
                // PNG is lossless, so Bitmap.compress ignores the quality value 90. The finally
                // block closes the stream even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
            } finally
            {
                outStream.close();
            }

            // The returned absolute path is stored with the contact, and getView later decodes the
            // photo from it.
            return targetFile.getAbsolutePath();
        } catch (PackageManager.NameNotFoundException | IOException | NullPointerException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    private String retrieveContactNumber()
    {


        String contactNumber = "";

        // The picked contact URI ends in the contact id, so a URI ending in /42 gives "42". Phone
        // rows are then filtered by that CONTACT_ID.
        String contactId = uriContact.getLastPathSegment();

        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[]{contactId}, null);

        // Collects every number of the contact in cursor order. contactNumber ends up holding the
        // last one read.
        List<String > allNumbers = new ArrayList<String>();

        // Holder so the selection dialog can set the picked number.
        final String[] selectedNumber = new String[1];

        // Errors while reading rows are swallowed. The cursor is still closed in finally, and
        // whatever numbers were read so far are used.
        try {
            int phoneContactIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    contactNumber = cursor.getString(phoneContactIdx);
                    allNumbers.add(contactNumber);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        final CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);



        // With more than one number, a non-cancelable choice dialog is shown and the method
        // returns before a choice exists. selectedNumber[0] is still null at the return below.
        if (allNumbers.size() > 1)
        {
            isMultipleUserDetected = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.mainfragment_dialog_addphone_multiplenumber_title));
            builder.setCancelable(false);
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    selectedNumber[0] = items[item].toString();
                    selectedNumber[0] = selectedNumber[0].replace("-", "");
                    selectedNumber[0] = selectedNumber[0].replace(" ", "");

                    // Runs when the user picks a row. The number is cleaned the same way as in
                    // onActivityResult, the entry dialog opens, and the flag is cleared so the
                    // next pick uses the direct path.
                    PickNumberFromUser(selectedNumber[0], contactName , photoUrl);

                    Toast.makeText(getActivity(), getString(R.string.mainfragment_toast_pickednumber) + selectedNumber[0] , Toast.LENGTH_SHORT).show();

                    isMultipleUserDetected = false;
                }
            });
            builder.setInverseBackgroundForced(true);
            AlertDialog alert = builder.create();
            alert.show();
        } else
        {
            // With one number (or none, giving ""), it is returned directly after dashes are
            // removed. onActivityResult then also removes spaces.
            selectedNumber[0] = contactNumber;
            selectedNumber[0] = selectedNumber[0].replace("-", "");
            Toast.makeText(getActivity(), getString(R.string.mainfragment_toast_pickednumber) + selectedNumber[0], Toast.LENGTH_SHORT).show();
        }

        // Returns null in the multiple-number case, the chosen number otherwise.
        return selectedNumber[0];
    }

    private String retrieveContactName()
    {
        String contactName = "";

        // Queries the picked contact row itself for its display name and _ID. If the cursor is
        // empty, the name stays "" and contactID keeps its earlier value.
        Cursor cursor = getActivity().getContentResolver().query(uriContact, null, null, null, null);

        if (cursor.moveToFirst())
        {
            contactName = cursor.getString(cursor.getColumnIndex(
                    ContactsContract.Contacts.DISPLAY_NAME));

            // Must run before retrieveContactPhoto, which reads this field.
            contactID = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts._ID));
        }

        cursor.close();

        Log.d("BUSYCALL", "Contact Name: " + contactName);

        return contactName;
    }

    /**
     * Opens the add-contact dialog, prefilled when the values come from the picker (null fields
     * are left blank for manual entry). On a valid Add, the contact goes into the active code and
     * the model is saved.
     */
    private void PickNumberFromUser(final String phoneNumber, String contactName, final String imagePath)
    {
        final ArrayList<String > existingCodes = new ArrayList<String>();

        for (CodeToNumberModel tmp : mEmergencyListModel.getCodeToNumberModels())
            existingCodes.add(tmp.getEmergencyCode());


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view_dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_editphonenumber, null);

        ((EditText) view_dialog.findViewById(R.id.edittext_newphonenumber)).setHint(
                getString(R.string.mainfragment_dialog_pickuser_hint_number));

        // Prefills the number field only when one was passed, so manual entry shows just the hint.
        if (phoneNumber != null)
            ((EditText) view_dialog.findViewById(R.id.edittext_newphonenumber)).setText(phoneNumber);

        ((EditText) view_dialog.findViewById(R.id.editText_name)).setHint(
                getString(R.string.mainfragment_dialog_pickuser_hint_name));


        if(contactName != null)
            ((EditText) view_dialog.findViewById(R.id.editText_name)).setText(contactName);



        // Buttons are created with null listeners and given View listeners after show(). This
        // stops the dialog from closing on Add when validation fails.
        final AlertDialog dialog = builder.setView(view_dialog).setPositiveButton(getString(R.string.dialog_default_add), null)
                .setNegativeButton(getString(R.string.dialog_default_cancel), null).create();

        dialog.show();

        // getButton is called only after show(), because the buttons exist only once the dialog is
        // shown. This listener replaces the default behaviour that dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                String newPhoneNumber = ((EditText) view_dialog.findViewById(R.id.edittext_newphonenumber)).getText().toString();
                String newPhoneName = ((EditText) view_dialog.findViewById(R.id.editText_name)).getText().toString();

                String code = mActiveCodeToNumberModel.getEmergencyCode();

                // Validation order: both fields non-empty, then the number starts with "+", then
                // it is not already in this code. "0123" gets the invalid-number toast, while
                // "+90123" passes to the duplicate check.
                if (!newPhoneNumber.equals("") && !newPhoneName.equals(""))
                {
                    if (newPhoneNumber.startsWith("+"))
                    {
                        // The duplicate check looks up the active code by its code string and
                        // applies only to that code's list. The same number may appear under other
                        // codes.
                        if (!mEmergencyListModel.FindCodeToNumber(code).isContainsThisPhoneNumber(newPhoneNumber))
                        {
                            mEmergencyListModel.AddExistingCodeToNumber(code,
                                    new Contact(newPhoneName, newPhoneNumber, imagePath));

                            // Saves before refreshing so the stored string includes the new
                            // contact. The adapter is then notified to redraw from the list it
                            // wraps.
                            UpdateSharedPreferences();

                            mAdapter_EditPhones.notifyDataSetChanged();
                            dialog.dismiss();
                            Toast.makeText(getActivity(), getString(R.string.mainfragment_toast_addnumber_success), Toast.LENGTH_SHORT).show();
                        } else
                        {
                            Toast.makeText(getActivity(), getString(R.string.mainfragment_toast_addnumber_alreadyexist), Toast.LENGTH_SHORT).show();
                        }
                    } else
                    {
                        Toast.makeText(getActivity(), getString(R.string.mainfragment_toast_addnumber_invalidnumber), Toast.LENGTH_SHORT).show();
                    }
                } else
                {
                    Toast.makeText(getActivity(), getString(R.string.mainfragment_toast_addnumber_nullnumber), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The default handler was replaced, so the dialog is closed explicitly.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Update shared preferences after changing item.
     */
    private void UpdateSharedPreferences()
    {

        // Serializes the whole model with toString and overwrites the stored string using commit,
        // which writes synchronously. InitializeVariables parses that string back on the next
        // start.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(PARAMETER_CODE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(PARAMETER_CODE, mEmergencyListModel.toString());

        editor.commit();
    }

    /**
     * Adapter for one code's contacts. Each row shows the number, the name, a photo or a coloured
     * letter circle, and a delete button.
     */
    public class Adapter_ListViewPhones_Edit extends ArrayAdapter<Contact>
    {

        /**
         * The same list passed to super, kept so delete can remove entries by position. It stays
         * null when the two-argument constructor is used.
         */
        private List<Contact> numbers;

        /**
         * Leaves numbers unset, so the delete action in getView needs the list constructor.
         */
        public Adapter_ListViewPhones_Edit(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        public Adapter_ListViewPhones_Edit(Context context, int resource, List<Contact> items)
        {
            super(context, resource, items);
            this.numbers = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            // Reuses a recycled row when one is given and inflates a new one only otherwise. Every
            // field is reset below, so nothing from the old row carries over.
            if (v == null)
            {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.listview_phonenumbers_edit, null);
            }

            Contact p = getItem(position);

            if (p != null)
            {
                TextView textView_usage = (TextView) v.findViewById(R.id.textView_usage);
                TextView textView_code = (TextView) v.findViewById(R.id.textView_code);

                TextView textview_firstletter = (TextView) v.findViewById(R.id.textView_firstletter);


                textView_usage.setText(p.getPhoneNumber());
                textView_code.setText(p.getName());
                textview_firstletter.setText("");

                //Select one of those colors randomly.
                Random r = new Random();

                textView_usage.setTypeface(RobotoMedium);
                textView_code.setTypeface(RobotoRegular);
                textview_firstletter.setTypeface(RobotoMedium);


                ImageView delete = (ImageView) v.findViewById(R.id.imageView_delete);

                ImageView contactPic = (ImageView) v.findViewById(R.id.imageView_isactive);
                // A null image path makes the equals call throw NullPointerException. That path
                // then falls into the catch below, which draws the same coloured circle as a
                // missing file.
                try {
                    if(!p.getImageResourcePath().equals(null))
                    {
                        File imgFile = new File(p.getImageResourcePath());

                        if (imgFile.exists())
                        {
                            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                            contactPic.setImageBitmap(
                                    ImageHelper.getRoundedCornerBitmap(myBitmap, (int) getResources().getDimension(R.dimen.contactphoto_width_height)
                                    ));

                        }
                        else
                        {
                            // With no photo file, an oval of the row-photo size is filled with a
                            // random palette colour. A fresh Random is made on each bind, so the
                            // colour can change each time the row is redrawn.
                            GradientDrawable drawable = new GradientDrawable();
                            drawable.setColor(Color.TRANSPARENT);
                            drawable.setShape(GradientDrawable.OVAL);
                            drawable.setColor(Alphabet_Color[r.nextInt(Alphabet_Color.length)]);
                            drawable.setSize((int) getResources().getDimension(R.dimen.contactphoto_width_height)
                                    , (int) getResources().getDimension(R.dimen.contactphoto_width_height));
                            contactPic.setImageDrawable(drawable);

                            // The first character of the name is drawn over the circle. An empty
                            // name leaves the letter blank, as it was cleared above.
                            if (p.getName().length() != 0)
                            {
                                String firstLetter = String.valueOf(p.getName().charAt(0));
                                textview_firstletter.setText(firstLetter);
                            }
                        }

                    }
                } catch (NullPointerException e) {
                    // Same fallback as the missing-file case, plus a log line.
                    e.printStackTrace();

                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.TRANSPARENT);
                    drawable.setShape(GradientDrawable.OVAL);
                    drawable.setColor(Alphabet_Color[r.nextInt(Alphabet_Color.length)]);
                    drawable.setSize((int) getResources().getDimension(R.dimen.contactphoto_width_height)
                            , (int) getResources().getDimension(R.dimen.contactphoto_width_height));
                    contactPic.setImageDrawable(drawable);

                    if (p.getName().length() != 0)
                    {
                        String firstLetter = String.valueOf(p.getName().charAt(0));
                        textview_firstletter.setText(firstLetter);
                    }

                    Log.e("BUSYCALL", "Error accured while getting contact image. Are you sure contact has image?");
                }



                // Tints the delete icon red through a colour filter instead of a separate
                // drawable.
                delete.setColorFilter(getActivity().getResources().getColor(R.color.material_red_500));


                delete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setMessage(getString(R.string.mainfragment_dialog_deletenumber_message))
                                .setTitle(getString(R.string.mainfragment_dialog_deletenumber_title))
                                .setPositiveButton(getString(R.string.dialog_default_delete), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Removes by the position captured when this row was
                                        // bound, refreshes the list, then saves the model.
                                        numbers.remove(position);
                                        Adapter_ListViewPhones_Edit.this.notifyDataSetChanged();
                                        UpdateSharedPreferences();
                                    }
                                })
                                .setNegativeButton(getString(R.string.dialog_default_cancel), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                });

            }
            return v;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        // Only inflates the layout. Views are looked up later in onActivityCreated through the
        // activity.
        View rootView = inflater.inflate(
                R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Fails fast with a clear message when the host activity does not implement
            // Communicator, which the premium dialog needs for purchases.
            mCommunicator = (Communicator) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement Communicator");
        }
    }
}
