/*
 * Shows each integer color code as the image that Classifier.sColorMap maps it to. It tags each
 * view with its code and, when a drag listener was given, attaches that listener to the view.
 */
package com.telderen.appfetch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.telderen.appfetch.R;
import com.telderen.appfetch.applicationControllers.Classifier;

import java.util.List;

public class ColorAdapter extends ArrayAdapter<Integer> {

    private int layoutId;

    private View.OnDragListener mDragListener;

    public ColorAdapter(Context context, int resource, List<Integer> objects) {
        super(context, resource, objects);
        layoutId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = convertView;

        if (itemView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.card_color, null);

            ViewHolder holder = new ViewHolder();
            itemView.setTag(holder);//Save viewHolder as tag

            holder.colorBar = (ImageView) itemView.findViewById(R.id.color_view);
        }

        final Integer item = this.getItem(position);

        ViewHolder itemViewHolder = (ViewHolder) itemView.getTag();//Cache View Holder Pattern

        // Unlike the category adapters, this sets the listener on every bind, not only when the
        // view is inflated.
        if (mDragListener  != null) {
            itemView.setOnDragListener(mDragListener);
        }

        // Every item must be a key in sColorMap. A missing key returns null, and unboxing that to
        // the int resource id throws NullPointerException.
        itemViewHolder.colorBar.setImageResource(Classifier.sColorMap.get(item));

        // The plain tag still holds the ViewHolder; this keyed tag stores the color code
        // separately.
        itemView.setTag(R.id.item,item);

        return itemView;
    }


    public ColorAdapter(Context context, int resource, List<Integer> dataColors , View.OnDragListener dragListener) {
        this(context, resource, dataColors);
        mDragListener = dragListener;
    }

    private class ViewHolder {
        ImageView colorBar;
    }
}
