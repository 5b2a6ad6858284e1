/*
 * Supplies list rows from a list of strings, reusing recycled rows where it can. getView takes
 * each row's text from getItem, which can put a mark in front of it. It then colors the row from
 * selectedPosition and the optional per-row color list. setSelectedPosition changes the selection
 * and has the list redraw.
 */
package mailbox;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter {

    private final ArrayList items;
    private final LayoutInflater inflater;
    private ArrayList colors;
    private ArrayList highlighted;
    private boolean showMarks = false;
    private final int selectedColor;
    /**
     * Starts at -1, which matches no row because positions start at 0, so no row is selected until
     * setSelectedPosition is called.
     */
    private int selectedPosition = -1; //first is -1

    private static int createdViews;

    /**
     * Holds the child views of one row and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder{
        TextView titleView;
        LinearLayout row;
    }

    public ListItemAdapter(Activity activity, ArrayList aitems){
        inflater = LayoutInflater.from(activity);
        items = aitems;
        createdViews = 0;
        selectedColor = activity.getResources().getColor(R.color.list_second_color);
    }

    @Override
    public String getItem(int position) {
        String item = (String)items.get(position);
        if(showMarks){
            if(item != null){
                if(highlighted != null){
                    Boolean enabled = (Boolean)highlighted.get(position);
                    // With marks on and this position's flag true, the character with code 9786 is
                    // put in front of the text; a null item is returned as is.
                    return enabled ? ((char)9786)+item : item;
                }
            }
        }

        return item;
    }

    public void setSelectedPosition(int positionIndex){
        selectedPosition = positionIndex;
        // Makes the list call getView again for the visible rows, so the old and new selection
        // colors are redrawn.
        notifyDataSetChanged();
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
    public View getView(int position, View rowItem, ViewGroup parent) {

        ViewHolder holder;
        if (rowItem == null) {

            createdViews ++;

            rowItem = inflater.inflate(R.layout.custom_listitem, parent,false);

            holder = new ViewHolder();
            holder.row = rowItem.findViewById(R.id.customListItemSelectedRow);
            holder.titleView = rowItem.findViewById(R.id.mailItemTitle);

            rowItem.setTag(holder);

        }
        else {
            holder = (ViewHolder)rowItem.getTag();
        }

        String title = getItem(position);

        holder.titleView.setText(title);

        String color = colors != null ? (String)colors.get(position) : "#ffd601" ;

        // The selected row gets the resource color and black text; other rows get a black
        // background and text in the color listed for the same position, or white when there is no
        // color list.
        if(selectedPosition == position){
            holder.row.setBackgroundColor(selectedColor);
            holder.titleView.setTextColor(Color.BLACK);
        }else{
            holder.row.setBackgroundColor(Color.BLACK);
            if(colors != null) {
                holder.titleView.setTextColor(Color.parseColor(color));
            }else{
                holder.titleView.setTextColor(Color.parseColor("#ffffff"));
            }
        }

        return rowItem;
    }

}
