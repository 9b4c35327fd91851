/*
 * Shows installed apps as icon-and-name items and narrows them by color, category and starting
 * characters. Each filter setter stores its value, joins all three criteria into one
 * comma-separated constraint and passes it to performFiltering, which builds a new visible list
 * from either the full list or the recent list and notifies the view. getView reads only the
 * visible list. When an App has no icon yet, getView starts an ICDispatch block that loads the
 * icon, stores it in the App and posts a refresh.
 */
package com.telderen.appfetch.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelin.risch.ICRest.lib.ICDispatch.ICBlock;
import com.zendelin.risch.ICRest.lib.ICDispatch.ICDispatch;
import com.telderen.appfetch.R;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.interfaces.AppFilter;

import java.util.LinkedList;
import java.util.List;

public class ApplicationAdapter extends ArrayAdapter<App> implements AppFilter {

    public static final int NO_COLOR = -1;
    public static final String NO_CATEGORY = " ";
    public static final String NO_CHARACTER = " ";
    /**
     * Each criterion keeps its last value so that any one setter can rebuild the full constraint.
     * A NO_ value means that criterion is off.
     */
    private int filteredColor = NO_COLOR;
    private String filteredCategory = NO_CATEGORY;
    private String filteredCharacters = NO_CHARACTER;

    /**
     * orig is the full list given at construction, and filter is the list currently shown; filter
     * backs getCount, getItem, getItemId and getView. Both start as the same list object, so every
     * app shows until the first filter runs.
     */
    List<App> orig, filter;

    private int layoutId;

    private final PackageManager pm;

    private View.OnDragListener mOnDragListener;

    private AppFilter mFilter;
    private ImageLoader mImageLoader;
    /**
     * Source list used in place of orig when the category is "CAT_RECENT".
     */
    private final List<App> recent;
    private final ICDispatch mICDispatch;

    public ApplicationAdapter(Context context, int resource, List<App> objects, List<App> recent) {
        super(context, resource, objects);
        this.recent = recent;
        orig = objects;
        filter = objects;
        layoutId = resource;
        mICDispatch = ICDispatch.getInstance();
        pm = context.getPackageManager();
    }

    public ApplicationAdapter(Activity activity, int resource, List<App> apps, List<App> recent, View.OnDragListener dragListener) {
        this(activity, resource, apps, recent);
        mOnDragListener = dragListener;
    }

    @Override
    public int getCount() {
        return filter.size();
    }

    @Override
    public App getItem(int position) {
        return filter.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the App's hashCode, so it follows the App object rather than its
        // position in the filtered list.
        return filter.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = convertView;
        //Reuse a view if possible
        if (itemView == null) {
            //Inflate the view
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(layoutId, null);

            ViewHolder holder = new ViewHolder();
            itemView.setTag(holder);//Save viewHolder as tag

            //Get the views
            holder.appIcon = (ImageView)itemView.findViewById(R.id.app_icon);
            holder.appName = (TextView)itemView.findViewById(R.id.app_name);
            holder.root = itemView;
            // The edit screens' drag listener reaches the items too; the launcher screen has none.
            itemView.setOnDragListener(mOnDragListener);
        }

        //Here we can now assume the view is existing
        //And we can safely extract the viewHolder from the View tag and fill it with data
        App item = filter.get(position);

        ViewHolder itemViewHolder = (ViewHolder) itemView.getTag();//Cache View Holder Pattern
        itemViewHolder.root.setTag(R.id.item,item);

        //Check if we have loaded it
        if(item.getIcon() != null) {
            itemViewHolder.appIcon.setImageDrawable(item.getIcon());
        } else {
            //Lazy load it
            itemViewHolder.appIcon.setImageBitmap(null);
            itemViewHolder.appIcon.setTag(R.id.app,item);
            mICDispatch.executeOn(1, new ImageLoader(itemViewHolder.appIcon, getContext().getPackageManager()));
        }

        itemViewHolder.appName.setText(item.getName());

        return itemView;
    }

    @Override
    public void onNewCategory(String item) {
        filteredCategory = item;
        // Example: onNewCategory("CAT_RECENT") with no color or characters set gives the
        // constraint "-1,CAT_RECENT, ".
        performFiltering(filteredColor+","+filteredCategory+","+filteredCharacters);
    }

    @Override
    public void onNewColor(int item) {
        filteredColor = item;
        performFiltering(filteredColor+","+filteredCategory+","+filteredCharacters);
    }

    @Override
    public void onNewCharacter(String item) {
        filteredCharacters = item;
        performFiltering(filteredColor+","+filteredCategory+","+filteredCharacters);
    }

    public void doFilter() {
        performFiltering(filteredColor+","+filteredCategory+","+filteredCharacters);
    }

    /**
     * Turns off all three criteria and shows an empty list, not the full one. The next setter call
     * filters again from orig or recent.
     */
    public void resetFilter() {
        filter = new LinkedList<>();
        filteredColor = NO_COLOR;
        filteredCategory = NO_CATEGORY;
        filteredCharacters = NO_CHARACTER;
        notifyDataSetChanged();
    }

    private class ViewHolder{
        ImageView appIcon;
        TextView appName;
        View root;
    }

    /**
     * Builds a new list in three passes. The first picks the source (recent for "CAT_RECENT",
     * otherwise orig) and keeps only apps that pass matchesColor when a color is set. The second
     * drops apps that fail matchesCategory for a real category, and the third drops apps that fail
     * matchesCharacter when characters are set. orig and recent are only read; each run assigns a
     * fresh list.
     */
    private void performFiltering(CharSequence constraint) {
        LinkedList<App> resList = new LinkedList<>();
        int color;
        String category, charFilter;

        if (constraint == null || constraint.length() == 0) {
            filter = resList;
            notifyDataSetChanged();
        } else {
            // Example: "-1, , " splits into "-1", " " and " ", because split drops only trailing
            // empty strings and these parts are spaces. parseInt throws if the first part is not
            // an integer.
            String[] filters = constraint.toString().split(",");
            assert(filters.length == 3);
            color = Integer.parseInt(filters[0]);
            category = filters[1];
            charFilter = filters[2];

            // With every criterion off, the result is an empty list, the same as after
            // resetFilter.
            if ((color == NO_COLOR) && category.equalsIgnoreCase(NO_CATEGORY) && charFilter.equalsIgnoreCase(NO_CHARACTER)) {
                filter = resList;
                notifyDataSetChanged();
            } else {

                if (color == NO_COLOR) {
                    if (category.equalsIgnoreCase("CAT_RECENT")) {
                        resList.addAll(recent);
                    } else {
                        resList.addAll(orig);
                    }
                } else {
                    if (category.equalsIgnoreCase("CAT_RECENT")) {
                        for (App app : recent) {
                            if (app.matchesColor(color)) {
                                resList.add(app);
                            }
                        }
                    } else {
                        for (App app : orig) {
                            if (app.matchesColor(color)) {
                                resList.add(app);
                            }
                        }
                    }
                }

                // Removals are collected and applied afterwards with removeAll, because removing
                // from resList inside its for-each loop would throw
                // ConcurrentModificationException.
                LinkedList<App> toRemove = new LinkedList<>();

                // "CAT_RECENT" has already chosen the source list above, so it is not passed to
                // matchesCategory.
                if (!category.equalsIgnoreCase(NO_CATEGORY) && !category.equalsIgnoreCase("CAT_RECENT")) {
                    for (App app : resList) {
                        if (!app.matchesCategory(category)) {
                            toRemove.add(app);
                        }
                    }
                }

                resList.removeAll(toRemove);

                // Emptied so the same list can collect the character pass.
                toRemove.clear();

                for (App app : resList) {
                    if (!charFilter.equalsIgnoreCase(NO_CHARACTER) && !app.matchesCharacter(charFilter)) {
                        toRemove.add(app);
                    }
                }

                resList.removeAll(toRemove);


                filter = resList;

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the icon through the PackageManager for the App currently tagged on its ImageView. It
     * caches the icon in the App so that later getView calls draw it directly, then posts a second
     * ICDispatch block to set the drawable and refresh the adapter.
     */
    private class ImageLoader extends ICBlock{
        private final ImageView iv;
        private final PackageManager pm;

        public ImageLoader(ImageView iv, PackageManager pm){
            this.iv = iv;
            this.pm = pm;
        }

        @Override
        public int doAction() {
            App app = (App)iv.getTag(R.id.app);
            if (app != null) {
                try {
                    // If the package is not installed, getApplicationInfo throws
                    // NameNotFoundException; the catch ignores it, the icon stays blank and no
                    // refresh is posted.
                    app.setIcon(pm.getApplicationInfo(app.getPackage(), 0).loadIcon(pm));
                    //change to the main thread to update the UI
                    mICDispatch.executeOn(3, new ICBlock() {
                        @Override
                        public int doAction() {
                            // The tag is read again here, so the view shows the icon of whichever
                            // App it holds at display time.
                            iv.setImageDrawable(((App) iv.getTag(R.id.app)).getIcon());
                            notifyDataSetChanged();
                            return 0;
                        }
                    });
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            return 0;
        }
    }
}
