/*
 * Lets the user pick a country from the CountryCodes array and stores its dial code. Each
 * comma-separated entry supplies the dial code first and the display name third, shown in the
 * spinner as "name (+code)". The labels are built in array order, so the selected spinner position
 * indexes straight back into myCountries.
 */
package cymelix.numberidfinder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

public class CodeActivity extends AppCompatActivity {
    Spinner mSpinner;
    String[] myCountries;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);


        myCountries = getResources().getStringArray(R.array.CountryCodes);
        String[] SpinnerCountries = new String[myCountries.length];
        mSpinner = findViewById(R.id.spinner);

        for (int i = 0; i < myCountries.length; i++) {
            String[] g = myCountries[i].split(",");
            SpinnerCountries[i] =g[2] + " (+"+g[0]+")";
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,SpinnerCountries);
        adapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);


    }

    /**
     * Saves the dial code under Code and the spinner position under CodePosisiton with a
     * synchronous commit. It then sets MainActivity.Code so code reading that field sees the new
     * value at once. CallReceiver.GetCountryZipCode prefers this saved Code over the SIM country.
     */
    public void onSave(View v){
        SharedPreferences prefs = this.getSharedPreferences("code_settings",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int pos = mSpinner.getSelectedItemPosition();
        String[] code = myCountries[pos].split(",");

        editor.putString("Code",code[0]);
        editor.putInt("CodePosisiton",pos);
        editor.commit();
        MainActivity.Code=code[0];
        Toast.makeText(this,"Great : Country Saved",Toast.LENGTH_SHORT).show();

    }
}
