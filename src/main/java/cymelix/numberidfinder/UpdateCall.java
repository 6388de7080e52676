/*
 * Fetches lookup data for one number off the main thread and applies it on the main thread.
 * doInBackground reads the whole HTTP response, parses the first object of a JSON array and keeps
 * its fields. onPostExecute then uses the position to choose its work: either it fills
 * CallReceiver's static fields and the saved history, or it replaces one row of MainActivity's
 * list.
 */
package cymelix.numberidfinder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCall extends AsyncTask<Void, Void, Void> {

    String Number, data="", dataResults="", Name="", Avatar="", info1, info2;
    Context Ctx;

    SharedPreferences prefs;
    String[] Numbers;
    String NumbersList;

    int position;

    /**
     * Uses 1000 as the marker for the CallReceiver mode checked in onPostExecute; the other
     * constructor targets the list row at the given position.
     */
    public UpdateCall(String number, Context ctx){
        Number = number;
        Ctx = ctx;
        position = 1000;
    }

    public UpdateCall(String number, Context ctx, int position){
        Number = number;
        Ctx = ctx;
        this.position = position;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            URL url = new URL(System.getProperty("lookup.server", "https://numberlookup.example") + "/getData.php?num="+ Number);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            // Reads until readLine returns null, joining the lines with no separator.
            while(line != null){
                line = bufferedReader.readLine();

                data = data + line;
            }
            bufferedReader.close();

            JSONArray jsonArray = new JSONArray(data);
            JSONObject JO = (JSONObject) jsonArray.get(0);

            // "Results" is compared with "true" and "false" later; the other fields are read only
            // when it is non-empty. An error raised before this line is only printed and leaves
            // dataResults empty, so onPostExecute matches neither branch.
            dataResults = JO.get("Results").toString();

            if(!dataResults.isEmpty()) {
                info1 = JO.get("info1").toString();
                info2 = JO.get("info2").toString();
                Name = JO.get("Name").toString();
                Avatar = JO.get("avatar").toString();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        prefs = Ctx.getSharedPreferences("code_settings", Context.MODE_PRIVATE);

        // Save Numbers List
        SharedPreferences.Editor editor = prefs.edit();
        // Get Old numbers
        String NumbersList = MainActivity.NumbersList;


        // A position of 1000 means no list row, so the result goes to CallReceiver and the history
        // instead.
        if (position == 1000){
            if(dataResults.equals("true")) {

                CallReceiver.reversName = Name;
                CallReceiver.info1 = info1;
                CallReceiver.info2 = info2;
                CallReceiver.avatar = Avatar;


                // Only add numbers that are not saved yet
                if(NumbersList != null && !("#"+NumbersList+"#").contains("#"+Number+"#")) {
                    // Appends to the end of the list with '#', whereas SearchActivity.addQuery
                    // prepends; a number that is already an entry is not added again.
                    NumbersList = NumbersList+"#"+Number;
                    editor.putString("Queries", NumbersList);
                    editor.commit();

                    MainActivity.myNumbers.add(new Call(Name, Number, "true", Avatar));
                    MainActivity.adapter.notifyDataSetChanged();
                }

            }else if (dataResults.equals("false")){
                // When nothing is found, the number itself stands in as the name shown.
                CallReceiver.reversName = Number;
                CallReceiver.info1 = info1;
                CallReceiver.info2 = info2;

                // Only add numbers that are not saved yet
                if(NumbersList != null && !("#"+NumbersList+"#").contains("#"+Number+"#")) {

                    NumbersList = NumbersList+"#"+Number;

                    editor.putString("Queries", NumbersList);
                    editor.commit();

                    MainActivity.myNumbers.add(new Call(Number));
                    MainActivity.adapter.notifyDataSetChanged();
                }
            }
            // Keeps the shared string in step with what was saved, so the next call appends to it.
            MainActivity.NumbersList = NumbersList;
        }else{
            // Keeps the existing row's number and replaces its Call; a "false" result sets the
            // name and avatar to empty strings.
            String nbr = MainActivity.myNumbers.get(position).getPhNumber();
            if(dataResults.equals("true")) {

                MainActivity.adapter.callList.set(position, new Call(Name, nbr, "true", Avatar));

            }else if (dataResults.equals("false")){
                MainActivity.adapter.callList.set(position, new Call("", nbr, "true", ""));
            }
            // The refresh runs even when Results matched neither value.
            MainActivity.adapter.notifyDataSetChanged();
        }

    }
}
