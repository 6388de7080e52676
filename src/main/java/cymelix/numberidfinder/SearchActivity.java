/*
 * Looks up a phone number and shows the result, with shortcuts to call, text, save or share it.
 * onCreate first reads the stored country code; if none is saved it opens CodeActivity, skips all
 * view and ad setup and closes itself. A lookup can start from the launching intent, the keyboard's
 * Enter/Done key or the toolbar SearchView. Each of these resets the static result flag, blanks the
 * info views and calls askTheBot, which runs DataNumber and polls until the flag turns true.
 * Searched numbers are kept in the "Queries" preference and mirrored into MainActivity.myNumbers.
 */
package cymelix.numberidfinder;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.hdodenhof.circleimageview.CircleImageView;

public class SearchActivity extends AppCompatActivity {

    /**
     * Public static, so these views can be reached without an activity reference; each onCreate
     * overwrites them with the newest instance's views.
     */
    public static ProgressDialog mProg;
    private InterstitialAd mInterstitialAd;
    EditText mNumber;
    public static TextView mResults;
    private SharedPreferences prefs;
    public static TextView info1, info2;
    public static LinearLayout mOptions;
    public static CircleImageView mAvatar;

    public static String IMAGESFOLDER = System.getProperty("lookup.server", "https://numberlookup.example") + "/images/";

    private ImageButton call, sms, mAdd, share, search;

    /**
     * Country calling code read from the "code_settings" preference in onCreate; FixNumber puts it
     * in front of numbers that start with a single 0.
     */
    public String Code = "";

    /**
     * Polling flag for askTheBot: its retry loop keeps running until this becomes true through
     * setHaveResults. Being static, it is shared by every instance.
     */
    public static boolean weHaveResults = false;

    private AlphaAnimation buttonClick = new AlphaAnimation(1.0f, 0.8f);

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        prefs = getSharedPreferences("code_settings", Context.MODE_PRIVATE);
        // Trimmed so that a saved code made only of whitespace counts as missing.
        Code = prefs.getString("Code", "").trim();

        // Without a saved code, everything below is skipped, CodeActivity is started and this
        // screen, left without its views and ads, closes.
        if(Code.isEmpty()){
            Intent settingsIntent =  new Intent(this, CodeActivity.class);
            startActivity(settingsIntent);
            finish();
        }else {

            // Google AdMob
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // [END] Google AdMob

            // [START] View - Button
            mAdView.loadAd(adRequest);
            mNumber = findViewById(R.id.phoneNumber);
            mResults = findViewById(R.id.results);
            info1 = findViewById(R.id.text1);
            info2 = findViewById(R.id.text2);
            mAvatar = findViewById(R.id.avatar);
            mOptions = findViewById(R.id.options);
            // Hidden until a lookup succeeds; INVISIBLE keeps its layout space so the screen does
            // not shift.
            mOptions.setVisibility(View.INVISIBLE);

            call = findViewById(R.id.call);
            sms = findViewById(R.id.sms);
            mAdd = findViewById(R.id.add);
            search = findViewById(R.id.search);
            share = findViewById(R.id.share);

            info1.setText("");
            info2.setText("");

        // [START] Dialog
            mProg = new ProgressDialog(this);
        // [END] Dialog

        // [START] Get Number From Intent
            String SearchNbr = getIntent().getStringExtra("Number");
            // The launching intent must carry a "Number" extra. A non-empty value starts a lookup
            // at once with the number as given, without passing it through FixNumber.
            if(!SearchNbr.isEmpty()){

                mNumber.setText(SearchNbr);
                hideSoftKeyboard(this);

                // Cleared before asking, so the polling in askTheBot does not stop on a previous
                // search's result.
                setHaveResults(false);

                info1.setText("...");
                info2.setText("...");

                // Set Avatars
                mAvatar.setImageResource(R.drawable.nouser);
                mOptions.setVisibility(View.INVISIBLE);

                askTheBot(SearchNbr);
            }
        // [END] Get Number From Intent

            // Create the InterstitialAd and set the adUnitId.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));

            // Request InterstitialAd
            mInterstitialAd.loadAd(new AdRequest.Builder().build());

            mNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts either a hardware Enter key event or the IME Done action. Returning
                    // false lets the editor also apply its default handling.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                        // Validity is checked on the number normalised with MainActivity.Code,
                        // while onSearch normalises again with this activity's Code field.
                        if (MainActivity.isValidNumber(FixNumber(mNumber.getText().toString(), MainActivity.Code))){
                            onSearch();
                        }else{
                            Toast.makeText(SearchActivity.this, "Insert Valid Phone Number", Toast.LENGTH_SHORT).show();
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Records the raw typed text in the history before normalising it. It then resets the result
     * state and starts the lookup with the normalised number; the interstitial appears only if it
     * has finished loading.
     */
    public void onSearch(){
        hideSoftKeyboard(this);
        addQuery(mNumber.getText().toString());

        String number = FixNumber(mNumber.getText().toString(), Code);

        setHaveResults(false);

        mResults.setText("Searching...");
        // The info lines are hidden (GONE) here, whereas the other search paths leave them visible
        // with "..." placeholders.
        info1.setVisibility(View.GONE);
        info2.setVisibility(View.GONE);

        // Set Avatars
        mAvatar.setImageResource(R.drawable.nouser);

        if (!number.isEmpty()) {
            mOptions.setVisibility(View.INVISIBLE);

            askTheBot(number);
            if (mInterstitialAd.isLoaded())
                mInterstitialAd.show();

        }else {
            Toast.makeText(this, "Number is required!!", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Shows a progress dialog that a touch outside cannot cancel, starts one DataNumber task
     * immediately, then schedules another every 500 ms. Each tick re-posts itself while
     * HaveResults() is false and the dialog shows, so cancelling it ends the poll. If the flag is
     * set at 1.2 s, tasks run at 0, 500, 1000 and 1500 ms, and the 1500 ms tick posts no further
     * run. A new search ends the previous search's poll.
     */
    public void askTheBot(final String number){
        mProg.setCanceledOnTouchOutside(false);
        mProg.setMessage("Searching...");
        mProg.show();

        DataNumber process = new DataNumber(number, this);
        process.execute();

        // Repeat the lookup every 500 ms until results arrive
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                DataNumber process = new DataNumber(number, SearchActivity.this);
                process.execute();

                if (!HaveResults() && mProg.isShowing())
                    handler.postDelayed(this, 500);
            }
        }, 500);

    }

    /**
     * Dials the raw text in mNumber with ACTION_CALL. If CALL_PHONE is not granted, this tap only
     * requests it (request code 10) and places no call.
     */
    public void onCall(View view){
        call.startAnimation(buttonClick);
        if (mInterstitialAd.isLoaded())
            mInterstitialAd.show();

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" +mNumber.getText().toString()));

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 10);
        }else {
            try {
                startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(),"Your Activity is not founded",Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onSms(View view){
        sms.startAnimation(buttonClick);
        if (mInterstitialAd.isLoaded())
            mInterstitialAd.show();

        // Opens a messaging app by MIME type, with the number passed in the "address" extra.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", mNumber.getText().toString());

        try {
            startActivity(smsIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),"Your Activity is not founded",Toast.LENGTH_SHORT).show();
        }
    }

    public void onAdd(View view){
        mAdd.startAnimation(buttonClick);
        if (mInterstitialAd.isLoaded())
            mInterstitialAd.show();

        Intent contactIntent = new Intent(Intent.ACTION_INSERT);
        contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        // Prefills the new contact with the result text as its name and the raw typed number; the
        // request code is 1.
        contactIntent
                .putExtra(ContactsContract.Intents.Insert.NAME, mResults.getText().toString())
                .putExtra(ContactsContract.Intents.Insert.PHONE, mNumber.getText().toString());

        startActivityForResult(contactIntent, 1);
    }

    public void onShare(View view){
        share.startAnimation(buttonClick);
        if (mInterstitialAd.isLoaded())
            mInterstitialAd.show();

        // Shared text has the form "<result text> : <typed number>".
        String shareapp = mResults.getText().toString()+" : "+mNumber.getText().toString();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareapp);
        shareIntent.setType("text/plain");

        startActivity(Intent.createChooser(shareIntent, "Select:"));
    }

    public void onSearchWeb(View view){
        // The page address is built from the raw typed text, not the normalised number.
        startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("https://numberlookup.example/number/"+ mNumber.getText().toString()+".html")));
    }

    /**
     * Converts a number to international form: keeps a leading plus, drops every non-digit, then
     * turns a 00 prefix into + and a single 0 into + followed by Code. "+44 (20) 12" gives
     * "+442012", "0044-20" gives "+4420", "020 7" with Code "44" gives "+44207", and "123" gives
     * "+123". A null input returns an empty string.
     */
    private String FixNumber(String phoneNumber, String Code){
        String myNumber = "";
        if (phoneNumber != null){
            Boolean plus = false;
            if (phoneNumber.startsWith("+"))
                plus=true;

            myNumber = phoneNumber.replaceAll("\\D+","");
            // restore the plus if the number started with one
            if(plus == true)
                myNumber = "+"+myNumber;

            // 00XXX -> +XXX, 0XXX -> +<country code>XXX
            if(myNumber.startsWith("00"))
                myNumber = "+"+myNumber.substring(2);

            // Checked after the 00 rule, so a "00..." number is never also treated as having a
            // national 0 prefix.
            if(myNumber.startsWith("0"))
                myNumber = "+"+Code+myNumber.substring(1);

            if(myNumber.startsWith("+") == false)
                myNumber = "+"+myNumber;

        }
        return myNumber;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Unlike the Enter path, this validates the raw query and only then normalises it
                // with MainActivity.Code for the lookup.
                if (MainActivity.isValidNumber(query)){

                    setHaveResults(false);

                    info1.setText("...");
                    info2.setText("...");

                    // Set Avatars
                    mAvatar.setImageResource(R.drawable.nouser);
                    mOptions.setVisibility(View.INVISIBLE);

                    askTheBot(FixNumber(query, MainActivity.Code));

                }else{
                    Toast.makeText(SearchActivity.this, "Please Insert Valid Phone Number!!", Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.rate:
                // Tries the store app first; if no activity handles the market URI, it falls back
                // to the web store page.
                Uri uri = Uri.parse("market://details?id=" + MainActivity.PACKAGE_NAME);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                // NO_HISTORY keeps the store out of this task's back stack; NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivity.PACKAGE_NAME)));
                }
                return true;
            case R.id.privacy:
                if (mInterstitialAd.isLoaded())
                    mInterstitialAd.show();

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://numberlookup.example/policy.php"));
                startActivity(browserIntent);
                return true;
            case R.id.share:
                shareApp();
                return true;
            case R.id.settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void shareApp(){
        if (mInterstitialAd.isLoaded())
            mInterstitialAd.show();

        String shareapp = "Find out Who's Calling You with this Free App: " +
                "http://play.google.com/store/apps/details?id="+MainActivity.PACKAGE_NAME;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareapp);
        shareIntent.setType("text/plain");

        startActivity(Intent.createChooser(shareIntent, "Select:"));
    }

    /**
     * Static setter for the flag that ends or restarts the polling in askTheBot.
     */
    public static void setHaveResults(boolean have){
        weHaveResults =  have;
    }

    public boolean HaveResults(){
        return weHaveResults;
    }

    @Override
    public void onBackPressed() {
        if (mInterstitialAd.isLoaded())
            mInterstitialAd.show();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Prepends the number to the '#'-separated "Queries" string, so "555#123" plus "999" becomes
     * "999#555#123". It also adds a Call to MainActivity's list and refreshes that list's adapter.
     * Nothing happens when the text is already one of the saved entries.
     */
    public void addQuery(String nbr){

        String NumbersList = prefs.getString("Queries", "").trim();

        // Only add numbers that are not saved yet
        if(!("#"+NumbersList+"#").contains("#"+nbr+"#")) {
            NumbersList = nbr+"#"+NumbersList;

            // Save Numbers List
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Queries", NumbersList);
            editor.commit();

            // Save object
            MainActivity.myNumbers.add(new Call(nbr));
            MainActivity.adapter.notifyDataSetChanged();
        }
    }

    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Focuses mNumber first so that getCurrentFocus returns a view whose window token
        // identifies the keyboard to hide.
        mNumber.requestFocus();
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
}
