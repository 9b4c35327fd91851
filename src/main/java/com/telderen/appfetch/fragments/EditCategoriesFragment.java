/*
 * Lets the user sort installed apps into categories with a category list beside an app grid. On
 * resume the fragment hands itself to the shared UserApplications instance as load listener, and
 * each onChange callback rebuilds the list and grid adapters from that instance's categories, apps
 * and recent list. Tapping a category filters the grid, and tapping the same row again opens the
 * rename dialog. Long-pressing an app starts a drag whose drop on a category row saves the app's
 * new category in the database and then refilters the grid. The public isUninstalling flag turns
 * long presses into uninstall requests instead, and modeChanged repaints the grid to match it.
 */
package com.telderen.appfetch.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendelin.risch.ICRest.lib.ICDispatch.ICBlock;
import com.zendelin.risch.ICRest.lib.ICDispatch.ICDispatch;
import com.j256.ormlite.dao.Dao;
import com.telderen.appfetch.Appl;
import com.telderen.appfetch.R;
import com.telderen.appfetch.activities.EditCategoriesActivity;
import com.telderen.appfetch.adapters.ApplicationAdapter;
import com.telderen.appfetch.adapters.CategoryAdapter;
import com.telderen.appfetch.applicationControllers.UserApplications;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.dataModels.Category;
import com.telderen.appfetch.interfaces.ApplicationLoadListener;
import com.telderen.appfetch.interfaces.OnFragmentInteractionListener;
import com.telderen.appfetch.storage.Database;
import com.telderen.appfetch.storage.Settings;
import com.telderen.appfetch.ui.ClickAnimator;
import com.telderen.appfetch.ui.MyDragShadow;

import java.sql.SQLException;

/**
 * The host must be an EditCategoriesActivity, because the database helper is read by casting
 * getActivity(), and it must implement OnFragmentInteractionListener or onAttach throws.
 */
public class EditCategoriesFragment extends Fragment implements ApplicationLoadListener {

    /**
     * Set in onAttach and cleared in onDetach; only onButtonPressed reads it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Stays null until onChange first builds it and is replaced on every accepted onChange call;
     * dragDoneBlock checks for null before using it.
     */
    private ApplicationAdapter mAppAdapter;
    private CategoryAdapter mCategoryAdapter;

    /**
     * Becomes true once categories have been loaded into the list, so a recreated view can rebuild
     * its adapters at once; resetInitialised clears it.
     */
    private boolean mIsInitialised;
    private UserApplications mUserApplication;
    /**
     * Holds the views of the most recent onCreateView; the listeners and onChange all reach the
     * layout through it.
     */
    private ViewHolder mViewHolder;

    public static EditCategoriesFragment newInstance() {
        EditCategoriesFragment fragment = new EditCategoriesFragment();
        return fragment;
    }

    public EditCategoriesFragment() {
        // Required empty public constructor
    }

    /**
     * Both adapters are given this listener, so category rows and app cells alike receive drag
     * events; the activated state highlights whichever view the drag is hovering over.
     */
    private View.OnDragListener mDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setActivated(true);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setActivated(false);
                    break;
                case DragEvent.ACTION_DROP:
                    v.setActivated(false);
                    // A drop on an app item of the grid changes nothing.
                    if (!(v.getTag(R.id.item) instanceof Category)) {
                        break;
                    }
                    // The local state is the grid cell passed to startDrag in the long-click
                    // listener, and its tag carries the dragged App.
                    final View view = (View) event.getLocalState();
                    final App app = ((App)view.getTag(R.id.item));
                    final Category cat = (Category)v.getTag(R.id.item);
                    // store the new category in the background, then refresh on the main queue
                    ICDispatch.getInstance().executeOn(1, new ICBlock() {
                        @Override
                        public int doAction() {
                            try {
                                Database helper = ((EditCategoriesActivity) getActivity()).getHelper();
                                Dao<App, String> appDao = helper.getDao(App.class);
                                app.setCategory(cat);
                                appDao.createOrUpdate(app);
                                ICDispatch.getInstance().executeOn(3, dragDoneBlock);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                    break;
            }
            // Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
            // receiving the later events of the same drag, including the drop.
            return true;
        }
    };
    View.OnClickListener mButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ClickAnimator.doClick(v, getResources().getColor(R.color.highlight_color));
            // Both buttons only work when the edit-categories feature is enabled in Settings;
            // otherwise the tap starts the purchase flow on the application object.
            if (Settings.hasEditCategories(getActivity())) {
                if (v.getId() == R.id.addCategory) {
                    promptCategory(getActivity(), null);
                } else if (v.getId() == R.id.removeCategory) {
                    // A category can only be removed while the grid shows no apps, so the user
                    // must first drag every app out of it.
                    if (mAppAdapter.getCount() != 0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setMessage("To delete the tab first remove all applications.");
                        alert.setNeutralButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        Dialog dialog = alert.show();
                        // The title divider is looked up by name in the platform's resources;
                        // where it does not exist the lookup yields no view and the null check
                        // skips the recolouring.
                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                        View divider = dialog.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                    } else {
                        // can delete
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setMessage("Are you sure you want to delete " + mCategoryAdapter.getItem(mSelection).getName());
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The database row is deleted before the adapter is touched, so a
                                // failed delete leaves the list unchanged.
                                Database helper = ((EditCategoriesActivity) getActivity()).getHelper();
                                Category cat = mCategoryAdapter.getItem(mSelection);
                                if (cat != null) {
                                    try {
                                        Dao<Category, String> catDao = helper.getDao(Category.class);
                                        catDao.delete(cat);
                                        mCategoryAdapter.remove(cat);
                                        mCategoryAdapter.notifyDataSetChanged();
                                        // Clears the selection and shows every app again.
                                        onChange(UserApplications.INIT_ALL);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        Dialog dialog = alert.show();
                        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                        View divider = dialog.findViewById(dividerId);
                        if (divider != null) {
                            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                    }
                }
            } else {
                ((Appl) getActivity().getApplication()).buyEditCategories(getActivity());
            }
        }
    };

    /**
     * Runs after a drop has been saved: notifyDataSetChanged redraws the cells and doFilter
     * reapplies the current category filter, so an app moved to another category drops out of the
     * filtered grid.
     */
    private ICBlock dragDoneBlock = new ICBlock() {
        @Override
        public int doAction() {
            if (mAppAdapter != null) {
                mAppAdapter.notifyDataSetChanged();
                mAppAdapter.doFilter();
            }
            return 0;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserApplication = UserApplications.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh ViewHolder is built for every view creation, so listeners set here always point
        // at the current layout.
        mViewHolder = new ViewHolder();
        mViewHolder.mRoot = inflater.inflate(R.layout.fragment_edit_categories, container, false);
        mViewHolder.categoryList = (ListView) mViewHolder.mRoot.findViewById(R.id.category_list_view);
        mViewHolder.categoryList.setOnItemClickListener(filterListener);
        mViewHolder.appGrid = (GridView) mViewHolder.mRoot.findViewById(R.id.gridView);
        mViewHolder.addCategory = mViewHolder.mRoot.findViewById(R.id.addCategory);
        mViewHolder.removeCategory = (TextView) mViewHolder.mRoot.findViewById(R.id.removeCategory);
        mViewHolder.addCategory.setOnClickListener(mButtonHandler);
        mViewHolder.removeCategory.setOnClickListener(mButtonHandler);
        mViewHolder.appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In normal mode a tap launches the app through the package manager's launch
                // intent for its package.
                if (!isUninstalling) {
                    PackageManager manager = getActivity().getPackageManager();
                    Intent i = manager.getLaunchIntentForPackage(mAppAdapter.getItem(position).getPackage());
                    startActivity(i);
                }
            }
        });
        mViewHolder.appGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // In normal mode a long press starts a drag whose ClipData holds the app name and
                // package, and whose local state is the cell itself, read back in ACTION_DROP.
                if (!isUninstalling) {
                    App app = ((App) v.getTag(R.id.item));
                    ClipData data = ClipData.newPlainText(app.getName(), app.getPackage());
                    View.DragShadowBuilder shadowBuilder = new MyDragShadow(v);
                    v.startDrag(data, shadowBuilder, v, 0);
                } else {
                    ((Appl) getActivity().getApplication()).setUninstalling();
                    App app = mAppAdapter.getItem(position);
                    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app.getPackage(), null));
                    startActivity(intent);
                    return false;
                }
                return true;
            }
        });
        // When data was already loaded before this view was recreated, the adapters are rebuilt
        // right away instead of waiting for another load callback.
        if (mIsInitialised) {
            onChange(UserApplications.INIT_ALL);
        }
        return mViewHolder.mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        mUserApplication = UserApplications.getInstance();
        // The Handler is created on the main thread, so init runs there on a later pass of the
        // message loop, after onResume has returned; it passes this fragment as the listener whose
        // onChange receives the result.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Database helper = ((EditCategoriesActivity) getActivity()).getHelper();
                    mUserApplication.init(EditCategoriesFragment.this, getActivity(), helper);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Forwards the URI to the host activity, if the fragment is still attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is wrapped only to rethrow with a message naming the activity that lacks the
        // interface.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onChange(int what) {
        // Load callbacks can arrive after the fragment has been detached; without an activity, no
        // adapter can be built.
        if (getActivity() == null) {
            return;
        }
        switch (what) {
            // INIT_CHARACTERS breaks out of the switch and so still rebuilds the app grid below,
            // but it leaves the category list and selection untouched; codes not listed return
            // without any change.
            case UserApplications.INIT_CHARACTERS:
                break;
            case UserApplications.INIT_CATEGORIES:
            case UserApplications.INIT_ALL:
                // The new category adapter renumbers its rows, so the old selected position would
                // point at the wrong category.
                mSelection = -1;
                mCategoryAdapter = new CategoryAdapter(getActivity(), R.layout.card_category, mUserApplication.getCategories(), mDragListener, ((EditCategoriesActivity)getActivity()).getHelper());
                mViewHolder.categoryList.setAdapter(mCategoryAdapter);
                mIsInitialised = true;
                break;
            default:
                return;
        }

        // Each accepted code ends with a new grid adapter over all apps and recents; the previous
        // category filter is not carried over.
        mAppAdapter = new ApplicationAdapter(getActivity(), R.layout.installed_application, mUserApplication.getApps(), mUserApplication.getRecent(), mDragListener);
        mViewHolder.appGrid.setAdapter(mAppAdapter);
    }

    /**
     * Called with null to create a category and with an existing one to rename it; the dialog's
     * Save button does the actual work.
     */
    private void promptCategory(Context c, final Category old) {
        AlertDialog.Builder alert = new AlertDialog.Builder(c);
        if (old != null) {
            alert.setTitle("Update category" + old.getName());
        } else {
            alert.setTitle("New category name");
        }
        LinearLayout ll = new LinearLayout(getActivity());
        final EditText input = new EditText(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = (int)getResources().getDimension(R.dimen.dialog_horizontal_margin);
        lp.leftMargin = (int)getResources().getDimension(R.dimen.dialog_horizontal_margin);
        lp.topMargin = (int)getResources().getDimension(R.dimen.dialog_vertical_margin);
        lp.bottomMargin = (int)getResources().getDimension(R.dimen.dialog_vertical_margin);
        ll.addView(input, lp);
        alert.setView(ll);
        if (old != null) {
            input.setText(old.getName());
        }
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed text is used as is, even when empty; a new category's id is "USER_"
                // plus that text, so typing Games gives the id USER_Games and two categories with
                // the same name get the same id.
                String value = input.getText().toString();
                Category cat;
                if (old != null) {
                    mUserApplication.updateCategory(old.getId(), value);
                } else {
                    cat = new Category();

                    cat.setUserAdded(true);
                    cat.setId("USER_" + value);
                    cat.setName(value);
                    cat.setOriginalName(value);
                    cat.setDeleted(false);

                    mUserApplication.createCategory(cat);
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        AlertDialog dialog = alert.create();
        // The soft input mode is set on the window before show so the keyboard opens together with
        // the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Position of the last tapped category row, or -1 when none is selected; onChange resets it on
     * every category reload.
     */
    public int mSelection = -1;
    private AdapterView.OnItemClickListener filterListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The remove button changes colour once any category is tapped, to show there is now
            // something it can act on.
            mViewHolder.removeCategory.setTextColor(getResources().getColor(R.color.ab_color));
            // A first tap filters the grid by the category id; tapping the same row again opens
            // the rename dialog, or the purchase flow if editing is locked. For example, tapping
            // row 2 filters and sets the selection to 2, and tapping row 2 again opens the rename
            // dialog.
            if (position == mSelection) {
                if (Settings.hasEditCategories(getActivity())) {
                    promptCategory(getActivity(), mCategoryAdapter.getItem(position));
                } else {
                    ((Appl) getActivity().getApplication()).buyEditCategories(getActivity());
                }
            } else {
                mAppAdapter.onNewCategory(mCategoryAdapter.getItem(position).getId());
            }
            mSelection = position;
        }
    };

    /**
     * After this, the next onCreateView leaves its adapters empty until onChange is called again.
     */
    public void resetInitialised() {
        mIsInitialised = false;
    }

    private class ViewHolder {
        View mRoot;
        ListView categoryList;
        GridView appGrid;
        View addCategory;
        TextView removeCategory;
    }

    /**
     * Set from outside the fragment; modeChanged must be called after changing it so the grid
     * background matches the mode, while the click and long-click listeners read it directly.
     */
    public boolean isUninstalling = false;

    /**
     * Only changes the background of the grid, so it needs a view created by onCreateView.
     */
    public void modeChanged() {
        if (isUninstalling) {
            mViewHolder.appGrid.setBackgroundResource(R.drawable.card_deleting);
        } else {
            mViewHolder.appGrid.setBackgroundResource(R.drawable.card_normal);
        }
    }
}
