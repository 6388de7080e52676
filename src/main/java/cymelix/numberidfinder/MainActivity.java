/*
 * Shows the saved lookup history ("Queries", numbers joined by '#', newest first) newest on top,
 * with an ad row among the rows, and opens SearchActivity. Without a saved country code it opens
 * CodeActivity first. The static members are shared with the other screens, the adapter and the
 * call receiver.
 */
package cymelix.numberidfinder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    public static String Code = "";
    public static String PACKAGE_NAME;
    public static List<Call> myNumbers = new ArrayList<>();
    public static CallAdapter adapter;

    /**
     * The saved "Queries" string as it stands when the list shows; null until this activity has
     * run.
     */
    public static String NumbersList;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PACKAGE_NAME = getPackageName();

        prefs = getSharedPreferences("code_settings", Context.MODE_PRIVATE);
        Code = prefs.getString("Code", "").trim();
        if (Code.isEmpty()) {
            Intent settingsIntent = new Intent(this, CodeActivity.class);
            startActivity(settingsIntent);
        }

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.CALL_PHONE}, 1);

        // The adapter shows the list's last entry on top, so the newest number goes last; the
        // null entry is the ad row.
        myNumbers.clear();
        myNumbers.add(null);
        String[] numbers = prefs.getString("Queries", "").split("#");
        for (int i = numbers.length - 1; i >= 0; i--) {
            if (!numbers[i].trim().isEmpty())
                myNumbers.add(new Call(numbers[i]));
        }

        adapter = new CallAdapter(myNumbers, this);
        RecyclerView calls = findViewById(R.id.calls);
        calls.setLayoutManager(new LinearLayoutManager(this));
        calls.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SearchActivity and UpdateCall save new numbers straight to the preference.
        NumbersList = prefs.getString("Queries", "");
    }

    public void onSearch(View view) {
        Intent goSearch = new Intent(this, SearchActivity.class);
        goSearch.putExtra("Number", "");
        startActivity(goSearch);
    }

    /**
     * Accepts a number as a person types it: digits with spaces, dashes, dots, brackets or a
     * leading +.
     */
    public static boolean isValidNumber(String number) {
        return number != null && Patterns.PHONE.matcher(number).matches();
    }
}
