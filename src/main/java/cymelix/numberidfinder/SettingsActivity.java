/*
 * Lets the user pick a country calling code and turn call notifications on or off, saving both to
 * the "code_settings" preferences that SearchActivity reads. onCreate fills the spinner from the
 * CountryCodes array and restores the saved position and checkbox. onSave writes them back and
 * also updates MainActivity.Code in memory.
 */
package cymelix.numberidfinder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity {

    CheckBox allowCalls;
    Spinner mSpinner;
    SharedPreferences prefs;

    String[] myCountries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getSharedPreferences("code_settings", Context.MODE_PRIVATE);
        allowCalls = findViewById(R.id.allowCalls);

        // When nothing is saved yet, the first spinner entry is selected and notifications are on
        // (1).
        int Pos = prefs.getInt("CodePosisiton", 0);
        int AllowCallsNotification = prefs.getInt("AllowCallsNotification", 1);

        myCountries = getResources().getStringArray(R.array.CountryCodes);
        String[] g, SpinnerCountries = new String[myCountries.length];

        mSpinner = findViewById(R.id.spinner);

        for(int i=0; i< myCountries.length;i++){
            // Each CountryCodes entry is comma-separated, with the dialling code at index 0 and
            // the label at index 2, so an entry "a,b,c" is shown as "c (+a)".
            g = myCountries[i].split(",");
            SpinnerCountries[i] = g[2]+" (+"+g[0]+")";
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,  SpinnerCountries);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setSelection(Pos);

        if(AllowCallsNotification == 1)
            allowCalls.setChecked(true);
        else
            allowCalls.setChecked(false);
    }

    public void onSave(View view){
        int val = 0;
        if(allowCalls.isChecked())
            val = 1;

        SharedPreferences.Editor editor = prefs.edit();

        // The saved position restores the spinner selection, while the code at index 0 is what
        // FixNumber prefixes; both come from the same array entry.
        int pos = mSpinner.getSelectedItemPosition();
        String[] Code = myCountries[pos].split(",");

        MainActivity.Code = Code[0];

        editor.putString("Code", Code[0]);
        editor.putInt("CodePosisiton", pos);
        // Stored as 1 or 0 rather than a boolean, to match the getInt read in onCreate.
        editor.putInt("AllowCallsNotification", val);
        editor.commit();

        Toast.makeText(this, "Settings Saved", Toast.LENGTH_SHORT).show();
    }
}
