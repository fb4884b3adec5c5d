/*
 * Drives the SMS alarm under Robolectric. A GSM deliver PDU is broadcast as SMS_RECEIVED, and
 * MessageReciever is expected to start AlarmOverViewService only for an active stored code sent
 * from one of that code's contact numbers. The test then builds the service by hand and checks
 * four things: it loops the code's tone on the alarm stream; it adds an overlay naming the sender
 * and the code; and on the stop button it ends the player and removes the overlay. It also texts
 * the code's response message back to the sender and clears MessageReciever.isAlarmRunning.
 */
package com.tellevex.busycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsAlarmTest {
    /**
     * Tone of both stored codes; setup registers it with ShadowMediaPlayer so that playing it can
     * succeed.
     */
    private static final String TONE = "content://media/internal/audio/media/7";
    private Application app;
    /**
     * The create listener in setup fills this with every MediaPlayer made during a test, which is
     * how a test reaches the service's player.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void storeCodes() {
        app = RuntimeEnvironment.getApplication();
        // The flag is static and outlives a test, so it is reset here; otherwise an alarm left
        // running would make the receiver refuse every SMS.
        MessageReciever.isAlarmRunning = false;
        // ShadowMediaPlayer needs media info for a data source before it can play it; here a 3000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(TONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        CodeToNumberModel help = new CodeToNumberModel("Help", new ArrayList<Contact>(Arrays.asList(
                new Contact("Ann", "+4915112345", null), new Contact("Bob", "+4915154321", null))), true, TONE, "On my way");
        CodeToNumberModel quiet = new CodeToNumberModel("Quiet", new ArrayList<Contact>(Arrays.asList(
                new Contact("Ann", "+4915112345", null))), false, TONE, "Later");
        // Stores both codes in their text form under SHARED_CODE. Commit writes them at once,
        // before any SMS is sent.
        app.getSharedPreferences("SHARED_CODE", Context.MODE_PRIVATE).edit()
                .putString("SHARED_CODE", new EmergencyListModel(new ArrayList<CodeToNumberModel>(Arrays.asList(help, quiet))).toString())
                .commit();
    }

    private Intent receiveSms(String from, String text) {
        // encodedMessage holds only the TPDU, without the service centre address that the
        // receiver's pdus are expected to start with.
        byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, from, text, System.currentTimeMillis()).encodedMessage;
        byte[] pdu = new byte[tpdu.length + 1]; // led by an empty service centre address
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        // The broadcast is delivered on the main looper, and the receiver runs only when the
        // looper idles, before the check for a started service.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when the receiver started no service.
        return shadowOf(app).getNextStartedService();
    }

    private List<View> overviews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void codeFromTrustedNumberRingsShowsAndRepliesOnStop() {
        Intent started = receiveSms("+4915154321", "Help");
        assertEquals(AlarmOverViewService.class.getName(), started.getComponent().getClassName());
        // While the first alarm is still flagged as running, the same code from the same number
        // starts nothing.
        assertNull("one alarm at a time", receiveSms("+4915154321", "Help"));

        // Robolectric does not run a started service on its own, so it is built here with the
        // intent the receiver sent.
        Robolectric.buildService(AlarmOverViewService.class, started).create().startCommand(0, 1);
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());

        View overview = overviews().get(0);
        String shown = ((TextView) overview.findViewById(R.id.textView_alarm)).getText().toString();
        assertTrue(shown, shown.contains("Bob") && shown.contains("+4915154321") && shown.contains("Help"));

        overview.findViewById(R.id.button_stopalarm).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(overviews().isEmpty());
        ShadowSmsManager.TextSmsParams reply = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+4915154321", reply.getDestinationAddress());
        assertEquals("On my way", reply.getText());
        assertFalse(MessageReciever.isAlarmRunning);

        // Once stopped, a new alarm can start, here from the code's other contact.
        assertEquals(AlarmOverViewService.class.getName(), receiveSms("+4915112345", "Help").getComponent().getClassName());
    }

    @Test
    public void refusesDisabledCodeUnknownSenderAndOtherText() {
        // Each SMS fails one condition in turn: the code is disabled, the sender is no contact, or
        // the text is no code.
        assertNull(receiveSms("+4915112345", "Quiet"));
        assertNull(receiveSms("+4917000000", "Help"));
        assertNull(receiveSms("+4915112345", "Hello"));
        assertFalse(MessageReciever.isAlarmRunning);
    }
}
