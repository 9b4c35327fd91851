/*
 * Shows installed apps in a horizontal list and narrows them by category, colour or first
 * character. onResume shows disabled placeholder categories and every colour, then posts
 * UserApplications.init, which reports back through onChange: INIT_CHARACTERS builds the character
 * grid and the result adapter, INIT_COLORS trims the colour list to colours some app has, and
 * INIT_CATEGORIES or INIT_ALL installs and enables the real categories. One shared listener turns
 * a tap in any filter list into a filter on the result adapter and sets hasFilter, which shows a
 * clear item in the options menu; that item resets every list. Tapping an app launches it; a long
 * press uninstalls it or starts the purchase.
 */
package com.telderen.appfetch.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telderen.appfetch.Appl;
import com.telderen.appfetch.R;
import com.telderen.appfetch.activities.CategorisationActivity;
import com.telderen.appfetch.adapters.ApplicationAdapter;
import com.telderen.appfetch.adapters.CategoryAdapter;
import com.telderen.appfetch.adapters.CharacterAdapter;
import com.telderen.appfetch.adapters.ColorAdapter;
import com.telderen.appfetch.adapters.TempCategoryAdapter;
import com.telderen.appfetch.applicationControllers.Classifier;
import com.telderen.appfetch.applicationControllers.UserApplications;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.interfaces.ApplicationLoadListener;
import com.telderen.appfetch.interfaces.OnFragmentInteractionListener;
import com.telderen.appfetch.storage.Database;
import com.telderen.appfetch.storage.Settings;
import com.telderen.appfetch.ui.MyRadioBtnView;
import com.telderen.appfetch.utils.MenuHandler;

import it.sephiroth.android.library.widget.HListView;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 * Use the {@link CategorisationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CategorisationFragment extends Fragment implements ApplicationLoadListener {


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;


    /**
     * Null until INIT_CHARACTERS arrives while the fragment is attached; filter taps, app taps and
     * the clear button all work through it.
     */
    private ApplicationAdapter mResultAdapter;

    private UserApplications mUserApplications;

    private OnFragmentInteractionListener mListener;

    /**
     * Colour values backing the colour list: every Classifier colour in onResume, then only the
     * colours present once INIT_COLORS arrives.
     */
    private ArrayList<Integer> mColors;

    private CategoryAdapter mCategoryAdapter;
    private CharacterAdapter mCharacterAdapter;
    private ColorAdapter mColorAdapter;
    /**
     * Built in onCreateView; onResume, onChange and the listeners all dereference it, so they rely
     * on the view existing.
     */
    private ViewHolder mViewHolder;

    // Placeholder categories shown until the real categories are loaded
    private final String[] tempCategories = {"Recent", "Communication", "Social", "Other", "Music and audio",
            "Productivity", "Books and reference", "Business", "Entertainment", "Finance", "Lifestyle",
            "Media and video", "News and magazines", "Photography", "Tools"};

    /**
     * Holds the views found once in the inflated layout so later code does not repeat
     * findViewById.
     */
    private class ViewHolder {

        private HListView mHListView;
        private ListView mColorListView;
        private GridView mCharacterListView;

        private RelativeLayout mRoot;

        private ProgressBar mSpinner;

        private ListView mCategoryListView;
        private View searchView;
        private View noResultText;
    }


    /**
     * True once any filter has been applied; onPrepareOptionsMenu uses it to show the clear item,
     * and onResume and the clear button reset it.
     */
    private boolean hasFilter = false;

    /**
     * Attached to the category, colour and character lists; parent.getId() tells them apart.
     */
    private AdapterView.OnItemClickListener filterListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps before the apps are loaded are left alone: mResultAdapter comes with onChange(1).
            if (mResultAdapter == null) {
                return;
            }
            // Only the first filter tap since the last reset takes this branch: it may show the
            // hint, hides the search glass and rebuilds the menu so the clear item appears.
            if (!hasFilter) {
                // The hint keeps appearing until ok is pressed with the box ticked; only then is
                // the setting stored.
                if (!Settings.hasShownClearHint(CategorisationFragment.this.getActivity())) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View v = inflater.inflate(R.layout.checkbox_view, null);
                    ab.setView(v);
                    ab.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (((MyRadioBtnView) v.findViewById(R.id.view)).isChecked()) {
                                Settings.setHasShownClearHint(CategorisationFragment.this.getActivity(), true);
                            }
                        }
                    });
                    ab.show();
                }
                // Set before invalidateOptionsMenu so onPrepareOptionsMenu reads the new value.
                hasFilter = true;
                mViewHolder.searchView.setVisibility(View.INVISIBLE);
                getActivity().invalidateOptionsMenu();

            }
            // Picks the filter by the id of the list that was tapped.
            switch (parent.getId()) {
                case R.id.color_list_view:
                    // Colour taps pass the colour value, category taps the category id and
                    // character taps the character string at that position.
                    mResultAdapter.onNewColor(mColorAdapter.getItem(position));
                    break;
                case R.id.category_list_view:
                    mResultAdapter.onNewCategory(mCategoryAdapter.getItem(position).getId());
                    break;
                case R.id.character_list_view:
                    mResultAdapter.onNewCharacter(mCharacterAdapter.getItem(position));
                    break;
            }
            // The adapter's count is read after the filter is applied; zero shows the no-result
            // text.
            if (mResultAdapter.getCount() == 0) {
                mViewHolder.noResultText.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.noResultText.setVisibility(View.INVISIBLE);
            }
        }
    };


    /**
     * Factory method for a new instance of this fragment.
     * @return A new instance of fragment CategorisationFragment.
     */
    public static CategorisationFragment newInstance() {
        // No arguments are put in a Bundle.
        CategorisationFragment fragment = new CategorisationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mViewHolder = new ViewHolder();
        // Inflated with no parent; the returned root becomes the fragment's view.
        mViewHolder.mRoot = (RelativeLayout) inflater.inflate(R.layout.fragment_categorisation, null);
        mViewHolder.mHListView = (HListView) mViewHolder.mRoot.findViewById(R.id.app_list);
        mViewHolder.mColorListView = (ListView) mViewHolder.mRoot.findViewById(R.id.color_list_view);
        mViewHolder.mCategoryListView = (ListView) mViewHolder.mRoot.findViewById(R.id.category_list_view);
        mViewHolder.mCharacterListView = (GridView) mViewHolder.mRoot.findViewById(R.id.character_list_view);
        mViewHolder.mSpinner = (ProgressBar) mViewHolder.mRoot.findViewById(R.id.category_spinner);
        mViewHolder.searchView = mViewHolder.mRoot.findViewById(R.id.search_glass);
        mViewHolder.noResultText = mViewHolder.mRoot.findViewById(R.id.no_res_text);

        return mViewHolder.mRoot;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts unfiltered: the menu loses the clear item and the glass shows again
        // before the data is reloaded.
        hasFilter = false;
        getActivity().invalidateOptionsMenu();
        mViewHolder.searchView.setVisibility(View.VISIBLE);
        mViewHolder.noResultText.setVisibility(View.INVISIBLE);
        mUserApplications = UserApplications.getInstance();
        mViewHolder.mCategoryListView.setAdapter(new TempCategoryAdapter(getActivity(), R.layout.card_category, tempCategories));
        // Disabled so taps on placeholders never reach filterListener, whose category branch reads
        // mCategoryAdapter.
        mViewHolder.mCategoryListView.setEnabled(false);
        // Posting defers the load to a later pass of this thread's message queue, after onResume
        // returns. The host must be a CategorisationActivity for the cast. A SQLException is only
        // printed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Database helper = ((CategorisationActivity) getActivity()).getHelper();
                    mUserApplications.init(CategorisationFragment.this, getActivity(), helper);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        // Starts with every colour; INIT_COLORS later replaces this list with the colours actually
        // present.
        mColors = new ArrayList<Integer>();
        for (int i = 0; i < Classifier.COLORS.length; i++) {
            mColors.add(Classifier.COLORS[i]);
        }
        mColorAdapter = new ColorAdapter(getActivity(), 0, mColors);
        mViewHolder.mColorListView.setAdapter(mColorAdapter);

        // The same listener serves all three filter lists.
        mViewHolder.mCategoryListView.setOnItemClickListener(filterListener);
        mViewHolder.mColorListView.setOnItemClickListener(filterListener);
        mViewHolder.mCharacterListView.setOnItemClickListener(filterListener);
        mViewHolder.mHListView.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the result adapter's current, possibly filtered, items.
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(mResultAdapter.getItem(i).getPackage());
                startActivity(intent);
            }
        });
        mViewHolder.mHListView.setOnItemLongClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(it.sephiroth.android.library.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // Uninstalling is offered only once that feature is owned. Otherwise the purchase
                // flow starts. The long press is handled, so no tap follows it.
                if (Settings.hasUninstall(getActivity())) {
                    ((Appl) getActivity().getApplication()).setUninstalling();
                    App app = mResultAdapter.getItem(i);
                    // ACTION_DELETE with a package: URI asks the system to uninstall that package.
                    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app.getPackage(), null));
                    startActivity(intent);
                } else {
                    ((Appl) getActivity().getApplication()).buyUninstall(getActivity());
                }
                return true;
            }
        });

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Enforces that the host implements OnFragmentInteractionListener; otherwise a
            // ClassCastException names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onChange(int what) {
        switch (what) {
            case UserApplications.INIT_CHARACTERS:
                // applications loaded
                if (isAdded()) {
                    mCharacterAdapter = new CharacterAdapter(getActivity(), R.layout.card_character, mUserApplications.getCharacters());
                    mViewHolder.mCharacterListView.setAdapter(mCharacterAdapter);

                    // Built from all apps and the recent list; doFilter runs before the adapter is
                    // attached, so the first display is already filtered.
                    mResultAdapter = new ApplicationAdapter(getActivity(), R.layout.installed_application, mUserApplications.getApps(), mUserApplications.getRecent());
                    mResultAdapter.doFilter();
                    mViewHolder.mHListView.setAdapter(mResultAdapter);
                }
                break;
            case UserApplications.INIT_COLORS:
                // show only the colours that some application has
                mColors = new ArrayList<Integer>();
                for (int i = 0; i < Classifier.COLORS.length; i++) {
                    // The map holds Boolean values, so the null check comes before unboxing; a
                    // colour with no entry or a false entry is left out.
                    if (UserApplications.sExistingColorMap.get(Classifier.COLORS[i]) != null && UserApplications.sExistingColorMap.get(Classifier.COLORS[i])) {
                        mColors.add(Classifier.COLORS[i]);
                    }
                }
                // This branch checks for an activity rather than isAdded before rebuilding the
                // colour adapter.
                if (getActivity() != null) {
                    mColorAdapter = new ColorAdapter(getActivity(), 0, mColors);
                    mViewHolder.mColorListView.setAdapter(mColorAdapter);
                }
                break;
            // Both codes fall through to the same category setup.
            case UserApplications.INIT_CATEGORIES:
            case UserApplications.INIT_ALL:
                // categories ready
                mViewHolder.mSpinner.setVisibility(View.INVISIBLE);
                mViewHolder.mCategoryListView.setEnabled(true);
                if (isAdded()) {
                    mViewHolder.mCategoryListView.setVisibility(View.VISIBLE);
                    mCategoryAdapter = new CategoryAdapter(getActivity(), R.layout.card_category, mUserApplications.getCategories());
                    mViewHolder.mCategoryListView.setAdapter(mCategoryAdapter);
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.categorisation_fragment, menu);
        // The clear item uses a custom action view, so its clicks go to the listener set below
        // rather than onOptionsItemSelected.
        menu.findItem(R.id.clear_search).setActionView(R.layout.cross_button);
        menu.findItem(R.id.clear_search).getActionView().setOnClickListener(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    // mResultAdapter is used without a null check. The
                                                                                    // item is visible only while hasFilter is true, and
                                                                                    // a filter tap sets that only after mResultAdapter
                                                                                    // exists. resetFilter followed by doFilter restores
                                                                                    // the full list, and each filter list then has its
                                                                                    // checked rows cleared and its adapter notified so
                                                                                    // no selection stays highlighted.
                                                                                    hasFilter = false;
                                                                                    mViewHolder.searchView.setVisibility(View.VISIBLE);
                                                                                    mViewHolder.noResultText.setVisibility(View.INVISIBLE);
                                                                                    mResultAdapter.resetFilter();
                                                                                    mResultAdapter.doFilter();

                                                                                    if (mViewHolder.mCharacterListView != null) {
                                                                                        mViewHolder.mCharacterListView.clearChoices();
                                                                                        mViewHolder.mCharacterListView.invalidate();
                                                                                    }
                                                                                    if (mCharacterAdapter != null)
                                                                                        mCharacterAdapter.notifyDataSetChanged();

                                                                                    if (mViewHolder.mColorListView != null) {
                                                                                        mViewHolder.mColorListView.clearChoices();
                                                                                        mViewHolder.mColorListView.invalidate();
                                                                                    }
                                                                                    if (mColorAdapter != null)
                                                                                        mColorAdapter.notifyDataSetChanged();

                                                                                    if (mViewHolder.mCategoryListView != null) {
                                                                                        mViewHolder.mCategoryListView.clearChoices();
                                                                                        mViewHolder.mCategoryListView.invalidate();
                                                                                    }
                                                                                    if (mCategoryAdapter != null)
                                                                                        mCategoryAdapter.notifyDataSetChanged();
                                                                                    // Rebuilds the menu so onPrepareOptionsMenu hides
                                                                                    // the clear item now that hasFilter is false.
                                                                                    getActivity().invalidateOptionsMenu();

                                                                                }
                                                                            }


        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for the clear item, which its action view handles; every other item goes
        // to MenuHandler.
        return item.getItemId() == R.id.clear_search ? false : MenuHandler.handleMenu(item.getItemId(), getActivity());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after each invalidateOptionsMenu, keeping the clear item's visibility in step with
        // hasFilter.
        menu.findItem(R.id.clear_search).setVisible(hasFilter);
    }
}
