/*
 * Lists Category items as text cards. When built with a drag listener, it hides the first category
 * and attaches the listener to each card. getItem and getCount apply the same one-item offset, and
 * getView goes through getItem, so every view position maps to the underlying list shifted by one.
 */
package com.telderen.appfetch.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telderen.appfetch.R;
import com.telderen.appfetch.dataModels.Category;
import com.telderen.appfetch.storage.Database;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Category> {


    private Database db;
    private int layoutId;
    private View.OnDragListener mDragListener;

    public CategoryAdapter(Context context, int resource, List<Category> objects) {
        super(context, resource, objects);
        layoutId = resource;
    }

    public CategoryAdapter(Activity activity, int resource, List<Category> categories, View.OnDragListener dragListener, Database db) {
        this(activity, resource, categories);
        this.db = db;
        mDragListener = dragListener;
    }

    @Override
    public Category getItem(int position) {
        // Example: with five categories and a drag listener, getCount returns 4, and position 0
        // returns the second category, at index 1.
        return mDragListener != null ? super.getItem(position + 1) : super.getItem(position);
    }

    @Override
    public int getCount() {
        return  mDragListener != null ? super.getCount() - 1 : super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = convertView;

        if (itemView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always inflates card_category, whatever layout id was passed to the constructor.
            itemView = inflater.inflate(R.layout.card_category, null);

            ViewHolder holder = new ViewHolder();
            itemView.setTag(holder);//Save viewHolder as tag

            holder.categoryTextView = (TextView) itemView.findViewById(R.id.category_view);
            holder.root = itemView;

            if (mDragListener != null) {
                // Set only when a card is first inflated; a recycled card keeps the listener it
                // got then.
                holder.root.setOnDragListener(mDragListener);
            }

        }

        final Category item = this.getItem(position);

        ViewHolder itemViewHolder = (ViewHolder) itemView.getTag();//Cache View Holder Pattern

        if (this.getItem(position) != null) {
            itemViewHolder.categoryTextView.setText(this.getItem(position).getName());
        }

        // The Category is stored on the card under R.id.item, even when it is null, so it can be
        // read back from the view alone.
        itemViewHolder.root.setTag(R.id.item, item);

        return itemView;
    }

    private class ViewHolder {
        TextView categoryTextView;
        View root;
    }


}
