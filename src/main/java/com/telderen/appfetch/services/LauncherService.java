package com.telderen.appfetch.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.telderen.appfetch.Appl;
import com.telderen.appfetch.R;
import com.telderen.appfetch.activities.CategorisationActivity;
import com.telderen.appfetch.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps a draggable tray in an overlay window with a foreground notification. The tray hides while
 * this app's own activities are resumed. In mode 1 it shows only while a home-screen app is in the
 * foreground.
 */
public class LauncherService extends Service implements Application.ActivityLifecycleCallbacks {


	private WindowManager mWindowManager;
	private RelativeLayout  mRootLayout, mContentContainerLayout;
	/**Defines the layout parameters for the view used to display the tray**/
	private WindowManager.LayoutParams  mRootLayoutParams;
	private Timer mTimer;
	private Timer mTrayAnimationTimer;
	private TrayAnimationTimerTask mTrayTimerTask;
	private boolean mIsTrayOpen = true;//Is the tray open or not?

	private Handler mAnimationHandler = new Handler();
	private Handler mCallbackHandler;
	private static final float ALPHA = 0.7f;//The initial alpha value for the notification bubble
	private static final int TRAY_DIM_X_DP = 43, TRAY_DIM_Y_DP = 43;
	private static final int TRAY_HIDDEN_FRACTION = 6;
	//Position of the finger where the drag started
	private int mStartDragX;
	//Previous position of the finger, used to determine difference between frames
	private int mPrevDragX, mPrevDragY;
	//Width and height of the device
	private Point mSize;
	//A flag indicating would the tray would move out of view or not
	private boolean isHidden;
	//Set once the service is destroyed, stops further layout updates
	private boolean isStopped;
	private static final int ANIMATION_FRAME_RATE = 30;
	int lastX;
	int lastY;
	private ArrayList<String> intentList;
	private long lastCheck;
	/**
	 * isHidden must be set before the task is created, because the task fixes its destination in
	 * its constructor.
	 */
	private Runnable hideRunnable = new Runnable() {
		public void run() {
			isHidden = true;
			if(mTrayAnimationTimer!=null)mTrayAnimationTimer.cancel();
			mTrayTimerTask=new TrayAnimationTimerTask();
			mTrayAnimationTimer=new Timer();
			mTrayAnimationTimer.schedule(mTrayTimerTask, 0,ANIMATION_FRAME_RATE);
		}
	};

	private Runnable showRunnable = new Runnable() {
		public void run() {
			isHidden = false;
			if(mTrayAnimationTimer!=null)mTrayAnimationTimer.cancel();
			mTrayTimerTask=new TrayAnimationTimerTask();
			mTrayAnimationTimer=new Timer();
			mTrayAnimationTimer.schedule(mTrayTimerTask, 0,ANIMATION_FRAME_RATE);
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void  onCreate(){
		mCallbackHandler = new Handler();
		//Get the window manager
		mWindowManager=(WindowManager) getSystemService(WINDOW_SERVICE);
		//Build the initial layout
		mRootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.service_player, null);
		//Get a reference to the tray, used to set touch listeners.
		mContentContainerLayout = (RelativeLayout) mRootLayout.findViewById(R.id.content_container);


		mContentContainerLayout.setOnTouchListener(new TrayTouchListener());


		//Set the layout params
		mRootLayoutParams=new WindowManager.LayoutParams(Utils.dpToPixels(TRAY_DIM_X_DP,getResources()), Utils.dpToPixels(TRAY_DIM_Y_DP,getResources()), WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		mRootLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mSize = new Point();
		mWindowManager.getDefaultDisplay().getSize(mSize);
		// This puts the tray's top edge at half the screen height, for example 960 on a 1920 px
		// screen.
		mRootLayoutParams.y=mSize.y/2;
		mRootLayout.setAlpha(ALPHA);
		mContentContainerLayout.setAlpha(ALPHA);

		//Add the view to the window
		mWindowManager.addView(mRootLayout, mRootLayoutParams);
		getApplication().registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mWindowManager.getDefaultDisplay().getSize(mSize);
		//The tray keeps its side of the new width, and a hidden tray stays out of view: it goes
		//where a slide would end
		mRootLayoutParams.x = new TrayAnimationTimerTask().mDestX;
		// Re-centres vertically after rotation: (1920 - 120) / 2 = 900 for a 120 px view.
		mRootLayoutParams.y = ( getResources().getDisplayMetrics().heightPixels - mRootLayout.getHeight() ) / 2;

		mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Intent carrying the stop flag, used to stop the service.
		if(intent != null){
			// A start intent with stop_service=true stops the service without posting the
			// notification again.
			if(intent.getBooleanExtra("stop_service",false)){
				stopSelf();
				return START_STICKY;
			}

		}
		Notification notification = new Notification(R.drawable.f_window, "Floating window activated",
				System.currentTimeMillis());

		Intent notificationIntent = new Intent(this, CategorisationActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(this, getResources().getString(R.string.app_name),
				getString(R.string.floating_window_notice_message), pendingIntent);

		// Notification id 1 keeps the service in the foreground so the overlay stays up.
		startForeground(1, notification);

		// Mode 1 checks every 3000 ms whether the home screen is showing. Mode 2 slides the tray
		// in at once and keeps it shown.
		if(com.telderen.appfetch.storage.Settings.getLaunchPreferences(this) == 1){
			if(mTimer != null){
				mTimer.cancel();
			}
			mTimer = new Timer("Homechecker");
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					checkIfAtHome();
				}

			}, new Date(), 3000);
		}else if(com.telderen.appfetch.storage.Settings.getLaunchPreferences(this) == 2){
			if(mTimer != null){
				mTimer.cancel();
			}
			isHidden = false;
			mTrayTimerTask=new TrayAnimationTimerTask();
			mTrayAnimationTimer=new Timer();
			mTrayAnimationTimer.schedule(mTrayTimerTask, 0,ANIMATION_FRAME_RATE);
		}
		mRootLayout.setVisibility(View.VISIBLE);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isStopped = true;
		if(mTimer != null){
			mTimer.cancel();
		}
		getApplication().unregisterActivityLifecycleCallbacks(this);
		if(mRootLayout != null)
			mWindowManager.removeView(mRootLayout);
	}

	private void dragTray(int type, int x, int y){

		switch(type){
			case MotionEvent.ACTION_DOWN:
				// Cancels any running slide so it doesn't fight the finger.
				if(mTrayTimerTask!=null){
					mTrayTimerTask.cancel();
					mTrayAnimationTimer.cancel();
				}


				mStartDragX=x;
				mPrevDragX=x;
				mPrevDragY=y;
				break;

			case MotionEvent.ACTION_MOVE:
				// Moves by the change since the previous event, not since the drag started.
				float dx=(x-mPrevDragX);
				float dy=(y-mPrevDragY);
				mRootLayoutParams.x+=dx;
				mRootLayoutParams.y+=dy;
				mPrevDragX=x;
				mPrevDragY=y;
				mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				//If the difference between where the touch started and where the touch ended is
				//was negative, toggle the showing state of the tray.
				if((mIsTrayOpen && (x-mStartDragX<=0)) || (!mIsTrayOpen && (x-mStartDragX>=0))){
					mIsTrayOpen=!mIsTrayOpen;
				}
				// The toggle above is replaced by this test, so the side depends only on where the
				// finger lifts. Past half the width the tray snaps right. For example, lifting at
				// x=600 on a 1080 px screen sends it right.
				if(x>mSize.x/2){
					mIsTrayOpen=false;
				}else{
					mIsTrayOpen=true;
				}
				mTrayTimerTask = new TrayAnimationTimerTask();
				mTrayAnimationTimer = new Timer();
				mTrayAnimationTimer.schedule(mTrayTimerTask, 0, ANIMATION_FRAME_RATE);

				break;
		}
	}

	private class TrayTouchListener implements View.OnTouchListener {//this is for button handling and also drag
		//The drag threshold
		private static final int THRESHOLD = 15;
		//Threshold for time between MotionEvent.ACTION_UP and MotionEvent.ACTION_DOWN
		private static final long TIME_THRESHOLD = 250L;
		private long start;
		//Drag start x, y, and end x, y
		private int sX, sY, eX, eY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			// The cases fall through on purpose. DOWN and MOVE end in dragTray. UP counts as a
			// click when the finger moved less than 15 px on both axes within 250 ms.
			final int action = event.getActionMasked();

			switch(action){
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_DOWN:
					if(action == MotionEvent.ACTION_DOWN){
						//Store the start X and Y position
						sX = (int) event.getRawX();
						sY = (int) event.getRawY();
						//Store the time when the user put their finger down
						start = System.currentTimeMillis();
					}
				case MotionEvent.ACTION_UP:
					if(action == MotionEvent.ACTION_UP){
						//Store the end X and Y position
						eX = (int) event.getRawX();
						eY = (int) event.getRawY();

						//Check whether a drag or a click
						if((Math.abs(sX - eX) < THRESHOLD) && (Math.abs(sY - eY) < THRESHOLD) && (System.currentTimeMillis() - start < TIME_THRESHOLD)){
							Log.e(LauncherService.class.getSimpleName(), "STARTING ACTIVITY");
							//Start of onclick listener code
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ComponentName cn = new ComponentName(LauncherService.this, CategorisationActivity.class);
							intent.setComponent(cn);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							//End of onclick listener code
							handled = true;
							// A click breaks out here, so dragTray is skipped and the tray doesn't
							// snap.
							break;
						}
					}
				case MotionEvent.ACTION_CANCEL:
					//Drag code
					dragTray(action, (int) event.getRawX(), (int) event.getRawY());
					handled = true;
					break;
			}

			return handled;
		}
	}

	private class TrayAnimationTimerTask extends TimerTask {
		/**The x position our view is animating towards**/
		int mDestX;
		/**The y position our view is animating towards**/
		int mDestY;


		/**
		 * The destination is computed once, from mIsTrayOpen, isHidden and the current y. Later
		 * changes need a new task.
		 */
		public TrayAnimationTimerTask() {
			//Determine where the end destination is.
			//If the tray is open, end it at x=0, otherwise, end it at
			//x=the width of the device-the width of the tray
			if(mIsTrayOpen){ mDestX=0; }
			else{ mDestX=mSize.x-mRootLayout.getWidth(); }

			//If we're hiding the tray, change the destination point to ensure it lands offscreen
			if(isHidden){
				// Placing the tray one pixel beyond its width keeps it fully off-screen.
				if(mIsTrayOpen){ mDestX = -mRootLayout.getWidth() - 1; }
				else{ mDestX = mSize.x + mRootLayout.getWidth() + 1; }
			}

			//Limit the y-position of the start at the bounds
			int height=getResources().getDisplayMetrics().heightPixels;
			// y is clamped to [0, screen height - view height] so the tray never slides off
			// vertically.
			mDestY = Math.max(0, mRootLayoutParams.y);
			mDestY = Math.min(height - mRootLayout.getHeight(), mDestY);
		}

		@Override
		public void run() {
			// The timer thread must not touch views, so each frame is posted to mAnimationHandler.
			// That handler was created with the service.
			mAnimationHandler.post(new Runnable() {

				@Override
				public void run() {
					// Each frame, posted every 30 ms, covers two thirds of the remaining gap. From
					// 300 to 0 the x runs 100, 33, 11, 3, 1. Integer division truncates toward
					// zero, so x settles on the target.
					mRootLayoutParams.x = (2 * (mRootLayoutParams.x - mDestX) / 3) + mDestX;
					mRootLayoutParams.y = (2*(mRootLayoutParams.y-mDestY)/3)+mDestY;


					// onDestroy has already removed the view, so updating it afterwards would
					// fail.
					if (!isStopped) {
						mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);
					}

					//When the distance from the end point is less than two, it won't move anyways
					//So we just cancel the timer
					if((Math.abs(mRootLayoutParams.x -mDestX) < 2 ) && (Math.abs(mRootLayoutParams.y - mDestY) < 2 )){
						cancel();
						// An older slide leaves the timer of a newer one running.
						if(mTrayTimerTask == TrayAnimationTimerTask.this) mTrayAnimationTimer.cancel();
					}
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Resume cancels a pending show, and pause cancels a pending hide. With the 200 ms delay,
		// moving between this app's activities never flashes the tray.
		mCallbackHandler.removeCallbacks(showRunnable);
		mCallbackHandler.postDelayed(hideRunnable, 200);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// No show is scheduled while an uninstall is in progress.
		if(!((Appl)getApplication()).getUninstalling()) {
			mCallbackHandler.removeCallbacks(hideRunnable);
			mCallbackHandler.postDelayed(showRunnable, 200);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	private boolean isAppOpen(){
		boolean result = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
		if (procInfo != null) {
			for (RunningAppProcessInfo runningAppProcessInfo : procInfo) {
				if (runningAppProcessInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					if (getApplication().getApplicationInfo().packageName
							.equalsIgnoreCase(runningAppProcessInfo.processName)) {
						result = true;
					}
				}
			}
		}
		return result;
	}
	private void checkIfAtHome(){
		// The home-screen package list is refreshed at most every 900000 ms (15 minutes). Since
		// lastCheck starts at 0, the first call always fills it.
		if(System.currentTimeMillis()-lastCheck > 900000){
			intentList = new ArrayList<String>();
			final PackageManager pm = getPackageManager();

			final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
			for(final ResolveInfo res : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)){
				intentList.add(res.activityInfo.packageName);
			}
			lastCheck = System.currentTimeMillis();
		}
		final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final List<RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
		if (procInfo != null) {
			boolean atHome = false;
			for (final RunningAppProcessInfo runningAppProcessInfo : procInfo) {
				// A foreground process whose name matches a home-screen package means the home
				// screen is showing.
				if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					if (intentList.contains(runningAppProcessInfo.processName)) {
						atHome = true;
						isHidden = false;
						break;
					}
				}
			}
			if(!atHome)isHidden = true;
			// Every poll cancels the previous animation and starts a fresh one, so the tray
			// follows the latest isHidden.
			if(mTrayAnimationTimer!=null)mTrayAnimationTimer.cancel();
			if(mTrayTimerTask!=null)mTrayTimerTask.cancel();
			mTrayTimerTask=new TrayAnimationTimerTask();
			mTrayAnimationTimer=new Timer();
			mTrayAnimationTimer.schedule(mTrayTimerTask, 0,ANIMATION_FRAME_RATE);
		}
	}
}
