// Stand-in for the HListView library, which the registry does not serve: a small horizontal list
// that shows its adapter's views, follows notifyDataSetChanged and reports taps and long presses
// with the position.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {

    private final LinearLayout mRow;
    private ListAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRow = new LinearLayout(context);
        addView(mRow);
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        fill();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    private void fill() {
        mRow.removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            // Every item's view is built afresh with no view to reuse, where the library's list
            // recycles views and builds only those on screen.
            final View child = mAdapter.getView(position, null, mRow);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(HListView.this, child, position, mAdapter.getItemId(position));
                    }
                }
            });
            child.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mOnItemLongClickListener != null
                            && mOnItemLongClickListener.onItemLongClick(HListView.this, child, position, mAdapter.getItemId(position));
                }
            });
            mRow.addView(child);
        }
    }
}
