/*
 * Checks the history rows against the saved "Queries" string and the intents they start: tapping a
 * row, the long-press options, the per-row search icon and delete. start seeds Code 44 and a
 * history, then lays out the RecyclerView so the rows exist. layOut is run again after any change
 * that rebinds rows.
 */
package cymelix.numberidfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.hdodenhof.circleimageview.CircleImageView;

public class HistoryTest extends AppTestCase {

    MainActivity main;
    RecyclerView calls;

    void start(String queries) {
        prefs().edit().putString("Code", "44").putString("Queries", queries).commit();
        main = Robolectric.setupActivity(MainActivity.class);
        calls = main.findViewById(R.id.calls);
        layOut();
    }

    void layOut() {
        calls.measure(0, 0);
        calls.layout(0, 0, 480, 800);
    }

    /**
     * Long-press opens the options dialog; going by the asserts, option 0 calls, 1 sends a text, 2
     * searches and 3 deletes.
     */
    void chooseOption(int row, int option) {
        assertTrue(calls.getChildAt(row).performLongClick());
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(option);
    }

    @Test
    public void rowTapAndOptionsOpenSearchCallAndText() {
        start("020 7946 0000");
        // The saved entry is the local form, and the tap passes its international form to
        // SearchActivity.
        calls.getChildAt(0).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("+442079460000", search.getStringExtra("Number"));

        chooseOption(0, 2);
        assertEquals("+442079460000", shadowOf(main).getNextStartedActivity().getStringExtra("Number"));

        chooseOption(0, 0);
        // CALL_PHONE is not granted yet, so a toast shows and no call starts; the dial URI later
        // keeps the number as saved.
        assertEquals("Call Permissions Needed!!", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        chooseOption(0, 0);
        assertEquals("tel:020 7946 0000", shadowOf(main).getNextStartedActivity().getDataString());

        chooseOption(0, 1);
        assertEquals("020 7946 0000", shadowOf(main).getNextStartedActivity().getStringExtra("address"));
        // checkActivities(true) makes Robolectric refuse intents that no activity handles, so the
        // second text attempt reaches the not-found toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chooseOption(0, 1);
        assertEquals("Your Activity is not founded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchIconRefreshesRowNameAndAvatar() throws Exception {
        start("+442079460000");
        calls.getChildAt(0).findViewById(R.id.search).performClick();
        // Index 1 holds the only number; index 0 is the ad entry.
        waitUntil(() -> "Jane Example".equals(MainActivity.myNumbers.get(1).getCallerName()));
        layOut();
        View row = calls.getChildAt(0);
        assertEquals("Jane Example", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("+442079460000", ((TextView) row.findViewById(R.id.number)).getText().toString());
        waitUntil(() -> SearchTest.showsAvatar((CircleImageView) calls.getChildAt(0).findViewById(R.id.profile_image), 0xFF2E8B57));
    }

    @Test
    public void rowReboundBeforeItsAvatarLoadsKeepsThePlaceholder() throws Exception {
        start("+442079460000#+33142685300");
        calls.getChildAt(0).findViewById(R.id.search).performClick();
        // The list is null, +33..., +44..., and row 0 shows the last entry, index 2.
        waitUntil(() -> "Jane Example".equals(MainActivity.myNumbers.get(2).getCallerName()));
        layOut();
        View row = calls.getChildAt(0);
        // Rebinds row 0's holder to position 1 before its avatar has loaded; the late avatar must
        // not land on the reused row.
        MainActivity.adapter.bindViewHolder((CallAdapter.ViewHolder) calls.getChildViewHolder(row), 1);
        pass(1000);
        assertEquals("+33142685300", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertFalse(SearchTest.showsAvatar((CircleImageView) row.findViewById(R.id.profile_image), 0xFF2E8B57));
    }

    @Test
    public void deleteRemovesRowAndSavedEntryOnly() {
        // The deleted entry "+4420794" is a prefix of the next one; the expected result shows that
        // only the whole entry is removed and that its '#' stays.
        start("+4420794#+442079460000#+33142685300");
        chooseOption(0, 3);
        layOut();

        assertEquals("Succesufly Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("#+442079460000#+33142685300", prefs().getString("Queries", ""));
        // Two numbers plus the ad row remain.
        assertEquals(3, calls.getChildCount());
        assertEquals("+442079460000", ((TextView) calls.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}
