/*
 * Drives the main, country-code, settings and search screens under Robolectric and checks what
 * each writes to the "code_settings" preferences and to MainActivity's static fields, and which
 * intents it starts. Every test starts from the statics that AppTestCase resets, so the
 * preferences each test commits are the only saved state it sees.
 */
package cymelix.numberidfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

public class AppTest extends AppTestCase {

    /**
     * Reads the name text of the row-th laid-out child; a row with no name view, such as the ad
     * row, gives null.
     */
    static String label(RecyclerView calls, int row) {
        TextView name = (TextView) calls.getChildAt(row).findViewById(R.id.name);
        return name == null ? null : name.getText().toString();
    }

    @Test
    public void startShowsSavedHistoryNewestOnTopWithAdRow() {
        // The empty entry between the two '#' is dropped when onCreate builds the list, so three
        // rows are expected: the two numbers and the ad row.
        prefs().edit().putString("Code", "44").putString("Queries", "+442079460000##+33142685300").commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView calls = main.findViewById(R.id.calls);
        // A fixed 480 by 800 measure and layout makes the RecyclerView create its child views;
        // without it getChildCount would stay at zero.
        calls.measure(0, 0);
        calls.layout(0, 0, 480, 800);

        assertEquals(3, calls.getChildCount());
        // onCreate adds the entries in reverse and the adapter shows the last entry on top, so the
        // rows keep the saved order: the first saved number is row 0, the second is row 1, and the
        // null entry added first is row 2.
        assertEquals("+442079460000", label(calls, 0));
        assertEquals("+33142685300", label(calls, 1));
        assertNull(label(calls, 2));
        assertEquals("44", MainActivity.Code);
        // The three permissions are asked for in onCreate, in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.CALL_PHONE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // onSearch never reads its View, so null is enough here.
        main.onSearch(null);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("", search.getStringExtra("Number"));
    }

    @Test
    public void firstRunChoosesCountry() {
        // No Code is saved, so onCreate starts CodeActivity and then asks for permissions;
        // getNextStartedActivity hands back the permission request first, which is the later of
        // the two starts.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(CodeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        CodeActivity code = Robolectric.setupActivity(CodeActivity.class);
        Spinner spinner = code.findViewById(R.id.spinner);
        // Finds the country by its label rather than by a fixed index, so the test keeps working
        // if the list order changes.
        int uk = 0;
        while (!spinner.getItemAtPosition(uk).equals("United Kingdom (+44)"))
            uk++;
        spinner.setSelection(uk);
        code.onSave(null);

        assertEquals("44", prefs().getString("Code", ""));
        // The spinner index is saved under this key; SettingsActivity reads it back in the next
        // test.
        assertEquals(uk, prefs().getInt("CodePosisiton", -1));
        assertEquals("44", MainActivity.Code);
    }

    @Test
    public void settingsRestoreAndSaveCountryAndNotifications() {
        // No AllowCallsNotification value is committed, yet the box is expected to start checked,
        // so a missing value counts as allowed.
        prefs().edit().putString("Code", "44").putInt("CodePosisiton", 5).commit();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        Spinner spinner = settings.findViewById(R.id.spinner);
        CheckBox allowCalls = settings.findViewById(R.id.allowCalls);
        assertEquals(5, spinner.getSelectedItemPosition());
        assertTrue(allowCalls.isChecked());

        spinner.setSelection(0);
        allowCalls.setChecked(false);
        settings.onSave(null);

        // Position 0 saves "93", and onSave also copies it into MainActivity.Code.
        assertEquals("93", prefs().getString("Code", ""));
        // The default of 1 makes this assert fail unless onSave actually wrote 0 for the unchecked
        // box.
        assertEquals(0, prefs().getInt("AllowCallsNotification", 1));
        assertEquals("93", MainActivity.Code);
    }

    @Test
    public void searchMenuOpensSettingsAndSharesTheApp() {
        prefs().edit().putString("Code", "44").commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onSearch(null);
        // Builds SearchActivity from the intent that onSearch started, so it sees the saved Code
        // and the empty Number extra.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ShadowActivity shadow = shadowOf(search);
        assertEquals(R.id.app_bar_search, shadow.getOptionsMenu().getItem(0).getItemId());

        search.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        search.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Sharing goes through a chooser, and the chooser keeps the real share intent in
        // EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Find out Who's Calling You with this Free App: "
                + "http://play.google.com/store/apps/details?id=cymelix.numberidfinder", share.getStringExtra(Intent.EXTRA_TEXT));

        search.onOptionsItemSelected(new RoboMenuItem(R.id.rate));
        // Rating opens the store through a market: URI that carries the app's package name.
        assertEquals("market://details?id=cymelix.numberidfinder", shadow.getNextStartedActivity().getDataString());
    }
}
