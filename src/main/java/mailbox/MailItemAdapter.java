/*
 * Supplies the rows of a list of places of one ItemType, in the order ItemSorter gives. getItem
 * turns a list position into a record: it looks up a record index in the position list and fetches
 * that record from ItemSorter.getRecords(). The position list is taken once in the constructor,
 * while records are read on each call, so both must stay in step while the list is shown. getView
 * builds a title from fields chosen by the type and sets an icon. It also shows a distance read
 * from the record's last field and stripes every second row.
 */
package mailbox;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.utils.Formats;
import app.utils.ItemSorter;
import app.utils.ItemType;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MailItemAdapter extends BaseAdapter {

    private final ArrayList items;

    private final Context context;
    private ItemType type;
    private final LayoutInflater inflater;
    private final String highlightColor;
    /**
     * Static, so only the first adapter built loads the array from resources, and every later
     * adapter shares it.
     */
    private static String[] colors;


    private static int createdViews;
    private final static DecimalFormat countFormat = new DecimalFormat("###");

    private static class ViewHolder{
        ImageView iconView;
        TextView titleView;
        TextView distanceView;
        RelativeLayout row;
    }

    public MailItemAdapter(Context activityContext, ItemType type, int index){
        context = activityContext;
        inflater = LayoutInflater.from(context);
        this.type = type;
        this.items = ItemSorter.getPositions();
        createdViews = 0;
        if(colors == null)
            colors = context.getResources().getStringArray(R.array.zebra_colors);

        // Picks one color by the index argument, wrapping around the array; with three colors,
        // index 7 gives colors[1].
        highlightColor = colors[index%colors.length];
    }

    @Override
    public ArrayList getItem(int position) {
        if (items == null)
            return null;

        if(position < 0)
            return null;

        if(items.get(position)==null){
            Log.e("TW_MailBox", "alist.get("+position+")==null");
            return null;
        }
        // Entries are record indices, not records: if position 0 holds 12, row 0 shows record 12.
        // A null list, a negative position or a null entry gives null instead.
        int localPos = (Integer)items.get(position);
        return (ArrayList)ItemSorter.getRecords().get(localPos);
    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        else
            return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated only when there is no recycled one; the holder in its tag then
        // saves the view lookups on later reuse.
        if (rowView == null) {

            createdViews ++;

            rowView = inflater.inflate(R.layout.mail_listitem, parent,false);

            holder = new ViewHolder();
            holder.row = rowView.findViewById(R.id.mailItemRow);
            holder.titleView = rowView.findViewById(R.id.mailItemTitle);
            holder.distanceView = rowView.findViewById(R.id.mailItemPrice);
            holder.iconView = rowView.findViewById(R.id.mailItemIcon);

            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder)rowView.getTag();
        }

        // Hidden first because rows are reused: a recycled row could still show its previous
        // item's icon, and the branches below make it visible only when they set an image.
        holder.iconView.setVisibility(View.GONE);

        String title = "";
        String distanceText = "";

        try {
            ArrayList arec = getItem(position);
            // Each title starts with the 1-based row number, for example position 0 gives "[1]".
            title = "["+Integer.toString(position+1)+"]";
            if(type == ItemType.itemMailBox){
                title += arec.get(1) +":"+ arec.get(4) + arec.get(5)+arec.get(6)+arec.get(7)+arec.get(8)+"("+arec.get(9)+")";
                // The first field of a mailbox record is a numeric code; codes 1 to 8 fall into
                // three groups with their own icon, and any other code leaves the icon hidden. A
                // non-numeric code throws and lands in the catch below.
                int transportType = Integer.parseInt((String) arec.get(0));
                if (transportType == 1 || transportType == 2)  {
                    holder.iconView.setImageResource(2131689472);
                    holder.iconView.setVisibility(View.VISIBLE);
                }
                else if (transportType == 3 || transportType == 4)  {
                    holder.iconView.setImageResource(R.drawable.ic_lock_idle_low_battery);
                    holder.iconView.setVisibility(View.VISIBLE);
                }
                else if (transportType == 5 || transportType == 6 || transportType == 7 || transportType == 8)  {
                    holder.iconView.setImageResource(R.drawable.ic_notification_key_disabled);
                    holder.iconView.setVisibility(View.VISIBLE);
                }
            } else if(type == ItemType.itemPost){
                holder.iconView.setImageResource(R.drawable.mailbox_w);
                holder.iconView.setVisibility(View.VISIBLE);
                title += arec.get(0) +":"+ arec.get(3) + "\n";
                title += "("+arec.get(8)+arec.get(9)+arec.get(10)+")" + "\n";
                title += arec.get(4);
            } else if(type == ItemType.itemATM){
                holder.iconView.setImageResource(R.drawable.atm_w);
                holder.iconView.setVisibility(View.VISIBLE);
                title += arec.get(3) + "\n" + arec.get(5);
            } else if(type == ItemType.itemiBox){
                holder.iconView.setImageResource(R.drawable.ibox_w);
                holder.iconView.setVisibility(View.VISIBLE);
                title += arec.get(0)+".\n"+arec.get(1)+arec.get(2)+"\n"+"("+arec.get(3)+")"+arec.get(4);

            } else if(type == ItemType.itemAgency){
                holder.iconView.setImageResource(R.drawable.ynpmail_w);
                holder.iconView.setVisibility(View.VISIBLE);
                title += arec.get(1)+".\n"+arec.get(2)+arec.get(3)+"\n"+"("+arec.get(8)+")";
            }

            if(null != ItemSorter.getPositions() && null != ItemSorter.getRecords() ){
                // The record's last field is read as the distance; a negative value hides the
                // distance view, though its text is still built.
                double dDist = Double.parseDouble((String) arec.get(arec.size()-1));
                if(dDist >= 0.0) {
                    holder.distanceView.setVisibility(View.VISIBLE);
                }else
                    holder.distanceView.setVisibility(View.GONE);
                distanceText = context.getString(R.string.str_distance) ;
                // 1000 or more is shown divided by 1000 with the km string. Smaller values use the
                // meters string with no decimals; with DecimalFormat's default rounding, 742.6
                // gives "743".
                if(dDist >= 1000f)
                    distanceText += Formats.distanceFormat.format(dDist / 1000f) + context.getString(R.string.str_km);
                else
                    distanceText += countFormat.format(dDist) + context.getString(R.string.str_meters);
            }else{
                holder.distanceView.setVisibility(View.GONE);
            }
        }
        catch(Exception e) {
            // Any failure above leaves distanceText empty and the title as an error text. Icon
            // visibility keeps whatever was set before the failure.
            e.printStackTrace();
            title = "empty: error at " + e.getLocalizedMessage();
        }

        holder.titleView.setText(title);
        holder.distanceView.setText(distanceText);

        // Requests a new layout because the reused views now hold text of another length, and some
        // titles contain line breaks.
        holder.titleView.requestLayout();
        holder.distanceView.requestLayout();

        // Stripes the list: rows with an even 1-based number, such as position 1, take the
        // highlight color and the rest are white.
        if((position+1) % 2 == 0)
            holder.row.setBackgroundColor(Color.parseColor(highlightColor));
        else
            holder.row.setBackgroundColor(Color.WHITE);

        return rowView;
    }

}
