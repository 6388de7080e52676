/*
 * Turns the phone-state and new-outgoing-call broadcasts into the start and end of incoming,
 * outgoing and missed calls. The system makes a new receiver for each broadcast, so the call
 * state is kept in static fields between them.
 */
package cymelix.numberidfinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public abstract class PhonecallReceiver extends BroadcastReceiver {

    static int lastState = TelephonyManager.CALL_STATE_IDLE;
    static Date callStartTime;
    static boolean isIncoming;
    static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The dialled number comes first; the call starts when the line goes off hook.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr))
            state = TelephonyManager.CALL_STATE_RINGING;
        else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr))
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
    }

    protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    /**
     * Ringing starts an incoming call; off hook after ringing answers it, off hook from idle
     * starts an outgoing call; idle ends the call, as missed when it was still ringing.
     */
    private void onCallStateChanged(Context context, int state, String number) {
        if (state == lastState)
            return;
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState == TelephonyManager.CALL_STATE_RINGING)
                    onMissedCall(context, savedNumber, callStartTime);
                else if (isIncoming)
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                else
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                break;
        }
        lastState = state;
    }
}
