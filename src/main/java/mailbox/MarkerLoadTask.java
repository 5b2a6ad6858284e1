/*
 * Builds one map marker on a background thread for each place in ItemSorter's sorted position list
 * and hands every marker to a Handler, along with progress counts. buildMarkers reads coordinates,
 * title, snippet and icon from fields whose places depend on the ItemType. It skips records whose
 * coordinates are blank, unparsable or out of the accepted range. Markers are sent one at a time,
 * so the receiver can place them while the loop is still running. After the loop a count of built
 * markers is sent, and onPostExecute adds a finish message when buildMarkers returned true.
 */
package mailbox;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.utils.Formats;
import app.utils.ImageLoader;
import app.utils.ItemSorter;
import app.utils.ItemType;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MarkerLoadTask extends AsyncTask<Void, Void, Boolean> {

    private Activity activity;
    private Handler handler;
    private ItemType type;

    /**
     * The handler may be null; then markers are still built, but no message is sent.
     */
    public MarkerLoadTask(Activity activity, Handler h, ItemType type){
        this.activity = activity;
        this.handler = h;
        this.type = type;
    }

    /**
     * Returns null when there are no indices, the list is empty or the task is cancelled, so no
     * finish message is sent. Otherwise returns true.
     */
    protected Boolean buildMarkers(Void... params) {

        if(null == ItemSorter.getPositions())
            return null;

        if(  ItemSorter.getPositions() != null && ItemSorter.getPositions().size() == 0  )
            return  null;

        int iAdded = 0;
        ArrayList alist = ItemSorter.getPositions();

        for(int position = 0; position < alist.size(); position++){
            // Checked before each record, so a cancelled task stops between markers and sends
            // neither the final count nor a finish message.
            if(isCancelled())
                return null;

            // Each entry is an index into ItemSorter.getRecords(); position is the place in sorted
            // order, and titles and messages use it.
            int index = (Integer)alist.get(position) ;
            ArrayList arec = (ArrayList) ItemSorter.getRecords().get(index);

            String str="";
            String str2="";
            int transportType=0;

            // Coordinates sit in different fields for each type: str is parsed as latitude and
            // str2 as longitude. A type not listed here gets no marker.
            if (type == ItemType.itemMailBox){
                str = (String)arec.get(13);
                str2 = (String)arec.get(12);
            }else if(type == ItemType.itemPost){
                str = (String)arec.get(12);
                str2 = (String)arec.get(11);
            } else if(type == ItemType.itemATM){
                str = (String)arec.get(7);
                str2 = (String)arec.get(6);
            } else if(type == ItemType.itemiBox){
                str = (String)arec.get(6);
                str2 = (String)arec.get(5);
            } else if(type == ItemType.itemAgency){
                str = (String)arec.get(15);
                str2 = (String)arec.get(14);
            } else {
                continue;
            }

            double lat = 0.0;
            double lng = 0.0;
            try{
                // Null or blank fields leave both coordinates at 0.0, which the next check
                // rejects.
                if ((str != null && str2 != null) && !(str .trim().isEmpty() || str2 .trim().isEmpty())) {
                    lat = Double.parseDouble(str);
                    lng = Double.parseDouble(str2);
                }
                // Only latitude above 10 with longitude above 100 gets a marker; 25.0, 121.5
                // passes, while 25.0, 0.0 is logged and skipped.
                if((lat == 0.0 && lng == 0.0) || (lat <= 10.0 || lng <= 100.0)){
                    Log.e("TW_MailBox", "error at index: " + position);
                    continue;
                }
            }catch (NumberFormatException e){
                Log.e("TW_MailBox", "error at read line " + position + ". " + e.getLocalizedMessage());
                continue;
            }

            // The title starts with the 1-based list position, for example position 4 gives "5.".
            String title = Integer.toString(position+1)+".";

            //add distance information
            double d_dist = -1.0;
            try {
                // The last field is the distance, as in the list adapter. If it or a title field
                // fails to read, the catch sets the distance to -1 and clears the snippet, and the
                // title keeps only its number plus anything appended before the failure.
                d_dist = Double.parseDouble((String) arec.get(arec.size() - 1));

            if (type == ItemType.itemMailBox){
                title += (String)arec.get(1);
                // str is reused from here on as the snippet, built from other fields of the
                // record.
                str = (String)arec.get(5)+(String)arec.get(6)+(String)arec.get(7);
            }else if(type == ItemType.itemPost){
                title += (String)arec.get(3);
                str = (String)arec.get(8)+(String)arec.get(9)+(String)arec.get(10);
            } else if(type == ItemType.itemATM){
                title += (String)arec.get(3);
                str = (String)arec.get(5);
            } else if(type == ItemType.itemiBox){
                title += (String)arec.get(0);
                str = (String)arec.get(2);
            } else if(type == ItemType.itemAgency){
                title += (String)arec.get(1);
                str = (String)arec.get(3);
            }

            }catch(Exception e){
                Log.e("TW_MailBox", "error at process d_dist:  " + e.getLocalizedMessage());
                d_dist = -1;
                str="";
            }

            // A known distance goes in brackets: 2500 gives "(~", then distanceFormat of 2.5, the
            // km string and ")"; 740 is formatted as is with the meters string.
            if(d_dist >= 0.0) {
                title += "(";

                if(d_dist >= 1000.0)
                    title += "~"+ Formats.distanceFormat.format(d_dist / 1000f) + activity.getString(R.string.str_km);
                else
                    title += "~"+Formats.distanceFormat.format(d_dist)  + activity.getString(R.string.str_meters);
                title += ")";
            }

            // Starts as the default marker. val later swaps in a colored default marker; 0 and -1
            // keep the icon chosen before that step.
            BitmapDescriptor markIco = BitmapDescriptorFactory.defaultMarker();
            int val = 0; //default
            try {
                if ((arec.get(0) != null) && !((String) arec.get(0)).trim().isEmpty()) {

                    if (type == ItemType.itemMailBox) {
                        transportType = Integer.parseInt((String) arec.get(0));
                        // With 3000 or more positions, mailboxes get colored default markers, so
                        // no bitmap is loaded per marker; codes 1 and 2 set -1 and keep the plain
                        // default marker.
                        if (alist.size() >= 3000) {
                            if (transportType == 1 || transportType == 2)
                                val = -1;
                            else if (transportType == 3 || transportType == 4)
                                val = 5;
                            else if (transportType == 5 || transportType == 6 || transportType == 7 || transportType == 8)
                                val = 9;
                        } else {
                            // Below 3000, codes 1 to 8 get one of three bitmaps and val stays 0,
                            // so the bitmap is kept; other codes keep the default marker.
                            BitmapDescriptor ico = null;
                            if (transportType == 1 || transportType == 2)
                                ico = BitmapDescriptorFactory.fromBitmap(ImageLoader.getBitmap(activity, R.drawable.ic_lock_idle_lock, ""));
                            else if (transportType == 3 || transportType == 4)
                                ico = BitmapDescriptorFactory.fromBitmap(ImageLoader.getBitmap(activity, R.drawable.ic_lock_idle_low_battery, ""));
                            else if (transportType == 5 || transportType == 6 || transportType == 7 || transportType == 8)
                                ico = BitmapDescriptorFactory.fromBitmap(ImageLoader.getBitmap(activity, R.drawable.ic_notification_key_disabled, ""));
                            if (ico != null)
                                markIco = ico;
                        }
                    } else if (type == ItemType.itemPost)
                        val = Integer.parseInt(((String) arec.get(0)).charAt(0) + "");
                    else if (type == ItemType.itemATM) {
                        // For ATMs the first non-blank field from 8 to 11, checked in that order,
                        // sets val to 9, 6, 5 or 3.
                        if (arec.get(8) != null && !((String) arec.get(8)).trim().isEmpty())
                            val = 9;
                        else if (arec.get(9) != null && !((String) arec.get(9)).trim().isEmpty())
                            val = 6;
                        else if (arec.get(10) != null && !((String) arec.get(10)).trim().isEmpty())
                            val = 5;
                        else if (arec.get(11) != null && !((String) arec.get(11)).trim().isEmpty())
                            val = 3;

                    }else if (type == ItemType.itemiBox) {
                        markIco = BitmapDescriptorFactory.fromBitmap(ImageLoader.getBitmap(activity, R.drawable.ico_ibox_marker, ""));
                    }
                }
            }catch(Exception e){
                // A failure here, such as a non-numeric code, keeps the icon and val reached so
                // far, and the marker is still built.
                e.printStackTrace();
            }

            // Maps val to a hue: 9 or more cyan, 8 rose, 7 azure, 6 blue, 5 green, then 4 to 1
            // yellow, magenta, violet and orange. For posts a first character of 5 gives green.
            if(val != -1){
                if(val>=9)
                    markIco = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN);
                else if(val>=8)
                    markIco = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE);
                else if(val>=7)
                    markIco = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
                else if(val>=6)
                    markIco = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
                else if(val>=5)
                    markIco = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                else if(val==4)
                    markIco = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
                else if(val==3)
                    markIco = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA);
                else if(val==2)
                    markIco = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
                else if(val==1)
                    markIco = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);
            }

            MarkerOptions markerOp = new MarkerOptions();
            markerOp.title(title);
            markerOp.position(new LatLng(lat, lng));
            markerOp.snippet(str);
            markerOp.icon(markIco);
            // Counts built markers, which can be fewer than the positions because records are
            // skipped.
            iAdded += 1;
            if(handler != null) {
                // Message 7340803 carries the MarkerOptions in obj and its sorted position in
                // arg1.
                Message msg = new Message();
                msg.what = 7340803;
                msg.arg1 = position;
                msg.obj = markerOp;
                handler.sendMessage(msg);
            }

            // report progress for every item up to 50, then for every tenth
            if((position < 50) || (position >= 50 && (position%10) == 0) ){
                // Message 7340801 carries the 1-based count reached, sent for each position below
                // 50 and then at positions 50, 60, 70 and so on; skipped records send none.
                if(handler != null) {
                    Message msg = new Message();
                    msg.what = 7340801;
                    msg.arg1 = position+1;
                    handler.sendMessage(msg);
                }
            }

        }//for

        // The last 7340801 message carries the number of markers built rather than the position
        // reached.
        if(handler != null) {
            Message msg = new Message();
            msg.what = 7340801;
            msg.arg1 = iAdded;
            handler.sendMessage(msg);
        }

        return true;

    }

    protected void notifyFinished(Boolean result) {

        // A null result sends nothing; true sends the finish message 7340802.
        if(result != null && result)
            if(handler != null) {
                Message msg = new Message();
                msg.what = 7340802;
                handler.sendMessage(msg);
            }
    }

    @Override
    protected Boolean doInBackground(Void... p) {
        // AsyncTask runs this on a worker thread, so markers leave it only as handler messages.
        return buildMarkers(p);
    }

    /**
     * AsyncTask calls this on the main thread with the value buildMarkers returned.
     */
    @Override
    protected void onPostExecute(Boolean result) { notifyFinished(result); }
}
