/*
 * Shows a fixed array of category names as text cards built from card_category, and tags each card
 * with its name under R.id.item.
 */
package com.telderen.appfetch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telderen.appfetch.R;
import com.telderen.appfetch.storage.Database;

public class TempCategoryAdapter extends ArrayAdapter<String> {

    private Database db;
    private int layoutId;
    private View.OnDragListener mDragListener;

    public TempCategoryAdapter(Context context, int resource, String[] objects) {
        // ArrayAdapter wraps the array in a fixed-size list, so add and remove on this adapter
        // throw UnsupportedOperationException.
        super(context, resource, objects);
        layoutId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = convertView;

        if (itemView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.card_category, null);

            ViewHolder holder = new ViewHolder();
            itemView.setTag(holder);//Save viewHolder as tag

            holder.categoryTextView = (TextView) itemView.findViewById(R.id.category_view);
            holder.root = itemView;

            // The listener is attached once, when the card is inflated; recycled cards keep it.
            if (mDragListener != null) {
                holder.root.setOnDragListener(mDragListener);
            }

        }

        ViewHolder itemViewHolder = (ViewHolder) itemView.getTag();//Cache View Holder Pattern

        if (this.getItem(position) != null) {
            itemViewHolder.categoryTextView.setText(this.getItem(position));
        }

        // The name is stored under R.id.item even when it is null, so the card always carries the
        // value for its current position.
        itemViewHolder.root.setTag(R.id.item, this.getItem(position));

        return itemView;
    }

    private class ViewHolder {
        TextView categoryTextView;
        View root;
    }
}
