/*
 * Pairs a drawer title with a flag that marks it as a subtitle, and builds these items from two
 * parallel string-array resources.
 */
package com.tellevex.busycall;

import android.content.Context;

import java.util.ArrayList;

public class ListViewItem {
    public String Title;
    public Boolean IsSubTitle;

    public ListViewItem(String title, Boolean status){
        Title=title;
        IsSubTitle=status;
    }

    public static ArrayList<ListViewItem> StringResourceToArray(Context context, int TitlesResourceID, int IsSubtitleStatusResourcesID){

        ArrayList<ListViewItem> items=new ArrayList<ListViewItem>();

        String[] titles=context.getResources().getStringArray(TitlesResourceID);
        String[] stats=context.getResources().getStringArray(IsSubtitleStatusResourcesID);

        // Each status string becomes true only when it reads "true", ignoring case.
        Boolean[] status=new Boolean[stats.length];
        for(int i=0;i<stats.length;i++)
        {
            status[i]=Boolean.parseBoolean(stats[i]);
        }
        // Titles are paired with statuses by position, so the status array needs at least as many
        // entries as the titles array or status[i] throws.
        for(int i=0;i<titles.length;i++){
            items.add(new ListViewItem(titles[i],status[i]));
        }

        return items;
    }
}
