/*
 * Feeds a ListView one row per BrainHomeData entry by inflating db_list_item and filling its image
 * and name from the entry at that position. The adapter keeps the caller's ArrayList itself, not a
 * copy, so rows follow whatever that list holds.
 */
package com.dorrenex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BrainHomeAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<BrainHomeData> homeDataList;

    public BrainHomeAdapter(Context context, ArrayList<BrainHomeData> homeDataList) {
        this.context = context;
        this.homeDataList = homeDataList;
    }

    @Override
    public int getCount() {
        // Row count is the list's current size; an empty list gives an empty ListView.
        return homeDataList.size();
    }

    // 위치 자체를 돌려준다 (BrainHomeDBActivity 는 getItem(position + 1)을 DB 번호로 쓴다)
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they are not stable if entries are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; its image and name are overwritten below, so no stale
        // content survives.
        if (convertView == null) {
            // Passing parent with attachToRoot false applies the row's layout params while leaving
            // the ListView to add the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.db_list_item, parent, false);
        }
        BrainHomeData data = homeDataList.get(position);
        ((ImageView) convertView.findViewById(R.id.db_item_image)).setImageResource(data.getImage());
        ((TextView) convertView.findViewById(R.id.db_item_name)).setText(data.getName());
        return convertView;
    }
}
