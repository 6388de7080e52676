/*
 * Reacts to call starts and ends reported through PhonecallReceiver. At each start it clears the
 * shared lookup result and normalizes the number with the country code. When a network is present,
 * it starts an UpdateCall lookup. If a country code is known and the setting allows it, it also
 * puts a floating overlay at the top of the screen. The overlay polls every 500 ms until
 * reversName is filled, then shows the name, the two info lines and the avatar. Call ends clear
 * the shared result again.
 */
package cymelix.numberidfinder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {
    String Code;
    String Number;
    /**
     * The overlay poll reads results only from these four statics. Being static, they are shared
     * by every receiver instance and by any other code that writes them. Each call start and end
     * resets them to empty.
     */
    public static String avatar="";
    public static String reversName="";
    public static String info1="";
    public static String info2="";
    SharedPreferences prefs;
    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start)
    {
        Code = GetCountryZipCode(ctx);
        Number = FixNumber(number, Code);
        info1="";
        reversName="";
        info2="";
        avatar="";
        Code = GetCountryZipCode(ctx);
        Number = FixNumber(number, Code);
        // Without a network, neither the lookup nor the overlay starts. An empty Code, meaning no
        // saved country and no SIM match, still lets the lookup run but suppresses the overlay.
        // The overlay receives the raw number.
        if (isNetworkConnected(ctx)) {
            UpdateCall num = new UpdateCall(Number, ctx);
            num.execute();
            if (!Code.isEmpty())
                showAlertInfo(ctx,number);
        }
        }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start)
    {
        // Outgoing calls go through the same reset, normalization, lookup and overlay steps as
        // incoming ones.
        info1="";
        reversName="";
        info2="";
        avatar="";
        Code = GetCountryZipCode(ctx);
        Number = FixNumber(number, Code);
        if (isNetworkConnected(ctx)) {
            UpdateCall num = new UpdateCall(Number, ctx);
            num.execute();
            if (!Code.isEmpty())
            showAlertInfo(ctx,number);}
        }

    private void showAlertInfo(final Context ctx, final String number) {
        prefs = ctx.getSharedPreferences("code_settings",
                Context.MODE_PRIVATE);
        // The setting defaults to 1, so the overlay is shown unless AllowCallsNotification was
        // saved as another value.
        int AllowCallsNotification = prefs.getInt("AllowCallsNotification",1);
        if(AllowCallsNotification==1){
        final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_PHONE draws above other apps. FLAG_NOT_FOCUSABLE leaves key input with the window
        // beneath, and FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the windows
        // beneath it.
        final WindowManager.LayoutParams params1 = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);
        params1.gravity = Gravity.TOP;

        LayoutInflater inflater = LayoutInflater.from(ctx);

        // Inflated with no parent because the view goes straight into the WindowManager with
        // params1.
        final View addView = inflater.inflate(R.layout.alert, null);
        final CircleImageView mProfileImage = addView.findViewById(R.id.profile_image);
        final CircleImageView mClose = addView.findViewById(R.id.close);
        final CircleImageView mSearch = addView.findViewById(R.id.search);
        final TextView mNumber = addView.findViewById(R.id.phNumber);
        final TextView mOperator = addView.findViewById(R.id.operator);
        final TextView mCountry = addView.findViewById(R.id.country);
        AdView mAdView = addView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wm.removeView(addView);
            }
        });
        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                Intent searchIntent = new Intent(ctx, SearchActivity.class);
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The search normalizes the number with MainActivity.Code, not with the Code this
                // receiver resolved.
                searchIntent.putExtra("Number", FixNumber(number, MainActivity.Code));
                ctx.startActivity(searchIntent);
                wm.removeView(addView);
            }
        });
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchIntent = new Intent(ctx, SearchActivity.class);
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                searchIntent.putExtra("Number", FixNumber(number, MainActivity.Code));
                ctx.startActivity(searchIntent);
                wm.removeView(addView);
            }
        });
        // Number is the normalized form. The first poll replaces it with the raw number while the
        // name is still empty.
        mNumber.setText(Number);
        mOperator.setText("Loading...");
        mCountry.setText("Loading...");
        mNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchIntent = new Intent(ctx, SearchActivity.class);
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                searchIntent.putExtra("Number", FixNumber(number, MainActivity.Code));
                    ctx.startActivity(searchIntent);
                wm.removeView(addView);
            }
        });
        // Poll every 500 ms until the lookup has filled in the caller's name
        final Handler handler= new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // While the name is empty and the call goes on, the poll reschedules itself every
                // 500 ms and starts another lookup each time. It stops once reversName is set or
                // the call has ended.
                if(reversName.isEmpty())
                {
                    mNumber.setText(number);
                    // lastState is inherited. Once it reads CALL_STATE_IDLE, the poll ends without
                    // filling the overlay, which keeps showing the number and Loading... until it
                    // is closed.
                    if (lastState != TelephonyManager.CALL_STATE_IDLE) {
                        handler.postDelayed(this,500);
                        UpdateCall num = new UpdateCall(Number, ctx);
                        num.execute();
                    }
                }else {
                    mNumber.setText(reversName);
                    mOperator.setText(info1);
                    mCountry.setText(info2);
                    if(!avatar.isEmpty()){
                        // The avatar comes from the images folder of the server named by the
                        // lookup.server system property, which has a built-in default.
                        Picasso.with(ctx).load(System.getProperty("lookup.server", "https://reverse-lookup.example") + "/images/"+avatar).into(mProfileImage);
                    }
                }

            }
        },500);

        // The view is added after the poll is scheduled. The first poll runs 500 ms later, on the
        // looper of the thread that created the handler.
        wm.addView(addView,params1);}
    }
    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
    {
        // Clearing here as well as at call start means no name from this call is left for the next
        // overlay to show.
        info1="";
        reversName="";
        info2="";
        avatar="";
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
    {
        info1="";
        reversName="";
        info2="";
        avatar="";
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {

    }

    /**
     * Returns the saved country dial code, or else the one matched from the SIM's country ISO
     * code. Each CountryCodes entry is comma-separated, with the dial code first and the ISO code
     * second. The first entry whose second field equals the upper-cased SIM ISO wins. The result
     * is stored in the Code field but not saved to preferences. An empty result raises a toast and
     * is still returned.
     */
    public String GetCountryZipCode(Context c) {
        String CountryID = "";
        String CountryZipCode = "";

        Code = c.getSharedPreferences("code_settings",
                Context.MODE_PRIVATE).getString("Code", "");
        if (Code.isEmpty()){
            TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            CountryID = manager.getSimCountryIso().toUpperCase();
            String[] rl = c.getResources().getStringArray(R.array.CountryCodes);
            for (int i = 0; i < rl.length; i++) {
                String[] g = rl[i].split(",");
                if (g[1].trim().equals(CountryID.trim())) {
                    CountryZipCode = g[0];
                    break;

                }
            }
            Code = CountryZipCode;
        }
        if(Code.isEmpty()){
            Toast.makeText(c,"Add Country in Reverse Phone Settings",Toast.LENGTH_SHORT).show();
        }
        return Code;
    }
    /**
     * Same normalization as CallAdapter.FixNumber: digits only, 00 becomes +, a leading 0 becomes
     * + and Code, and anything else gets a + prefix. A null number gives an empty string.
     */
    private String FixNumber(String phoneNumber,String Code) {
        String s="";
        if(phoneNumber!=null) {

            Boolean plus = false;
            if(phoneNumber.startsWith("+")){
                plus=true;
            }
            s = phoneNumber.replaceAll("\\D+","");
            if(plus)
                s="+"+s;
            if (s.startsWith("00"))
                s = "+"+s.substring(2);
            if (s.startsWith("0"))
                s = "+"+Code+s.substring(1);

            if(!s.startsWith("+")){
                s="+"+s;
            }
        }
        return s;
    }
    /**
     * Any non-null active network info counts as connected.
     */
    private boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        return (cm.getActiveNetworkInfo() != null);
    }
}
