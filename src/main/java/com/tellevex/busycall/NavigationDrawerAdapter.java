/*
 * Draws navigation drawer rows from ListViewItem entries and reuses recycled row views. A row that
 * is not a subtitle gets its title in Roboto Medium. Its icon is chosen by comparing the title
 * with the first three entries of the nav_drawer_titles array. Subtitle rows are returned without
 * any text or icon being set.
 */
package com.tellevex.busycall;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends ArrayAdapter<ListViewItem> {

    private Typeface RobotoMedium;
    private Typeface RobotoRegular;
    private String[] nav_list;

    /**
     * Loads only the fonts; only the three-argument constructor sets nav_list.
     */
    public NavigationDrawerAdapter(Context context,int id) {
        super(context, id);

        RobotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        RobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public NavigationDrawerAdapter(Context context, int resource, ArrayList<ListViewItem> items) {

        super(context, resource, items);

        RobotoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        RobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        // Titles are compared with these strings, so item titles must come from the same resource,
        // and the array needs at least three entries.
        nav_list = context.getResources().getStringArray(R.array.nav_drawer_titles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // When no recycled view is passed in, a new row is inflated without a parent.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.navdrawer_listview_itemtemplate, null);
        }

        ListViewItem p = getItem(position);

        // Nothing below runs for subtitles or null items, so a recycled view keeps the text and
        // icon its earlier item set.
        if (p != null && p.IsSubTitle==false) {

            TextView tt = (TextView) v.findViewById(R.id.textView_navdrawer_name);
            ImageView icon=(ImageView) v.findViewById(R.id.imageView_navdrawericon);


            tt.setText(p.Title);
            tt.setTypeface(RobotoMedium);

            // A title that matches none of the three keeps the icon the row already shows, which
            // for a recycled view belongs to the previous item.
            if(p.Title.equals(nav_list[0])){
                icon.setImageResource(R.drawable.ic_view_list_grey600_36dp);
            }else if(p.Title.equals(nav_list[1])){
                icon.setImageResource(R.drawable.ic_account_box_grey600_36dp);

            }else if(p.Title.equals(nav_list[2])){
                icon.setImageResource(R.drawable.ic_action_import_export);
            }

        }
        return v;
    }
}
