/*
 * Shows each string as a card holding its first character. The card switches between a left and a
 * right marker depending on whether its position is even or odd.
 */
package com.telderen.appfetch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telderen.appfetch.R;

import java.util.List;

public class CharacterAdapter extends ArrayAdapter<String>{

    private int layoutId;
    private final String sSeparator = ".";

    public CharacterAdapter(Context context, int resource, List<String> dataCharacters) {
        super(context, resource, dataCharacters);
        layoutId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;

        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is always card_character_2, not the resource passed to the constructor.
            itemView = inflater.inflate(R.layout.card_character_2, null);

            ViewHolder holder = new ViewHolder();
            itemView.setTag(holder);//Save viewHolder as tag

            holder.firstCharacter = (TextView) itemView.findViewById(R.id.character_1_view);
            holder.left = itemView.findViewById(R.id.left);
            holder.right = itemView.findViewById(R.id.right);
        }

        final String item = this.getItem(position);

        ViewHolder itemViewHolder = (ViewHolder) itemView.getTag();//Cache View Holder Pattern

        // Every item must be non-empty, because charAt(0) throws StringIndexOutOfBoundsException
        // on "". Example: "Ab" shows "A".
        itemViewHolder.firstCharacter.setText("" + item.charAt(0));

        // Even positions show the left marker and odd positions show the right, e.g. position 0
        // left and position 3 right. Both markers are set on every bind because a recycled view
        // may hold the other state. INVISIBLE keeps the hidden marker's space, so the layout does
        // not shift.
        if (position % 2 == 0) {
            itemViewHolder.left.setVisibility(View.VISIBLE);
            itemViewHolder.right.setVisibility(View.INVISIBLE);
        } else {
            itemViewHolder.left.setVisibility(View.INVISIBLE);
            itemViewHolder.right.setVisibility(View.VISIBLE);
        }

        return itemView;
    }

    private class ViewHolder {
        TextView firstCharacter;
        TextView secondCharacter;
        TextView separator;
        View left;
        View right;
    }
}
