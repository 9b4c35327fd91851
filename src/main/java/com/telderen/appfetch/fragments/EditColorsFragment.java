/*
 * Lets the user assign each installed app one color by dragging it from a grid onto a list of
 * color swatches, and filter the grid by tapping a swatch. onResume starts UserApplications
 * loading with this fragment as the listener, and onChange builds both adapters from the loaded
 * data. A long press starts a drag that carries the app's grid view. A drop on a swatch clears the
 * app's colors, sets the new one and saves the app through an ORMLite Dao. Then dragDoneBlock
 * refreshes the grid. When isUninstalling is set, a tap launches nothing and a long press opens
 * the system uninstall screen instead of dragging.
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

import com.zendelin.risch.ICRest.lib.ICDispatch.ICBlock;
import com.zendelin.risch.ICRest.lib.ICDispatch.ICDispatch;
import com.j256.ormlite.dao.Dao;
import com.telderen.appfetch.Appl;
import com.telderen.appfetch.R;
import com.telderen.appfetch.activities.EditColorsActivity;
import com.telderen.appfetch.adapters.ApplicationAdapter;
import com.telderen.appfetch.adapters.ColorAdapter;
import com.telderen.appfetch.applicationControllers.Classifier;
import com.telderen.appfetch.applicationControllers.UserApplications;
import com.telderen.appfetch.dataModels.App;
import com.telderen.appfetch.dataModels.Category;
import com.telderen.appfetch.interfaces.ApplicationLoadListener;
import com.telderen.appfetch.interfaces.OnFragmentInteractionListener;
import com.telderen.appfetch.storage.Database;
import com.telderen.appfetch.ui.MyDragShadow;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EditColorsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditColorsFragment extends Fragment implements ApplicationLoadListener
{

	/**
	 * Read by both grid listeners to switch between launch/drag and uninstall behaviour.
	 * modeChanged shows the current value as the grid background.
	 */
	public boolean isUninstalling;
	/**
	 * Both adapters receive this listener in onChange, so it runs for swatches and app items
	 * alike. It returns true for every event so the view keeps getting the rest of the drag's
	 * events.
	 */
	private View.OnDragListener mDragListener = new View.OnDragListener()
	{

		@Override
		public boolean onDrag(View v, DragEvent event)
		{
			switch (event.getAction())
			{
				case DragEvent.ACTION_DRAG_STARTED:
					// do nothing
					break;
				// ENTERED and EXITED toggle the activated state so the view under the finger is
				// highlighted for as long as the drag is over it.
				case DragEvent.ACTION_DRAG_ENTERED:
					v.setActivated(true);
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					v.setActivated(false);
					break;
				case DragEvent.ACTION_DROP:
					//Now change the color of the app.
					//Because there is only ever one color set we can just go over and remove all of the
					//color of them, then add this one.
					v.setActivated(false);
					// A drop on an app item of the grid changes nothing.
					if (!(v.getTag(R.id.item) instanceof Integer))
					{
						break;
					}

					// The local state is the grid item view passed to startDrag in the long-press
					// listener, and its R.id.item tag holds the dragged App.
					final View viewItem = (View) event.getLocalState();
					final App app = (App) viewItem.getTag(R.id.item);
					final Integer newInt = (Integer) v.getTag(R.id.item);
					// The Dao write is handed to ICDispatch as a block, and the grid refresh is
					// queued separately afterwards. An SQLException prints its trace and skips the
					// refresh.
					ICDispatch.getInstance().executeOn(1, new ICBlock()
					{
						@Override
						public int doAction()
						{
							Database helper = null;
							try
							{
								helper = ((EditColorsActivity) getActivity()).getHelper();
								Dao<App, String> appDao = helper.getDao(App.class);

								// For example, with colors [false, true, false] and a swatch tag
								// of 2, this calls setColor(1, false) and then setColor(2, true),
								// which leaves one color set.
								final boolean[] colors = app.getColors();
								for (int i = 0; i < colors.length; i++)
								{
									if (colors[i])
									{
										app.setColor(i, false);
									}
								}
								app.setColor(newInt, true);
								// createOrUpdate inserts the App row if its id is absent and
								// updates it otherwise.
								appDao.createOrUpdate(app);
								ICDispatch.getInstance().executeOn(3, dragDoneBlock);
							} catch (SQLException e)
							{
								e.printStackTrace();
							}
							return 0;
						}
					});
					break;
			}
			return true;
		}
	};
	private UserApplications mUserApplication;
	private ColorAdapter mColorAdapter;
	private ApplicationAdapter mAppAdapter;
	private OnFragmentInteractionListener mListener;
	private ViewHolder mViewHolder;
	/**
	 * Set once onChange has built the adapters, so a recreated view can rebuild them at once;
	 * resetInitialised clears it.
	 */
	private boolean mIsInitialised;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment EditColorsFragment.
	 */
	public static EditColorsFragment newInstance()
	{
		EditColorsFragment fragment = new EditColorsFragment();
		return fragment;
	}

	/**
	 * The framework recreates fragments through this no-argument constructor, so it must stay
	 * public and empty.
	 */
	public EditColorsFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// onResume fetches the singleton again before it starts loading.
		mUserApplication = UserApplications.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		mViewHolder = new ViewHolder();
		// attachToRoot is false because the fragment manager inserts the returned view into the
		// container itself.
		mViewHolder.mRoot = inflater.inflate(R.layout.fragment_edit_colors, container, false);
		mViewHolder.colorList = (ListView) mViewHolder.mRoot.findViewById(R.id.category_list_view);
		mViewHolder.colorList.setOnItemClickListener(filterListener);
		mViewHolder.appGrid = (GridView) mViewHolder.mRoot.findViewById(R.id.gridView);
		//No filter changes triggered here
		mViewHolder.appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (!isUninstalling)
				{
					Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(mAppAdapter.getItem(position).getPackage());
					EditColorsFragment.this.startActivity(intent);
				}
			}
		});
		mViewHolder.appGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (!isUninstalling)
				{
					// Each grid item view carries its App under R.id.item. The view itself is
					// passed as local state so the drop handler can reach it.
					App app = (App) v.getTag(R.id.item);

					// Create a new ClipData.
					ClipData dragData = ClipData.newPlainText(app.getName(), app.getPackage());
					View.DragShadowBuilder shadowBuilder = new MyDragShadow(v);
					v.startDrag(dragData, shadowBuilder, v, 0);
					return true;
				} else
				{
					((Appl) getActivity().getApplication()).setUninstalling();
					App app = mAppAdapter.getItem(position);
					Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app.getPackage(), null));
					startActivity(intent);
					return false;
				}
			}
		});

		// After a view recreation, the adapters are rebuilt from the already loaded data instead
		// of waiting for the load that onResume starts.
		if (mIsInitialised)
		{
			onChange(UserApplications.INIT_ALL);
		}
		return mViewHolder.mRoot;
	}

	public void resetInitialised()
	{
		mIsInitialised = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mUserApplication = UserApplications.getInstance();
		// The Handler is created on the thread running onResume, so init runs there after the
		// current message. Its results come back through onChange because this fragment is passed
		// as the listener.
		Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Database helper = ((EditColorsActivity) getActivity()).getHelper();
					mUserApplication.init(EditColorsFragment.this, getActivity(), helper);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public void onButtonPressed(Uri uri)
	{
		if (mListener != null)
		{
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity has to implement OnFragmentInteractionListener. Otherwise the cast
			// fails and is rethrown with a message naming the activity.
			mListener = (OnFragmentInteractionListener) activity;
		}catch (ClassCastException e){
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	/**
	 * Queued after a saved drop. It notifies the grid of the changed App and reapplies the
	 * adapter's filter so the app is shown or hidden under the current color.
	 */
	private ICBlock dragDoneBlock = new ICBlock()
	{
		@Override
		public int doAction()
		{
			if (mAppAdapter != null)
			{
				mAppAdapter.notifyDataSetChanged();
				mAppAdapter.doFilter();
			}
			return 0;
		}
	};

	@Override
	public void onChange(int specifier)
	{
		// Load callbacks can arrive after the fragment has left its activity, and the adapters
		// need a Context, so they are dropped.
		if (getActivity() == null)
			return;//Get out of here
		switch (specifier)
		{
			// Category and full loads rebuild the swatch list and reset mSelection, then fall
			// through. A character load rebuilds only the app grid.
			case UserApplications.INIT_CATEGORIES:
			case UserApplications.INIT_ALL:
				mSelection = -1;
				final ArrayList<Integer> arr = new ArrayList<Integer>();
				// Each int in Classifier.COLORS is boxed into a list in the same order, because
				// ColorAdapter takes an ArrayList<Integer>.
				for (final int color : Classifier.COLORS)
				{
					arr.add(color);
				}

				mColorAdapter = new ColorAdapter(getActivity(), R.layout.card_color, arr, mDragListener);
				mViewHolder.colorList.setAdapter(mColorAdapter);
				mIsInitialised = true;
				// fall through: the app grid is rebuilt as well
			case UserApplications.INIT_CHARACTERS:
				// App items get the drag listener too; drops on them are ignored because their tag
				// is an App, not an Integer.
				mAppAdapter = new ApplicationAdapter(getActivity(), R.layout.installed_application, mUserApplication.getApps(), mUserApplication.getRecent(),mDragListener);
				mViewHolder.appGrid.setAdapter(mAppAdapter);
				break;
		}
	}
	/**
	 * Reset to -1 whenever onChange rebuilds the color list.
	 */
	public int mSelection =-1;
	/**
	 * Swatches exist only after onChange has also built mAppAdapter, so the adapter is never null
	 * when a swatch is tapped.
	 */
	private AdapterView.OnItemClickListener filterListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			mAppAdapter.onNewColor(mColorAdapter.getItem(position));
		}
	};

	/**
	 * Shows a text dialog for a category name. With old null, Save creates a user-added category
	 * whose id is "USER_" plus the name, so "Games" becomes "USER_Games". Otherwise the name
	 * entered replaces old's name through updateCategory.
	 */
	private void promptCategory(Context c, final Category old)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(c);
		if (old != null)
		{
			alert.setTitle("Update category" + old.getName());
		} else
		{
			alert.setTitle("New category name");
		}
		LinearLayout ll = new LinearLayout(getActivity());
		final EditText input = new EditText(c);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = (int) getResources().getDimension(R.dimen.dialog_horizontal_margin);
		lp.leftMargin = (int) getResources().getDimension(R.dimen.dialog_horizontal_margin);
		lp.topMargin = (int) getResources().getDimension(R.dimen.dialog_vertical_margin);
		lp.bottomMargin = (int) getResources().getDimension(R.dimen.dialog_vertical_margin);
		ll.addView(input, lp);
		alert.setView(ll); // Set an EditText view to get user input

		if (old != null)
		{
			input.setText(old.getName());
		}

		alert.setPositiveButton("Save", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = input.getText().toString();
				if (old != null)
				{
					mUserApplication.updateCategory(old.getId(), value);
				} else
				{
					Category cat = new Category();
					cat.setUserAdded(true);
					cat.setId("USER_" + value);
					cat.setName(value);
					cat.setOriginalName(value);
					cat.setDeleted(false);
					mUserApplication.createCategory(cat);
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Canceled.
			}
		});
		Dialog dialog = alert.create();
		// Asks for the soft keyboard to open together with the dialog so the EditText can be typed
		// into at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

		// The platform title divider is looked up by name and recolored only when the dialog's
		// layout contains one.
		int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
		View titleDivider = dialog.findViewById(titleDividerId);
		if (titleDivider != null)
		{
			titleDivider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}

	/**
	 * Callers set isUninstalling first. The method must run after onCreateView, because
	 * mViewHolder is created there.
	 */
	public void modeChanged()
	{
		if (isUninstalling)
		{
			mViewHolder.appGrid.setBackgroundResource(R.drawable.card_deleting);
		} else
		{
			mViewHolder.appGrid.setBackgroundResource(R.drawable.card_normal);
		}
	}

	/**
	 * Holds the views found once in onCreateView so later calls skip the findViewById lookups.
	 */
	private class ViewHolder
	{
		GridView appGrid;
		ListView colorList;
		View mRoot;
	}
}
