package cymelix.numberidfinder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import lookup.LookupServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Points the app at the lookup stand-in and clears the static state that outlives a test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startLookupServer() throws Exception {
        if (System.getProperty("lookup.server") == null)
            System.setProperty("lookup.server", "http://127.0.0.1:" + LookupServer.start(0).getAddress().getPort());
    }

    @Before
    public void resetStatics() throws Exception {
        MainActivity.Code = "";
        MainActivity.myNumbers.clear();
        MainActivity.adapter = null;
        MainActivity.NumbersList = null;
        SearchActivity.weHaveResults = false;
        CallReceiver.reversName = CallReceiver.info1 = CallReceiver.info2 = CallReceiver.avatar = "";
        PhonecallReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("code_settings", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, moving its clock, until done holds or ten seconds have passed. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper for the given time, in real time as well, so lookups can answer. */
    static void pass(int millis) throws InterruptedException {
        for (int i = 0; i < millis; i += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** True when nothing is left to run on the main looper, such as a poll that posts itself again. */
    static boolean nothingScheduled() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO);
    }
}
