/*
 * Shows the app's in-app products with title, description and price, and starts a purchase when a
 * row is tapped. onCreate takes the shared IabHelper from the application and queries the
 * inventory with details for the four SKUs. On success it writes each ownership flag to Settings
 * and builds one Feature per SKU whose details came back; the Features feed InappPurchaseAdapter.
 * Tapping a row launches the purchase flow with this activity as the listener, and
 * onIabPurchaseFinished records a successful SKU through Settings.setHasFeature or shows a toast
 * on failure. The ad view and menu entries behave as on the other settings screens.
 */
package com.telderen.appfetch.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.telderen.appfetch.Appl;
import com.telderen.appfetch.R;
import com.telderen.appfetch.dataModels.Feature;
import com.telderen.appfetch.storage.Settings;
import com.telderen.appfetch.ui.ClickAnimator;
import com.telderen.appfetch.utils.IabHelper;
import com.telderen.appfetch.utils.IabResult;
import com.telderen.appfetch.utils.Inventory;
import com.telderen.appfetch.utils.MenuHandler;
import com.telderen.appfetch.utils.Purchase;
import com.telderen.appfetch.utils.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class InappPurchasesActivity extends Activity implements IabHelper.OnIabPurchaseFinishedListener {

    /**
     * Product ids are sent to the inventory query and the purchase flow and are compared in the
     * adapter to pick each row's description. They must match the products set up for the app in
     * the store.
     */
    public static final String SKU_ADS_REMOVAL = "af_no_ads";		//removes all ads
    public static final String SKU_SUPER_PACK = "af_super_pack";
    public static final String SKU_REMANE_AND_DELETE = "af_rename_and_delete";
    public static final String SKU_UNINSTALL = "af_unistall";
    public static final String code = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Built only inside a successful inventory callback; it stays null if the query fails.
     */
    private ArrayList<Feature> mFeatures;
    private IabHelper mHelper;
    /**
     * Read by the row click listener to turn the tapped position into a SKU.
     */
    private InappPurchaseAdapter mAdapter;
    private ListView mListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_purchases);
        getActionBar().setIcon(R.drawable.ic_ab);

        mListView = (ListView) findViewById(R.id.listView);
        // Stores the current time in milliseconds through Settings each time this screen is
        // created.
        Settings.setLastLaunch(this, System.currentTimeMillis());
        // The helper belongs to the application, so an async operation started elsewhere may still
        // be marked as running on it.
        mHelper = ((Appl) getApplication()).getIabHelper();

        mHelper.enableDebugLogging(true);
        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(SKU_ADS_REMOVAL);
        additionalSkuList.add(SKU_SUPER_PACK);
        additionalSkuList.add(SKU_REMANE_AND_DELETE);
        additionalSkuList.add(SKU_UNINSTALL);

        // flagEndAsync clears the helper's in-progress flag. Without it, queryInventoryAsync would
        // refuse to start while an earlier operation on the shared helper is still marked as
        // running.
        mHelper.flagEndAsync();
        // Passing true asks for SKU details as well as purchases, which supplies the names and
        // prices shown in the rows.
        mHelper.queryInventoryAsync(true, additionalSkuList,  new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
            {
                // On failure the error is only logged: no list is built, and the flags already
                // stored in Settings keep their earlier values.
                if (result.isFailure()) {
                    Log.e(getClass().getSimpleName(), "FAIL QUERY!" + result);
                }else {
                    // Each flag is overwritten from the inventory on every successful query, so a
                    // SKU the store no longer reports as purchased has its flag cleared.
                    Settings.setNoAds(InappPurchasesActivity.this, inventory.hasPurchase(SKU_ADS_REMOVAL));
                    Settings.setUninstall(InappPurchasesActivity.this, inventory.hasPurchase(SKU_UNINSTALL));
                    Settings.setEditCategories(InappPurchasesActivity.this, inventory.hasPurchase(SKU_REMANE_AND_DELETE));
                    Settings.setSuperPack(InappPurchasesActivity.this, inventory.hasPurchase(SKU_SUPER_PACK));
                    mFeatures = new ArrayList<Feature>();
                    SkuDetails m_ONO_ADS_PRODUCT  = inventory.getSkuDetails(SKU_ADS_REMOVAL);
                    SkuDetails m_ONO_UNINSTALL_PRODUCT  = inventory.getSkuDetails(SKU_UNINSTALL);
                    SkuDetails m_ONO_ALL_PRODUCT  = inventory.getSkuDetails(SKU_REMANE_AND_DELETE);
                    SkuDetails m_ONO_SUPER_PRODUCT  = inventory.getSkuDetails(SKU_SUPER_PACK);
                    // A row is added only for a SKU whose details came back, in the fixed order
                    // ads removal, uninstall, rename and delete, super pack. For example, if the
                    // super pack details are missing, the list shows three rows.
                    if(m_ONO_ADS_PRODUCT!=null)mFeatures.add(new Feature(m_ONO_ADS_PRODUCT, inventory.hasPurchase(SKU_ADS_REMOVAL)));
                    if(m_ONO_UNINSTALL_PRODUCT!=null)mFeatures.add(new Feature(m_ONO_UNINSTALL_PRODUCT, inventory.hasPurchase(SKU_UNINSTALL)));
                    if(m_ONO_ALL_PRODUCT!=null)mFeatures.add(new Feature(m_ONO_ALL_PRODUCT, inventory.hasPurchase(SKU_REMANE_AND_DELETE)));
                    if(m_ONO_SUPER_PRODUCT!=null)mFeatures.add(new Feature(m_ONO_SUPER_PRODUCT, inventory.hasPurchase(SKU_SUPER_PACK)));

                    mAdapter = new InappPurchaseAdapter(InappPurchasesActivity.this, R.layout.card_inapp_purchase, mFeatures);
                    mListView.setAdapter(mAdapter);

                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View v,
                                                int position, long pos) {
                            // Highlights the row, clears the async flag for the same reason as
                            // above, and starts the purchase for the tapped SKU with request code
                            // 1. The result arrives in onIabPurchaseFinished.
                            ClickAnimator.doClick(v, getResources().getColor(R.color.highlight_color));
                            mHelper.flagEndAsync();
                            mHelper.launchPurchaseFlow(InappPurchasesActivity.this, mAdapter.getItem(position).getmSKU(), 1, InappPurchasesActivity.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onNavigateUp() {
        super.onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inapp_purchases, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_edit_categories:
            case R.id.action_edit_colors:
            case R.id.action_launch_preferences:
            case R.id.action_inapp_purchases:
            case R.id.action_About:
                MenuHandler.handleMenu(item.getItemId(), this);
                finish();
                break;

            default:
                handled = MenuHandler.handleMenu(item.getItemId(), this);
                break;
        }
        return handled;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // Any failure result gets the same generic toast. On success only the purchased SKU is
        // handed to Settings.setHasFeature.
        if (result.isFailure()) {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
        } else {
            Settings.setHasFeature(this, info.getSku());
        }
    }

    /**
     * Inflates the given layout for each row and caches its three text views in a ViewHolder
     * stored as the view's tag.
     */
    private class InappPurchaseAdapter extends ArrayAdapter<Feature>{
        private int layoutId;
        public InappPurchaseAdapter (Context ctx, int layoutId, List<Feature> objects){
            super(ctx, layoutId, objects);
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A view is inflated only when there is none to recycle, and its holder is attached at
            // that point. A recycled view already carries its holder, so the getTag below works in
            // both cases.
            if (v==null) {
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(layoutId, null);
                ViewHolder holder = new ViewHolder();
                v.setTag(holder);
                holder.description = (TextView) v.findViewById(R.id.description);
                holder.title = (TextView) v.findViewById(R.id.title_text);
                holder.price = (TextView) v.findViewById(R.id.price);
            }

            Feature feature = getItem(position);
            ViewHolder holder = (ViewHolder) v.getTag();

            holder.title.setText(feature.getmName());

            // The description is chosen by a case-insensitive SKU match. Any SKU other than the
            // three checked here gets the super-pack text; among the four queried SKUs that is
            // only the super pack.
            if(feature.getmSKU().equalsIgnoreCase(SKU_ADS_REMOVAL))
                holder.description.setText("Get more rows to maximize screen space and minimize scrolling.");
            else if(feature.getmSKU().equalsIgnoreCase(SKU_REMANE_AND_DELETE))
                holder.description.setText("Allows you to add, remove and rename categories.");
            else if(feature.getmSKU().equalsIgnoreCase(SKU_UNINSTALL))
                holder.description.setText("Lets you uninstall applications by long pressing on an app in the search result.");
            else holder.description.setText("No ads, edit categories and additionally easily uninstall from home screen and edit categories page.");

            holder.price.setText(feature.getmPrice());

            return v;
        }

        private class ViewHolder {
            TextView title, description, price;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Verificar si tiene o NO, compro pack
        if(!Settings.hasNoAds(this) && !Settings.hasSuperPack(this)) {
            // The ad is shown unless no-ads or the super pack is owned; checking on each resume
            // reflects purchases made on this screen.
            findViewById(R.id.ad).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.ad).setVisibility(View.GONE);
        }
    }

}
