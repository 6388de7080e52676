/*
 * Opens SearchActivity with Code 44 and checks number lookups from the typed field and from the
 * toolbar search, the rejection of bad input, the polling that goes on while the lookup server
 * fails, and the result buttons. Results arrive over HTTP and land in SearchActivity's static
 * views, so the tests read those fields after waitUntil or pass.
 */
package cymelix.numberidfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestCase {

    /** Starts the app with code 44 and opens SearchActivity as MainActivity's button does. */
    static SearchActivity open(String number) {
        prefs().edit().putString("Code", "44").commit();
        Robolectric.setupActivity(MainActivity.class);
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("Number", number));
        // Robolectric's getCurrentFocus answers only what the test sets; hideSoftKeyboard reads it.
        shadowOf(search.get()).setCurrentFocus(new View(RuntimeEnvironment.getApplication()));
        return search.setup().get();
    }

    /** True once Picasso has put the stand-in's avatar image (a solid circle) in the view. */
    static boolean showsAvatar(ImageView view, int color) {
        // Samples a single pixel at (24, 24) and compares it with the given ARGB value.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(24, 24) == color;
    }

    static void type(SearchActivity search, String text) {
        EditText number = search.findViewById(R.id.phoneNumber);
        number.setText(text);
        // The DONE editor action is what starts the lookup from the typed field.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void typedNumberIsLookedUpAndSaved() throws Exception {
        SearchActivity search = open("");
        type(search, "020 7946 0000");
        waitUntil(() -> SearchActivity.mResults.getText().toString().equals("Jane Example")
                && showsAvatar(SearchActivity.mAvatar, 0xFF2E8B57));

        assertEquals("BT", SearchActivity.info1.getText().toString());
        assertEquals("United Kingdom", SearchActivity.info2.getText().toString());
        assertEquals(View.VISIBLE, SearchActivity.mOptions.getVisibility());
        assertFalse(SearchActivity.mProg.isShowing());
        // The typed search saves the number as it was typed, followed by a '#', and adds it at the
        // end of myNumbers, which is the top row.
        assertEquals("020 7946 0000#", prefs().getString("Queries", ""));
        assertEquals("020 7946 0000", MainActivity.myNumbers.get(MainActivity.myNumbers.size() - 1).getPhNumber());
    }

    @Test
    public void unknownNumberFromToolbarSearchShowsTheNumber() throws Exception {
        SearchActivity search = open("");
        // The toolbar path converts the number with Code 44, as the "+44" result shows.
        SearchView searchView = (SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.app_bar_search).getActionView();
        searchView.setQuery("020 7946 0999", true);
        waitUntil(() -> !SearchActivity.mProg.isShowing());

        assertEquals("+442079460999", SearchActivity.mResults.getText().toString());
        // An unknown number leaves info1 empty but still shows the options.
        assertEquals("", SearchActivity.info1.getText().toString());
        assertEquals(View.VISIBLE, SearchActivity.mOptions.getVisibility());
    }

    @Test
    public void newSearchEndsThePollOfTheOldOneAndCancelEndsAFailingPoll() throws Exception {
        SearchActivity search = open("+33142685300");
        waitUntil(() -> SearchActivity.mResults.getText().toString().equals("Cafe Exemple"));
        String server = System.getProperty("lookup.server");
        try {
            // The lookup URL now points at port 1 on the loopback address, so requests for the new
            // number fail and the poll keeps retrying.
            System.setProperty("lookup.server", "http://127.0.0.1:1");
            type(search, "+442079460000");
            pass(600);
            // Putting the working server back lets the poll that is still retrying get the answer,
            // while the earlier number's poll is expected to have stopped.
            System.setProperty("lookup.server", server);
            pass(1500);
            assertEquals("Jane Example", SearchActivity.mResults.getText().toString());

            System.setProperty("lookup.server", "http://127.0.0.1:1");
            type(search, "+12025550143");
            pass(600);
            // Cancelling the progress dialog is expected to end the failing poll, so nothing is
            // left scheduled.
            SearchActivity.mProg.cancel();
            pass(600);
            assertTrue(nothingScheduled());
        } finally {
            System.setProperty("lookup.server", server);
        }
    }

    @Test
    public void withoutCodeItOpensTheCodeScreenAndCloses() {
        // No Code is saved here, so the activity is expected to open CodeActivity and finish
        // itself.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("Number", "")).setup().get();
        assertEquals(CodeActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertTrue(search.isFinishing());
    }

    @Test
    public void invalidEntryGivesToastAndNoLookup() {
        SearchActivity search = open("");
        // "abc" fails the check on the typed field; the toolbar uses a different toast text for
        // the same kind of failure.
        type(search, "abc");
        assertEquals("Insert Valid Phone Number", ShadowToast.getTextOfLatestToast());

        SearchView searchView = (SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.app_bar_search).getActionView();
        searchView.setQuery("+", true);
        assertEquals("Please Insert Valid Phone Number!!", ShadowToast.getTextOfLatestToast());
        assertFalse(SearchActivity.mProg.isShowing());
        // Neither rejected entry reaches the saved history.
        assertEquals("", prefs().getString("Queries", ""));
    }

    @Test
    public void resultButtonsCallTextAddShareAndSearchTheWeb() throws Exception {
        SearchActivity search = open("+442079460000");
        waitUntil(() -> SearchActivity.mResults.getText().toString().equals("Jane Example"));
        ShadowActivity shadow = shadowOf(search);

        search.findViewById(R.id.call).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // The call button asks for CALL_PHONE with request code 10 while the permission is
        // missing.
        assertEquals(10, shadow.getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        search.findViewById(R.id.call).performClick();
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+442079460000", call.getDataString());

        search.findViewById(R.id.sms).performClick();
        assertEquals("+442079460000", shadow.getNextStartedActivity().getStringExtra("address"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        search.findViewById(R.id.sms).performClick();
        assertEquals("Your Activity is not founded", ShadowToast.getTextOfLatestToast());
        // Turns the activity check off again so the intents that follow resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        search.findViewById(R.id.add).performClick();
        Intent contact = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        // The contact-insert intent carries the looked-up name and the international number.
        assertEquals("Jane Example", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+442079460000", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        search.findViewById(R.id.share).performClick();
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Shared text is the name, " : ", then the number.
        assertEquals("Jane Example : +442079460000", share.getStringExtra(Intent.EXTRA_TEXT));

        search.findViewById(R.id.search).performClick();
        // The web-search button opens a URL built from the international number.
        assertEquals("https://numberlookup.example/number/+442079460000.html", shadow.getNextStartedActivity().getDataString());
    }
}
