/*
 * Binds the given call list to a RecyclerView in reverse order, so the last list entry is shown
 * first, and turns null entries into ad rows. Each call row shows the caller name or the raw
 * number and loads the avatar. Taps on a row start a lookup task, open the search screen or open
 * an options dialog. The dialog calls, texts, searches or deletes a number. Deleting edits
 * MainActivity's list, its adapter and the '#'-joined string stored under "Queries". FixNumber
 * normalizes each number before it is used for a lookup or a search.
 */
package cymelix.numberidfinder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Mixes two row kinds through the common ViewHolder base: CONTENT_TYPE for call entries and
 * AD_TYPE for null entries.
 */
class CallAdapter extends RecyclerView.Adapter<CallAdapter.ViewHolder> {
    private Context mCtx;
    private static final int CONTENT_TYPE = 0;
    private static final int AD_TYPE = 1;
    /**
     * Every mapping in this adapter turns adapter position p into list index size-1-p. The list
     * may hold null entries, and those are shown as ad rows.
     */
    public List<Call> callList;
    public CallAdapter(List<Call> callList,Context mCtx) {
        this.mCtx = mCtx;
        this.callList = callList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;

        if (viewType == AD_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_row, parent, false);
            vh = new AdViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.singlecall, parent, false);
            vh = new CallViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder myholder, int position) {
        // Positions run from the end of the list. With 5 entries, position 0 binds index 4 and
        // position 4 binds index 0. A null entry is an ad row whose holder already loaded its ad,
        // so nothing is bound for it.
        final Call call = callList.get(callList.size()-position-1);
        if (call != null) {
            final CallViewHolder holder = (CallViewHolder) myholder;
            final String mNumber = call.getPhNumber();
            final String Name = call.getCallerName();
            final String Image = call.getCallerPic();
            // pos is this row's list index, fixed when the row is bound. The search task and the
            // options dialog receive this index, not the adapter position.
            final int pos = callList.size()-holder.getAdapterPosition()-1;
            // Every view property is reset before it is conditionally set, and a pending avatar
            // load is cancelled, because recycled holders keep the state of the row they showed
            // before.
            holder.phNumber.setVisibility(View.GONE);
            holder.mName.setText(mNumber);
            holder.mProg.setVisibility(View.INVISIBLE);
            Picasso.with(mCtx).cancelRequest(holder.mProfile);
            holder.mProfile.setImageResource(R.drawable.notfounduser);
            // A known name replaces the number in the title and moves the number to the second
            // line. It also swaps the not-found placeholder for the generic user image.
            if (!Name.isEmpty()) {
                holder.mProg.setVisibility(View.INVISIBLE);
                holder.phNumber.setVisibility(View.VISIBLE);
                holder.mName.setText(Name);
                holder.phNumber.setText(mNumber);
                holder.mProfile.setImageResource(R.drawable.nouser);
            }
            // The avatar URL is SearchActivity.IMAGESFOLDER joined with the stored file name. Once
            // it loads, it replaces the placeholder set above.
            if (!Image.isEmpty()) {
                holder.setImage(mCtx, SearchActivity.IMAGESFOLDER + Image);
            }
            holder.search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Within this adapter, only rebinding the row hides the bar again, because
                    // binding resets mProg. UpdateCall gets the normalized number, the context and
                    // the list index.
                    holder.mProg.setVisibility(View.VISIBLE);
                    UpdateCall process = new UpdateCall(FixNumber(mNumber, MainActivity.Code), mCtx, pos);
                    process.execute();
                }
            });

            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    options(mCtx, pos);
                }
            });
            // Tapping the name and tapping anywhere else on the row both open SearchActivity with
            // the normalized number.
            holder.mName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent goSearch = new Intent(mCtx, SearchActivity.class);
                    goSearch.putExtra("Number", FixNumber(mNumber, MainActivity.Code));
                    mCtx.startActivity(goSearch);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent goSearch = new Intent(mCtx, SearchActivity.class);
                    goSearch.putExtra("Number", FixNumber(mNumber, MainActivity.Code));
                    mCtx.startActivity(goSearch);
                }
            });
            // Returning true consumes the long press, so the row's click does not also open a search.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    options(mCtx, pos);
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return callList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same reversed index as onBindViewHolder, so the view type matches the entry
        // that will be bound at that position.
        return callList.get(callList.size()-position-1) == null ? AD_TYPE : CONTENT_TYPE;
    }

    class CallViewHolder extends ViewHolder{
        TextView phNumber;
        ProgressBar mProg;
        CircleImageView mProfile;

        ImageView search;
        ImageView options;
        TextView mName;
        View mView;

        public CallViewHolder(View itemView){
            super(itemView);
            mView = itemView;
            search = itemView.findViewById(R.id.search);
            options = itemView.findViewById(R.id.options);
            phNumber = itemView.findViewById(R.id.number);
            mName = itemView.findViewById(R.id.name);
            mProfile = itemView.findViewById(R.id.profile_image);
            mProg = itemView.findViewById(R.id.progress);
        }

        public void setImage(final Context ctx, final String url) {
            mProfile = mView.findViewById(R.id.profile_image);

            // Try the cached copy first, fall back to the network on a miss
            Picasso.with(ctx).load(url).networkPolicy(NetworkPolicy.OFFLINE).into(mProfile, new Callback() {
                        @Override
                        public void onSuccess() {
                        }
                        @Override
                        public void onError() {
                            // This second request goes to the network. If it also fails, the
                            // nouser drawable is shown.
                            Picasso.with(ctx).load(url).error(R.drawable.nouser).into(mProfile);

                        }
                    });

        }

    }

    /**
     * Common base that lets onCreateViewHolder return either holder kind. onBindViewHolder casts
     * to CallViewHolder only after checking that the entry is non-null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AdViewHolder extends ViewHolder {
        AdView adView;

        /**
         * The ad request is built and sent once, when the holder is created. Rebinding a recycled
         * ad holder requests no new ad, because onBindViewHolder skips null entries.
         */
        public AdViewHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adView);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            adView.loadAd(adRequestBuilder.build());
        }
    }




    /**
     * Takes an adapter position, not a list index. With the reversed mapping, list index i sits at
     * adapter position size-1-i.
     */
    public void Update(int i) {
        notifyItemChanged(i);
    }


    /**
     * Turns a count of seconds, given as a decimal string, into a clock string. Integer.parseInt
     * throws NumberFormatException on non-numeric input. Examples: 125 gives 02:05, 3725 gives
     * 01:02:05, and 90061 gives 1 days 01:01:01.
     */
    private String secToTime(String seco) {
        int sec = Integer.parseInt(seco);

        String time;

        int seconds = sec % 60;
        sec /= 60;
        int minutes = sec;
        if (minutes < 60) {
            time = String.format("%02d:%02d", minutes, seconds);
        } else {
            int hours = minutes / 60;

            minutes = minutes % 60;
            if (hours >= 24) {
                int days = hours / 24;
                time = String.format(
                        "%d days %02d:%02d:%02d", days, hours % 24, minutes, seconds);
            } else {
                time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }
        }

        return time;
    }





    /**
     * Treats any non-null active network info as connected.
     */
    private boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        return (cm.getActiveNetworkInfo() != null);
    }

    /**
     * Normalizes a number to international form. Non-digits are dropped and a leading plus is
     * kept, then a leading 00 becomes +. A remaining leading 0 is replaced by + and Code, and
     * anything else just gets a + prefix. With Code 33, "06 12 34" gives +33612 34 without spaces,
     * that is +3361234; "0044 20" gives +4420; "+1 (555) 010" gives +1555010. Because the plus is
     * restored before the 00 test, "+0044" stays +0044. A null number gives an empty string and an
     * empty string gives "+".
     */
    private String FixNumber(String phoneNumber, String Code) {
        String s = "";
        if (phoneNumber != null) {

            Boolean plus = false;
            if (phoneNumber.startsWith("+")) {
                plus = true;
            }
            s = phoneNumber.replaceAll("\\D+", "");
            if (plus)
                s = "+" + s;
            if (s.startsWith("00"))
                s = "+" + s.substring(2);
            if (s.startsWith("0"))
                s = "+" + Code + s.substring(1);

            if (!s.startsWith("+")) {
                s = "+" + s;
            }
        }
        return s;
    }

    /**
     * Shows a four-item dialog for the entry at index position in MainActivity.myNumbers. The
     * index of the chosen item selects call, SMS, search or delete.
     */
    public void options(final Context ctx, final int position) {
        final CharSequence[] options = {"Call", "SMS", "More Infos", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Select Option :");
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The number is read when an item is picked, from MainActivity.myNumbers at the
                // captured index, not from this adapter's callList.
                final String nbr = MainActivity.myNumbers.get(position).getPhNumber();

                switch (which) {

                    case 0:
                        call(ctx, nbr);
                        break;
                    case 1:
                        sms(ctx, nbr);
                        break;
                    case 2:
                        Intent goSearch = new Intent(mCtx, SearchActivity.class);
                        goSearch.putExtra("Number", FixNumber(nbr, MainActivity.Code));
                        mCtx.startActivity(goSearch);
                        break;
                    case 3:
                        // Delete updates the in-memory list and its adapter first, then the
                        // '#'-separated NumbersList. The list is written with commit(), which
                        // saves synchronously before the toast appears.
                        SharedPreferences prefs = ctx.getSharedPreferences("code_settings", Context.MODE_PRIVATE);
                        MainActivity.myNumbers.remove(position);
                        MainActivity.adapter.notifyDataSetChanged();
                        // This removes every whole entry of the number, with its separator, from
                        // the stored string, leaving longer numbers that contain it.
                        MainActivity.NumbersList = MainActivity.NumbersList.replaceAll("(^|#)" + Pattern.quote(nbr) + "(?=#|$)", "");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("Queries", MainActivity.NumbersList);
                        editor.commit();
                        Toast.makeText(ctx, "Succesufly Deleted", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }

            }
        });
        builder.show();
    }


    private void sms(Context ctx,String nbr){

        // Opens the system messaging screen through the mms-sms MIME type, with the number in the
        // address extra. If no app handles it, a toast is shown instead of an exception being
        // thrown.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", nbr);
        try{
            ctx.startActivity(smsIntent);
        }
        catch (ActivityNotFoundException ex){
            Toast.makeText(ctx,"Your Activity is not founded",Toast.LENGTH_SHORT).show();
        }

    }

    private void call(Context ctx,String nbr){
        // ACTION_CALL places the call directly and needs the CALL_PHONE runtime permission.
        // Without that permission, only a toast is shown and no intent is started.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+nbr));
        if(ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            Toast.makeText(ctx,"Call Permissions Needed!!",Toast.LENGTH_SHORT).show();
            return;
        }else {
            try{
                ctx.startActivity(callIntent);
            }
            catch (ActivityNotFoundException ex){
                Toast.makeText(ctx,"Your Activity is not founded",Toast.LENGTH_SHORT).show();
            }
        }
    }



}
