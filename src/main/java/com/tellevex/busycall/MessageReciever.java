/*
 * Handles incoming SMS broadcasts. It reloads the saved emergency codes from shared preferences
 * and checks each message against them. When a message body equals an active code exactly and the
 * sender's number equals one of that code's contacts, it starts AlarmOverViewService with the
 * sender, the contact and the serialized code in the intent. The static isAlarmRunning flag blocks
 * further starts while it stays true, and any exception is shown as a toast.
 */
package com.tellevex.busycall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

public class MessageReciever extends BroadcastReceiver {

    final SmsManager sms = SmsManager.getDefault();
    /**
     * Static, so it is shared by every receiver instance in the process; once set below, no
     * further alarm starts while it remains true.
     */
    public static Boolean isAlarmRunning=false;
    private EmergencyListModel emergencyListModel;
    /**
     * Serves both as the preferences file name and as the key of the stored list text.
     */
    private String PARAMETER_CODE = "SHARED_CODE";
    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";


    @Override
    public void onReceive(Context context, Intent intent)
    {

        try{
            SharedPreferences prefs=context.getSharedPreferences(PARAMETER_CODE, Context.MODE_PRIVATE);
            // The stored value is the text EmergencyListModel.toString produces; null means no
            // codes have been saved.
            String ParsableValue = prefs.getString(PARAMETER_CODE, null);

            if(ParsableValue!=null){

                emergencyListModel=EmergencyListModel.InitializeFromParsed(ParsableValue);

                if(emergencyListModel != null)
                {
                    Bundle bundle = intent.getExtras();
                    String message = "";
                    String senderNum="";
                    if (bundle != null) {
                        // Each PDU becomes its own message, and each one's body is compared
                        // separately, so a long SMS sent in several parts is checked part by part.
                        Object[] pdusObj = (Object[]) bundle.get("pdus");
                        for (int i = 0; i < pdusObj.length; i++) {
                            SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                            String phoneNumber = currentMessage.getDisplayOriginatingAddress();

                            senderNum = phoneNumber;
                            message = currentMessage.getDisplayMessageBody();

                            Log.i("SmsReceiver", "senderNum: " + senderNum + "; message: " + message);

                            for(CodeToNumberModel emergencyCode :emergencyListModel.getCodeToNumberModels()){
                                // The comparison is exact and case-sensitive with no trimming, so
                                // "help " does not match the code "help".
                                if(message.equals(emergencyCode.getEmergencyCode())&& emergencyCode.isCodeActive()){

                                    for(Contact tmpNumber : emergencyCode.getPhoneNumbers()){
                                        // The sender address must equal the stored number string
                                        // exactly, so a number stored in local format does not
                                        // match a sender reported with a country prefix.
                                        if(tmpNumber.getPhoneNumber().equals(senderNum)){
                                            if(!isAlarmRunning){

                                                Intent alarmIntent=new Intent(context, AlarmOverViewService.class);
                                                alarmIntent.putExtra("ALARM", true);

                                                alarmIntent.putExtra(context.getString(R.string.intentparameter_number),senderNum);
                                                alarmIntent.putExtra(context.getString(R.string.intentparameter_name),tmpNumber.getName());
                                                // The code and contact go in their serialized text
                                                // forms, which the InitializeFromParsed methods can
                                                // read back.
                                                alarmIntent.putExtra(context.getString(R.string.intentparameter_class),emergencyCode.toString());
                                                alarmIntent.putExtra(context.getString(R.string.intentparameter_contact),tmpNumber.toString());

                                                context.startService(alarmIntent);
                                                // Set right after the start, so later matching
                                                // messages in this broadcast or another one start no
                                                // second alarm.
                                                isAlarmRunning=true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }else{
                    Log.e("BUSYCALL","Parsable Value Error");
                }

            }else{
                Log.e("BUSYCALL","No Code Defined");
            }

        }catch(Exception e){
            // Any failure, including bad stored text or a missing "pdus" extra, ends in this toast
            // instead of escaping onReceive.
            Toast.makeText(context,context.getString(R.string.messagereceiver_toast_error)
                    +e,Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

}
