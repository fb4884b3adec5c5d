/*
 * Shows the stored list of codes and lets the user add or rename a code, choose its ringtone, set
 * its SMS reply text, switch it on or off and delete it. The whole list lives in one
 * EmergencyListModel, which is parsed from a SharedPreferences string when the fragment starts and
 * written back in full by UpdateSharedPreferences after every change. The list adapter wraps the
 * model's own list, so each change is followed by notifyDataSetChanged to redraw the rows. The
 * host activity must implement Communicator, which is cast in onAttach and used to check or start
 * the premium purchase. Choosing a ringtone spans two calls: AssignToneToCode remembers the code
 * in currentActiveCode and opens the picker, and onActivityResult writes the chosen URI into that
 * code.
 */
package com.tellevex.busycall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.software.shell.fab.ActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Views are looked up through getActivity().findViewById, so they must already exist in the
 * activity's hierarchy when onActivityCreated runs.
 */
public class CodeManagementFragment extends Fragment {
    /********************************************************
     *                   GLOBAL VARIABLES                   *
     ********************************************************/
    public static final int INAPP_BILLING_RESULT = 1;
    /**
     * Request code for the ringtone picker; it differs from INAPP_BILLING_RESULT (1), so
     * onActivityResult can tell the two results apart.
     */
    public static final int RINGTONE_RESULT = 0;
    /**
     * Set by AssignToneToCode just before the picker opens and read back in onActivityResult. It
     * holds an element of the model's list, so changing it changes the model that is then
     * persisted.
     */
    private CodeToNumberModel currentActiveCode;
    /**
     * Used both as the SharedPreferences file name and as the key of the single string that holds
     * the serialized model.
     */
    private String PARAMETER_CODE = "SHARED_CODE";
    /**
     * Built over the same List the model returns, so model changes show up once
     * notifyDataSetChanged is called.
     */
    private Adapter_ListView_Codes_Edit mAdapter_Codes_Edit;
    private Intent mRingtoneIntent;
    private ListView mListView_Codes;
    private ImageView mButton_AddCode;
    /**
     * Null until InitializeVariables parses the stored string; every handler below dereferences
     * it.
     */
    private EmergencyListModel mEmergencyListModel;
    /**
     * The host activity, cast in onAttach; supplies the purchase check that gates adding codes and
     * starts the purchase flow.
     */
    private Communicator mCommunicator;

    /********************************************************
     *                   INITIALIZE METHODS                 *
     ********************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_code_management, container, false);
    }

    /**
     * Builds a guided tour over the list, its first row, four children of that row (indexes 1, 2,
     * 0, 3 in that order) and the add button. It reads getChildAt(0) and casts it to
     * RelativeLayout, so at least one row must already be laid out; onActivityCreated calls it
     * only after a delay and only when the model has codes. The "CODE_MANAGEMENT" id lets the
     * showcase library remember that this sequence has been shown.
     */
    private void InitializeTutorial() {
        Contact myCompany = new Contact("BusyCall","+0123456789",null);
        boolean firstActive[] = new boolean[1]; //without initialization all indexes are false, so there are empty there

        ShowcaseConfig config = new ShowcaseConfig();
        // Delay in milliseconds between one showcase item and the next.
        config.setDelay(250); // quarter second between each showcase view
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(),
                "CODE_MANAGEMENT");
        sequence.setConfig(config);
        sequence.addSequenceItem(mListView_Codes,
                getString(R.string.tutorial_code1), getString(R.string.tutorial_next));
        sequence.addSequenceItem(mListView_Codes.getChildAt(0),
                getString(R.string.tutorial_code2), getString(R.string.tutorial_next));
        sequence.addSequenceItem(((RelativeLayout)mListView_Codes.getChildAt(0)).getChildAt(1),
                getString(R.string.tutorial_code3), getString(R.string.tutorial_next));
        sequence.addSequenceItem(((RelativeLayout)mListView_Codes.getChildAt(0)).getChildAt(2),
                getString(R.string.tutorial_code4), getString(R.string.tutorial_next));
        sequence.addSequenceItem(((RelativeLayout)mListView_Codes.getChildAt(0)).getChildAt(0),
                getString(R.string.tutorial_code5), getString(R.string.tutorial_next));
        sequence.addSequenceItem(((RelativeLayout)mListView_Codes.getChildAt(0)).getChildAt(3),
                getString(R.string.tutorial_code6), getString(R.string.tutorial_next));
        sequence.addSequenceItem(getActivity().findViewById(R.id.action_button_addcode),
                getString(R.string.tutorial_code7), getString(R.string.tutorial_gotit));
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            // Counts onShow calls itself, starting at -1 so the first item shown gives 0 and
            // leaves all backgrounds unchanged.
            int count = -1;

            @Override
            public void onShow(MaterialShowcaseView materialShowcaseView, int i) {
                count++;

                switch (count){
                    case 1:
                        // Item 1 is the first row: the list loses its background and the row gets
                        // the grey-blue highlight.
                        mListView_Codes.setBackgroundColor(Color.TRANSPARENT);
                        mListView_Codes.getChildAt(0).setBackgroundColor(getActivity().getResources().getColor(R.color.material_blue_grey_100));
                        break;

                    case 2:
                        // Item 2 moves the highlight from the row to its child at index 1.
                        mListView_Codes.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
                        ((RelativeLayout)mListView_Codes.getChildAt(0)).getChildAt(1).setBackgroundColor(getActivity().getResources().getColor(R.color.material_blue_grey_100));
                        break;

                    case 3:
                        ((RelativeLayout)mListView_Codes.getChildAt(0)).getChildAt(1).setBackgroundColor(Color.TRANSPARENT);
                        ((RelativeLayout)mListView_Codes.getChildAt(0)).getChildAt(2).setBackgroundColor(getActivity().getResources().getColor(R.color.material_blue_grey_100));
                        // Item 3 moves the highlight from child 1 to child 2.
                        break;

                    case 4:
                        ((RelativeLayout)mListView_Codes.getChildAt(0)).getChildAt(2).setBackgroundColor(Color.TRANSPARENT);
                        // Item 4 only clears child 2, so the remaining items run with no highlight
                        // left.
                        break;
                }
            }
        });
        // The sequence shows its items one at a time, in the order they were added.
        sequence.start();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be found first, because InitializeVariables sets the adapter on
        // mListView_Codes.
        FindAndInitializeViews();
        InitializeVariables();


        // The Handler is made on the main thread, so the runnable runs there too. The one-second
        // wait gives the ListView time to lay out its rows before the tutorial reads them. isAdded
        // guards against the fragment being detached by then, when getActivity would no longer
        // return the activity.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && mEmergencyListModel.getCodeToNumberModelCount() > 0) {
                    InitializeTutorial();
                }
            }
        }, 1000);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Communicator fails here at once, with a message
            // naming the activity, instead of failing later on first use.
            mCommunicator = (Communicator) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Communicator");
        }
    }

    private void FindAndInitializeViews(){
        mListView_Codes = (ListView) getActivity().findViewById(R.id.listView_codes);

        ((ActionButton)getActivity().findViewById(R.id.action_button_addcode)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null tells PickCodeFromUser to add a new code instead of renaming one.
                PickCodeFromUser(null);
            }
        });
        ((ActionButton)getActivity().findViewById(R.id.action_button_addcode)).playShowAnimation();

        // A row tap opens a list of options from R.array.editcode_options. Index 0 renames, 1
        // picks a tone and 2 edits the SMS reply. The model is looked up by the captured position
        // when the option is chosen.
        mListView_Codes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Codes Pop up
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.codemanagementfragment_dialog_managecode_title));
                builder.setCancelable(true);
                builder.setItems(R.array.editcode_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                PickCodeFromUser(mEmergencyListModel.getCodeToNumberModel(position));
                                break;
                            case 1:
                                AssignToneToCode(mEmergencyListModel.getCodeToNumberModel(position));
                                break;
                            case 2:
                                ChangeSmsResponse(mEmergencyListModel.getCodeToNumberModel(position));
                                break;
                        }
                    }
                });
                builder.setInverseBackgroundForced(true);
                builder.create().show();
            }
        });
    }

    /**
     * Reuses the add-code layout, putting the reply text in its editText_codename field and
     * filling it with any existing reply. The dialog cannot be cancelled, so only its two buttons
     * close it.
     */
    private void ChangeSmsResponse(final CodeToNumberModel codeToNumberModel){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view_dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_addcode, null);
        ((EditText)view_dialog.findViewById(R.id.editText_codename)).setHint(getString(R.string.codemanagementfragment_dialog_smsresponse_hint));
        if(codeToNumberModel.getResponseMessage()!=null){
            ((EditText)view_dialog.findViewById(R.id.editText_codename)).setText(codeToNumberModel.getResponseMessage());
        }

        builder.setView(view_dialog)
                .setTitle(getString(R.string.codemanagementfragment_dialog_smsresponse_title))
                .setPositiveButton(getString(R.string.codemanagementfragment_dialog_smsresponse_positivebutton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any text is accepted here, including an empty string, unlike code names
                        // in PickCodeFromUser. The model is then persisted at once.
                        codeToNumberModel.setResponseMessage(((EditText)view_dialog.findViewById(R.id.editText_codename)).getText().toString());
                        UpdateSharedPreferences();
                        Toast.makeText(getActivity(),getString(R.string.codemanagementfragment_dialog_smsresponse_changesuccess),Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(getString(R.string.codemanagementfragment_dialog_smsresponse_negativebutton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).create().show();

    }

    /**
     * Looks up a readable name for the code's current tone to show in the prompt, then offers to
     * open the system ringtone picker.
     */
    private void AssignToneToCode(CodeToNumberModel codeToNumberModel){
        currentActiveCode = codeToNumberModel;
        String message ;
        try{
            // The default alarm URI is the value new codes get in PickCodeFromUser; it is shown as
            // the default label and never queried.
            if (!currentActiveCode.getRingtoneUrl().equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString())) {

                // Asks the content resolver for OpenableColumns.DISPLAY_NAME. If the cursor has no
                // rows, moveToFirst fails and getString throws CursorIndexOutOfBoundsException,
                // which the catch below turns into the default label.
                Cursor returnCursor =
                        getActivity().getContentResolver().query(Uri.parse(currentActiveCode.getRingtoneUrl()), null, null, null, null);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                returnCursor.moveToFirst();
                message = returnCursor.getString(nameIndex);
                returnCursor.close();
            } else {
                message = getString(R.string.codemanagementfragment_dialog_alarmtone_default);
            }
        }
        catch (CursorIndexOutOfBoundsException exp){
            message = getString(R.string.codemanagementfragment_dialog_alarmtone_default);
            exp.printStackTrace();
        }

        // Removes the file extension. For example "Morning.ogg" becomes "Morning" and "a.b.mp3"
        // becomes "a.b". A name whose first dot is at index 0, such as ".tone", is left whole.
        if (message.indexOf(".")>0)
            message = message.substring(0,message.lastIndexOf("."));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.codemanagementfragment_dialog_alarmtone_message) + message)
                .setPositiveButton(getString(R.string.codemanagementfragment_dialog_alarmtone_positivebutton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // START THE RINGTONE PICKER ACTIVITY
                        mRingtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        // ALLOW USER TO SELECT ONLY RINGTONE
                        mRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                        // SEND AN INITIAL TITLE
                        mRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                                getString(R.string.codemanagementfragment_dialog_alarmtone_ringtoneintent_title));
                        // DON'T SHOW SILENT, BUT SHOW DEFAULT RINGTONE IN THE LIST
                        mRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                        // With the default entry shown, the picker can return the system default
                        // ringtone URI.
                        mRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                        mRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentActiveCode.getRingtoneUrl());

                        String existingRingtoneUri = currentActiveCode.getRingtoneUrl(); // EXISTING RINGTONE URI STRING
                        // Same key as the line above; putExtra replaces that String value with a
                        // parsed Uri, or with null to clear the picker's selection.
                        if (existingRingtoneUri != null) {
                            // ASSIGN THE EXISTING RINGTONE, IF SET, TO RINGTONE PICKER FOR CURRENT SELECTION
                            mRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingRingtoneUri));
                        } else {
                            // OTHERWISE, CLEAR THE CURRENT SELECTION OF THE RINGTONE PICKER
                            mRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                        }
                        // Called on the fragment, not the activity, so the result comes back to
                        // this fragment's onActivityResult with RINGTONE_RESULT.
                        startActivityForResult(mRingtoneIntent, RINGTONE_RESULT);
                    }
                })
                .setNegativeButton(getString(R.string.dialog_default_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();


    }

    /********************************************************
     *                   RINGTONE PICKER                    *
     ********************************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For the ringtone picker, only RESULT_OK is handled; a cancelled picker changes nothing.
        if (requestCode == RINGTONE_RESULT) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Uri uri;
                    uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // currentActiveCode is the code set in AssignToneToCode, so the new URI goes
                    // into the list entry that is then persisted.
                    currentActiveCode.setRingtoneUrl(uri.toString());
                    UpdateSharedPreferences();
                    Toast.makeText(getActivity(),getString(R.string.codemanagementfragment_assigntone_success),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        else if (requestCode == INAPP_BILLING_RESULT){
            // Reads the purchase extras. The JSON in INAPP_PURCHASE_DATA is parsed for productId;
            // if parsing succeeds the success toast is shown. JSON errors and null-pointer
            // failures inside the try show the failure toast instead.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                Toast.makeText(getActivity(),getString(R.string.purchase_success),Toast.LENGTH_SHORT).show();
            }
            catch (JSONException | NullPointerException e) {
                Toast.makeText(getActivity(),getString(R.string.purchase_failed),Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }
    }

    /********************************************************
     *                   ACTIVITY FUNCTIONS                 *
     ********************************************************/

    private void InitializeVariables(){
        // Loads the string that UpdateSharedPreferences writes; the default "" is returned when
        // nothing has been saved yet.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(PARAMETER_CODE, Context.MODE_PRIVATE);
        String ParsableValue = sharedPref.getString(PARAMETER_CODE, "");
        if (ParsableValue != null)
        {
            // The parser may return null, in which case no adapter is set and mEmergencyListModel
            // stays null.
            mEmergencyListModel = EmergencyListModel.InitializeFromParsed(ParsableValue);
            if (mEmergencyListModel != null){
                // The adapter gets the model's own list, so the model, the adapter and the
                // adapter's codes field all see the same entries.
                mAdapter_Codes_Edit = new Adapter_ListView_Codes_Edit(getActivity(), R.layout.listview_codes_edit, mEmergencyListModel.getCodeToNumberModels());
                mListView_Codes.setAdapter(mAdapter_Codes_Edit);
            }
        }
    }

    /**
     * Adds a code when preCode is null and renames preCode otherwise. Adding when one or more
     * codes already exist needs the premium item: with 1 code and no purchase, the add button
     * shows the premium dialog instead. Renaming is never gated.
     */
    private void PickCodeFromUser(final CodeToNumberModel preCode){

        if (mEmergencyListModel.getCodeToNumberModels().size() >= 1 && preCode == null && !mCommunicator.CheckUserBoughtItem()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            AlertDialog alertdialog = builder.setTitle(getString(R.string.default_dialog_premium_title))
                    .setMessage(getString(R.string.default_dialog_premium_message))
                    .setPositiveButton(getString(R.string.default_dialog_premium_positivebutton), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The purchase result comes back through onActivityResult with
                            // INAPP_BILLING_RESULT.
                            mCommunicator.MakeInAppPurchase();
                        }
                    }).setNegativeButton(getString(R.string.default_dialog_premium_negativebutton), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                        }
                    })
                    .create();

            alertdialog.show();
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view_dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_addcode, null);
            ((EditText)view_dialog.findViewById(R.id.editText_codename)).setHint(getString(R.string.codemanagementfragment_dialog_changecode_hint));

            String buttonLabel = getString(R.string.dialog_default_add);
            if (preCode != null) {
                ((EditText)view_dialog.findViewById(R.id.editText_codename)).setText(preCode.getEmergencyCode());
                buttonLabel = getString(R.string.dialog_default_change);
            }
            // The buttons get null listeners here and real ones after show. A listener passed to
            // the builder would close the dialog on every tap, while one set on the Button lets
            // the dialog stay open when the name is rejected. getButton only returns the buttons
            // after show, so this order is needed.
            final AlertDialog dialog= builder.setView(view_dialog)
                    .setPositiveButton(buttonLabel, null)
                    .setNegativeButton(getString(R.string.dialog_default_cancel),null).setCancelable(false).create();


            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String codeName = ((EditText)view_dialog.findViewById(R.id.editText_codename)).getText().toString();
                    // An empty name is rejected with a toast and the dialog stays open.
                    if (!codeName.equals("")) {
                        if (preCode == null ) {
                            // A new name that is already in the model is refused and the dialog
                            // stays open for another try.
                            if (!mEmergencyListModel.isContainsThisCode(codeName)) {
                                RingtoneManager.getRingtone(getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                                // A new code starts with no contacts and the default alarm URI,
                                // which AssignToneToCode shows as the default tone.
                                mEmergencyListModel.AddNewCodeToNumber(codeName, new ArrayList<Contact>(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
                                UpdateSharedPreferences();
                                // The adapter shares the model's list, so a notify is enough to
                                // show the new row.
                                mAdapter_Codes_Edit.notifyDataSetChanged();
                                dialog.dismiss();
                                Toast.makeText(getActivity(),getString(R.string.default_toas_success),Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getActivity(),getString(R.string.codemanagementfragment_dialog_changecode_failed),Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            // The code to rename is found by its old name, read from preCode
                            // before the change.
                            mEmergencyListModel.ChangeCodeName(preCode.getEmergencyCode(),codeName);
                            UpdateSharedPreferences();
                            mAdapter_Codes_Edit.notifyDataSetChanged();
                            dialog.dismiss();

                        }

                    }
                    else{
                        Toast.makeText(getActivity(),getString(R.string.codemanagementfragment_dialog_changecode_error),Toast.LENGTH_SHORT).show();
                    }

                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

    }

    /********************************************************
     *                   SHARED PREFERENCE                  *
     ********************************************************/

    public void UpdateSharedPreferences(){
        // Serializes the whole model with toString and stores it under PARAMETER_CODE, the same
        // string InitializeVariables parses. commit writes synchronously, so the data is on disk
        // when this returns. Every change in this fragment ends with a call here.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(PARAMETER_CODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String param = mEmergencyListModel.toString();
        editor.putString(PARAMETER_CODE, param);
        editor.commit();
    }

    /********************************************************
     *               ADAPTERS AND INTERFACES                *
     ********************************************************/

    public class Adapter_ListView_Codes_Edit extends ArrayAdapter<CodeToNumberModel>{

        /**
         * The same List object passed to the constructor, which ArrayAdapter also uses. Removing
         * from it here changes the adapter's items and the model together.
         */
        private List<CodeToNumberModel> codes;
        private Typeface RobotoRegular;

        /**
         * Leaves codes unset; this fragment only uses the three-argument constructor.
         */
        public Adapter_ListView_Codes_Edit(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public Adapter_ListView_Codes_Edit(Context context, int resource, List<CodeToNumberModel> items) {
            super(context, resource, items);
            this.codes = items;

            // The font is read from the app's assets once per adapter and reused for every row.
            RobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is; only a missing one is inflated. Every field and
            // listener is set again below, so no state from the row's earlier position is kept.
            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.listview_codes_edit, null);
            }

            CodeToNumberModel model = getItem(position);

            if (model != null) {


                TextView usage = (TextView) v.findViewById(R.id.textView_usage);
                TextView code = (TextView) v.findViewById(R.id.textView_code);
                ImageView active = (ImageView) v.findViewById(R.id.imageView_isactive);
                ImageView delete = (ImageView) v.findViewById(R.id.imageView_delete);

                // Shows the number of the code's phone numbers followed by a label; a code with 3
                // contacts shows "3 " and the label text.
                usage.setText(model.getPhoneNumbers().size() + " " + getString(R.string.codemanagementfragment_listview_contactsregistered));
                code.setText(model.getEmergencyCode());

                usage.setTypeface(RobotoRegular);
                code.setTypeface(RobotoRegular);


                // The bell icon and its tint show whether the code is active: teal when on, grey
                // when off.
                if(model.isCodeActive()) {
                    active.setImageResource(R.drawable.ic_notifications_on_grey600_36dp);
                    active.setColorFilter(getActivity().getResources().getColor(R.color.material_teal_500));
                }
                else {
                    active.setImageResource(R.drawable.ic_notifications_off_grey600_36dp);
                    active.setColorFilter(getActivity().getResources().getColor(R.color.material_button_gray_trans));
                }

                // Reads codes.get(position) when tapped, flips the active state, persists it, then
                // redraws so the icon matches.
                active.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(codes.get(position).isCodeActive()) {
                            codes.get(position).SetModelDisable();
                            Toast.makeText(getActivity(), getString(R.string.codemanagementfragment_toast_code_disabled), Toast.LENGTH_SHORT).show();
                            UpdateSharedPreferences();
                        }
                        else {
                            codes.get(position).SetModelActive();
                            Toast.makeText(getActivity(), getString(R.string.codemanagementfragment_toast_code_enabled), Toast.LENGTH_SHORT).show();
                            UpdateSharedPreferences();
                        }
                        notifyDataSetChanged();
                    }
                });

                delete.setColorFilter(getActivity().getResources().getColor(R.color.material_red_500));
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.codemanagementfragment_dialog_deletecode_message))
                                .setTitle(getString(R.string.codemanagementfragment_dialog_deletecode_title))
                                .setPositiveButton(getString(R.string.dialog_default_delete), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // When only one code is left, deletion is refused, so this
                                        // dialog never empties the list.
                                        if(codes.size() == 1){ // Keep at least one element
                                            Toast.makeText(getActivity(), getString(R.string.codemanagementfragment_dialog_deletecode_failed), Toast.LENGTH_SHORT).show();
                                        }
                                        else {
                                            // Removes from the shared list, redraws the rows, then
                                            // persists the shorter list.
                                            codes.remove(position);
                                            notifyDataSetChanged();
                                            UpdateSharedPreferences();
                                        }
                                    }
                                })
                                .setNegativeButton(getString(R.string.dialog_default_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                });



            }

            return v;
        }

        /**
         * LightingColorFilter multiplies each pixel by white, which leaves it unchanged, then adds
         * red, which pushes the red channel to full while green and blue stay as they were.
         */
        private Drawable getColoredDrawable(int drawableResId) {
            Drawable drawable = getResources().getDrawable(drawableResId);
            ColorFilter filter = new LightingColorFilter(Color.WHITE, Color.RED);
            drawable.setColorFilter(filter);
            return drawable;
        }


    }



}
