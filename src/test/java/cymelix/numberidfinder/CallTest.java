/*
 * Sends phone-state and outgoing-call broadcasts through Robolectric's application and checks the
 * overlay windows, CallReceiver's static fields and the saved history that follow. The main looper
 * is idled after each broadcast, and PhonecallReceiver's static state carries from one step to the
 * next, as it would between real broadcasts. The local lookup server that AppTestCase starts
 * answers over HTTP, so results are awaited with waitUntil or pass instead of being read at once.
 */
package cymelix.numberidfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class CallTest extends AppTestCase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The overlay windows that CallReceiver has added. */
    static List<View> overlays() {
        // Robolectric's window-manager shadow lists every added view; an overlay is told apart
        // from other views by the phNumber view it holds.
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.phNumber) != null)
                overlays.add(view);
        }
        return overlays;
    }

    static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    /**
     * The number extra is read only on the ringing path, so callers pass null for idle and off
     * hook; idle() runs the queued broadcast delivery before the test goes on.
     */
    static void phoneState(String state, String number) {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(app().getMainLooper()).idle();
    }

    @Test
    public void ringingKnownNumberShowsOverlayAndAddsToHistory() throws Exception {
        prefs().edit().putString("Code", "44").commit();
        Robolectric.setupActivity(MainActivity.class);
        // With Code 44 the local "020 7946 0000" becomes "+442079460000", as the asserts on the
        // saved history and the search intent show.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "020 7946 0000");
        View overlay = overlays().get(0);
        // The overlay appears before the lookup answers, with the operator field reading
        // "Loading..." until then.
        assertEquals("Loading...", text(overlay, R.id.operator));
        waitUntil(() -> text(overlay, R.id.phNumber).equals("Jane Example"));

        assertEquals("BT", text(overlay, R.id.operator));
        assertEquals("United Kingdom", text(overlay, R.id.country));
        // The history was empty, so the saved string is a '#' followed by the international form.
        assertEquals("#+442079460000", prefs().getString("Queries", ""));
        waitUntil(() -> SearchTest.showsAvatar(overlay.findViewById(R.id.profile_image), 0xFF2E8B57));

        // Tapping the name is expected to open SearchActivity with the international number and to
        // remove the overlay.
        overlay.findViewById(R.id.phNumber).performClick();
        Intent search = shadowOf(app()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("+442079460000", search.getStringExtra("Number"));
        assertEquals(0, overlays().size());
    }

    @Test
    public void callStatesStartAndEndCalls() throws Exception {
        // No MainActivity runs in this test, so only the receiver's fields are checked.
        prefs().edit().putString("Code", "44").commit();
        // Missed: ringing then idle leaves the looked-up name in place.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "020 7946 0000");
        waitUntil(() -> CallReceiver.reversName.equals("Jane Example"));
        // Idle straight after ringing takes PhonecallReceiver's missed-call branch, which leaves
        // the looked-up fields set.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("Jane Example", CallReceiver.reversName);

        // Answered and ended: off hook after ringing starts no outgoing call; idle clears the fields.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "020 7946 0000");
        // lastState is RINGING, so the OFFHOOK case skips the outgoing branch and isIncoming stays
        // true for the idle that follows.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        waitUntil(() -> CallReceiver.info1.equals("BT"));
        // The missed call's overlay is still there, so the answered call adds the second one.
        assertEquals(2, overlays().size());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Idle after off hook, with isIncoming true, reaches onIncomingCallEnded; the four fields
        // are expected to be empty after it.
        assertEquals("", CallReceiver.reversName + CallReceiver.info1 + CallReceiver.info2 + CallReceiver.avatar);

        // Outgoing: the dialled number, then off hook; close removes its overlay.
        app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+12025550143"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The third overlay, index 2, belongs to the outgoing call.
        View overlay = overlays().get(2);
        waitUntil(() -> text(overlay, R.id.phNumber).equals("John Sample"));
        overlay.findViewById(R.id.close).performClick();
        // Close removes only its own overlay and leaves the two earlier ones.
        assertEquals(2, overlays().size());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("", CallReceiver.reversName);
    }

    @Test
    public void callersAreAddedToTheSavedHistory() throws Exception {
        prefs().edit().putString("Code", "44").putString("Queries", "+33142685300").commit();
        Robolectric.setupActivity(MainActivity.class);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "020 7946 0999");
        // A number with no name found comes back as its international form in reversName.
        waitUntil(() -> CallReceiver.reversName.equals("+442079460999"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "020 7946 0000");
        waitUntil(() -> CallReceiver.reversName.equals("Jane Example"));
        // Gives the second call's save time to reach the preferences before the check.
        pass(1000);
        // The history was not empty, so each caller is appended after a '#' without a leading one;
        // the list holds the ad entry and three numbers, four in all.
        assertEquals("+33142685300#+442079460999#+442079460000", prefs().getString("Queries", ""));
        assertEquals(4, MainActivity.myNumbers.size());
    }

    @Test
    public void pollForANamelessCallerEndsWithTheCall() throws Exception {
        prefs().edit().putString("Code", "44").commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "020 7946 0001");
        waitUntil(() -> CallReceiver.info1.equals("BT"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        pass(1000);
        // A second after idle no task is queued, so the repeating lookup for a number without a
        // name stopped with the call.
        assertTrue(nothingScheduled());
    }

    @Test
    public void noOverlayWhenNotificationsAreOff() throws Exception {
        // With the flag at 0 the lookup still runs, but no overlay window is added.
        prefs().edit().putString("Code", "44").putInt("AllowCallsNotification", 0).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "020 7946 0000");
        waitUntil(() -> CallReceiver.reversName.equals("Jane Example"));
        assertEquals(0, overlays().size());
    }

    @Test
    public void countryCodeComesFromSimWhenNoneIsSaved() {
        // With no saved Code and no SIM country, the receiver shows a toast and adds no overlay.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "020 7946 0000");
        assertEquals("Add Country in Reverse Phone Settings", ShadowToast.getTextOfLatestToast());
        assertEquals(0, overlays().size());
        // Idle resets lastState, so the next ringing counts as a new state change.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // Once the SIM country is set, the number is converted and shown right away, before any
        // lookup answers.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "020 7946 0000");
        assertEquals("+442079460000", text(overlays().get(0), R.id.phNumber));
    }

    @Test
    public void unknownCallerBeforeAppHasRunShowsTheNumber() throws Exception {
        // MainActivity never runs here, so NumbersList stays null, and the test expects the
        // history to stay empty.
        prefs().edit().putString("Code", "44").commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "020 7946 0999");
        View overlay = overlays().get(0);
        waitUntil(() -> CallReceiver.reversName.equals("+442079460999"));
        // An extra second of looper time checks that nothing later replaces the number shown.
        shadowOf(app().getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("+442079460999", text(overlay, R.id.phNumber));
        assertTrue(prefs().getString("Queries", "").isEmpty());
    }
}
