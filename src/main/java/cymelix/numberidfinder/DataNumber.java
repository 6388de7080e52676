/*
 * Looks up one number on the lookup server in the background and writes the answer into
 * SearchActivity's static views. doInBackground requests getData.php with the number as the num
 * query parameter and reads the whole body. It parses the body as a JSON array and takes the
 * Results field of the first object, plus info1, info2, Name and avatar when Results is non-empty.
 * onPostExecute then runs on the main thread and picks a display branch from the Results text.
 */
package cymelix.numberidfinder;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.squareup.picasso.Picasso;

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

public class DataNumber extends AsyncTask<Void,Void,Void> {
    String data = "";
    String Name = "";
    String dataResults = "";
    String Number = "";
    Context context;
    String Avatar="";
    String Info1="";
    String Info2="";

    public DataNumber(String number,Context context) {
        this.Number = number;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            URL url = new URL(System.getProperty("lookup.server", "https://reverse-lookup.example") + "/getData.php?num=" + Number);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line = "";
            while (line != null) {
                line = bufferedReader.readLine();
                data = data + line;
            }
            bufferedReader.close();


            JSONArray JA = new JSONArray(data);
            JSONObject JO = (JSONObject) JA.get(0);

            // get throws JSONException when a key is missing. Every exception here is printed and
            // swallowed, leaving dataResults empty unless it was already read.
            dataResults = JO.get("Results").toString();
            if(!dataResults.isEmpty()){
                Info1 = JO.get("info1").toString();
                Info2 = JO.get("info2").toString();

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
        // When Results is "true", the found name and the avatar are shown. The nouser drawable is
        // used when no avatar file is named.
        if (dataResults.equals("true")) {
            SearchActivity.mResults.setText(Name);
            SearchActivity.mOptions.setVisibility(View.VISIBLE);
            if (!Avatar.isEmpty())
                Picasso.with(context).load(SearchActivity.IMAGESFOLDER + Avatar).into(SearchActivity.mAvatar);
            else SearchActivity.mAvatar.setImageResource(R.drawable.nouser);
            SearchActivity.info1.setVisibility(View.VISIBLE);
            SearchActivity.info2.setVisibility(View.VISIBLE);
            SearchActivity.info1.setText(Info1);
            SearchActivity.info2.setText(Info2);

            SearchActivity.mProg.dismiss();
            SearchActivity.setHaveResults(true);
        } else if (dataResults.equals("false")) {
            SearchActivity.info1.setVisibility(View.VISIBLE);
            SearchActivity.info2.setVisibility(View.VISIBLE);
            SearchActivity.mResults.setText(Number);
            SearchActivity.info1.setText(Info1);
            SearchActivity.info2.setText(Info2);
            SearchActivity.mOptions.setVisibility(View.VISIBLE);
            SearchActivity.mProg.dismiss();
            SearchActivity.setHaveResults(true);

        }
        else{
            SearchActivity.mResults.setText("Searching...");
            SearchActivity.mOptions.setVisibility(View.INVISIBLE);
            SearchActivity.info1.setVisibility(View.GONE);
            SearchActivity.info2.setVisibility(View.GONE);
        }
    }


}
