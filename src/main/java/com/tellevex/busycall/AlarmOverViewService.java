/*
 * Raises an alarm when started with an intent whose "ALARM" extra is true. It reads the sender
 * number, the parsed code and the parsed contact from the intent, loops the code's tone and puts a
 * bar over other apps. The bar's stop button runs StopAlarm, which undoes both, answers the sender
 * by SMS and stops the service. mOverView also marks a running alarm: while it is non-null,
 * further alarm intents are ignored.
 */
package com.tellevex.busycall;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;

public class AlarmOverViewService extends Service {

    private MediaPlayer mMediaPlayer;
    private WindowManager mWindowManager;
    private View mOverView;
    /**
     * Parsed from the intent's class extra; it supplies the tone, the code word and the SMS reply.
     */
    private CodeToNumberModel mCodeToNumberModel;
    private String mSenderNumber;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The service is start-only, since onBind returns null. START_NOT_STICKY keeps the system from
     * recreating it with a null intent after killing it, and the null check still covers that
     * case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("ALARM", false) && mOverView == null) {
            mSenderNumber = intent.getStringExtra(getString(R.string.intentparameter_number));
            mCodeToNumberModel = CodeToNumberModel.InitializeFromParsed(intent.getStringExtra(getString(R.string.intentparameter_class)));
            Contact contact = Contact.InitializeFromParsed(intent.getStringExtra(getString(R.string.intentparameter_contact)));

            PlayAlarm();
            ShowOverView(contact);
        }
        return START_NOT_STICKY;
    }

    /**
     * Rings the code's tone on the alarm stream, so that it rings on a silenced phone too.
     */
    private void PlayAlarm() {
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(this, Uri.parse(mCodeToNumberModel.getRingtoneUrl()));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            // Looping keeps the tone ringing until stop is pressed. If the source or prepare
            // throws, the error is only logged and the bar is still shown.
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            Log.e("BUSYCALL", "Alarm tone can not be played: " + e);
        }
    }

    /**
     * Shows over other apps who sent which code, with a button to stop the alarm.
     */
    private void ShowOverView(Contact contact) {
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mOverView = LayoutInflater.from(this).inflate(R.layout.alarm_overview, null);

        ((TextView) mOverView.findViewById(R.id.textView_alarm)).setText(getString(R.string.alarmoverview_message,
                contact.getName(), contact.getPhoneNumber(), mCodeToNumberModel.getEmergencyCode()));

        mOverView.findViewById(R.id.button_stopalarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopAlarm();
            }
        });

        // Not focusable, so focus and keys stay with the app underneath. Show-when-locked lets the
        // bar appear over the lock screen. TOP gravity with WRAP_CONTENT height pins it full-width
        // to the top edge.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        mWindowManager.addView(mOverView, params);
    }

    /**
     * Silences the tone, removes the overview and sends the code's response message back to the sender.
     */
    private void StopAlarm() {
        mMediaPlayer.release();
        mWindowManager.removeView(mOverView);
        // Clearing the reference lets onStartCommand accept the next alarm intent.
        mOverView = null;

        String response = mCodeToNumberModel.getResponseMessage();
        // No SMS goes out for a null or empty reply. The null arguments ask for no sent or
        // delivery callbacks.
        if (response != null && !response.equals("")) {
            SmsManager.getDefault().sendTextMessage(mSenderNumber, null, response, null, null);
        }

        // Reset before stopSelf, so the flag already reads false as the service goes away.
        MessageReciever.isAlarmRunning = false;
        stopSelf();
    }
}
