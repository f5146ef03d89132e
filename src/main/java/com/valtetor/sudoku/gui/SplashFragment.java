/*
 * Runs a timed loading sequence behind a splash screen: a background task steps through startup
 * work and reports progress as triples. The UI thread turns those triples into an animated clipped
 * progress bar and a hint or error text, and the task's integer result goes to
 * MainActivity.openScreen. A TimerTask starts the task only while the fragment is added; otherwise
 * it sets launchPending so onAttach tries again. Pausing cancels a running task. A result that
 * arrives while paused or cancelled is stored in pendingResult and delivered from onResume once
 * the task has finished.
 */
package com.valtetor.sudoku.gui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.valtetor.futoshiki.R;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SplashFragment extends Fragment  {
	private Context context;
	private SplashTask splashTask;
	/**
	 * Set when the background task starts; sleepConditionally compares elapsed time against it to
	 * stop padding the steps with delays after 4 seconds.
	 */
	private long launchTime=0L;
	/**
	 * onProgressUpdate picks an entry here by the second progress value when the third is 0; index
	 * 0 may later be replaced by the upgrade message while index 1 keeps the random hint.
	 */
	private String[] hints = new String[2];
	/**
	 * Indexed by the second progress value when the third is non-zero; the task only publishes
	 * (45,1,1), which selects the splash_msg20Error text.
	 */
	private String[] errorMessages = new String[5];
	private boolean paused = false;
	/**
	 * Result held back by onPostExecute when the fragment was paused or the task cancelled, then
	 * delivered by onResume.
	 */
	private int pendingResult = 0;
	private View logoView;
	/**
	 * Set by LaunchSplash when the fragment was not added at fire time, so onAttach schedules
	 * another attempt.
	 */
	private boolean launchPending = false;

	/**
	 * Writes false to the key that the splash task reads with a default of true, so this setup
	 * runs only while that preference is unset.
	 */
	public static void runFirstRunSetup(){
		// disable daily challenge info page
		DailyChallengeMapLevelsFragment.markDifficultyTipShown();

		// turn off all tutorials
		TutorialMgr.disableAllTutorials();

		SoodexApp.getSpMgr().putBoolean("css.g_SF_001",false);
	}

	private void loadSplashMessages(){
		// pick a random hint to show while loading
		int hintTotal=Integer.valueOf(context.getString(R.string.splash_hintTotal));
		Random r = new Random();
		// nextInt returns 0..hintTotal-1, so the hint number ranges 1..hintTotal; with 5 hints it
		// is between 1 and 5.
		int hintNumber=r.nextInt(hintTotal) + 1;

		// pro users skip the first hint
		if(hintNumber==1 && UserMgr.isPro()){
			// A pro user who draws 1 gets 2 instead, so pro users only see hints from 2 upward.
			hintNumber++;
		}
		// getIdentifier returns 0 for an unknown name, and getString then throws, which leaves an
		// empty hint.
		try {
			 int resourceId = getResources().getIdentifier("splash_hint"+String.valueOf(hintNumber),"string", SoodexApp.getAppPackageName());
			 hints[0] = getString(resourceId);
		}
		catch (Exception e){
			SoodexApp.logException(e);
			hints[0]="";
		}

		 hints[1]=hints[0];
		 errorMessages[0] = (String) getText(R.string.splash_msg10Error);
		 errorMessages[1] = (String) getText(R.string.splash_msg20Error);
		 errorMessages[2] = (String) getText(R.string.splash_msg25Error);
		 errorMessages[3] = (String) getText(R.string.splash_msg30Error);
		 errorMessages[4] = (String) getText(R.string.splash_msg40Error);
		 try{
			// reset out-of-range values stored in sp1
			int storedVersion =SoodexApp.initSpMgr(context).getInt("sp1",0);
			if(storedVersion>1000)
				SoodexApp.initSpMgr(context).putInt("sp1",17);
			//Basic new DB schema version check
			if(SoodexApp.initSpMgr(context).getInt("sp1",0)<SoodexApp.getSchemaVersion()){
				 // Only hints[0] is replaced, after hints[1] was copied, so the upgrade text shows
				 // for the stages published with index 0 (10 to 30) and the random hint returns
				 // from stage 40 on.
				 hints[0] = (String) getText(R.string.splash_msg01Upgrade);
			}
		}
		catch(Exception e){
			SoodexApp.logException(e);
		}
	}

	private void applyBackground(View fragView){
		//load up the background to the correct size for the devices screen
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Scales the splash bitmap to the display's pixel width and height before setting it as
		// the root background.
		Drawable drawable=SoodexTools.getBitmapDrawable(getResources(), R.drawable.bgnd_splash, dm.widthPixels, dm.heightPixels);
		View rootView = fragView.findViewById(R.id.splash_rootView);
		rootView.setBackground(drawable);
	}

	//-----------------------------------------------------------------------------------------------
	//region 		Lifecycle
	//-----------------------------------------------------------------------------------------------
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context =context;
		// A launch that fired while the fragment was detached is retried 10 ms after reattaching.
		if (launchPending) {
			Timer t= new Timer();
			t.schedule(new LaunchSplash(), 10);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		SoodexApp.logCrashMessage(this.getClass().getSimpleName());
		LanguageMgr.applyLocale(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
		// Retained across configuration changes, so splashTask, pendingResult and the flags
		// survive activity recreation.
		setRetainInstance(true);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// getView() may return null here
			View rootView=getView().findViewById(R.id.splash_rootView);
			SoodexTools.recycleView(rootView);
		}
		catch (Exception e){ }
		finally {
			System.gc();  // Trying to recycle Bitmap before forcing GC
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		// Only a running task is cancelled and dropped; a finished task is kept so onResume can
		// deliver its stored result.
		if (splashTask!=null && splashTask.getStatus() == AsyncTask.Status.RUNNING) {
			splashTask.cancel(true);
			splashTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// A finished task means onPostExecute has already run and stored its result if the
		// fragment was paused; in every other case a new launch is scheduled 10 ms later.
		if(splashTask!=null && splashTask.getStatus()==AsyncTask.Status.FINISHED) {
			((MainActivity) getActivity()).openScreen(pendingResult);
		} else {
			Timer t= new Timer();
			t.schedule(new LaunchSplash(), 10);
		}
	}
	//endregion Lifecycle

	//-----------------------------------------------------------------------------------------------
	//region 		Fragment Setup
	//-----------------------------------------------------------------------------------------------
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// fall back to the activity when no context was attached
		try {
			if (context==null) context = getActivity();
		} catch (Exception e) { SoodexApp.logException(new NullPointerException("GetActivity() null"));}
		applyBackground(view);
		logoView  = view.findViewById(R.id.splash_ivCompanyLogo);
		// Messages are loaded after the context fallback above because they read the hint count
		// and preferences through context.
		loadSplashMessages();
	}
	//endregion Fragment Setup

	class LaunchSplash extends TimerTask {
		/**
		 * Runs on the Timer's thread, so the AsyncTask is created and executed on the UI thread,
		 * as AsyncTask requires.
		 */
		public void run() {
			if(isAdded()) {
				launchPending=false;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						splashTask = new SplashTask();
						// The thread pool executor keeps this task from queueing behind other
						// AsyncTasks on the default serial executor.
						splashTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
			}
			else{
				launchPending=true;
			}
		}
	}

	/**
	 * Publishes (percent, text index, error flag) triples and returns -1 when cancelled, 25 when
	 * the stored sp13 flag is set, or 0 after startup finishes.
	 */
	private class SplashTask extends AsyncTask<Void, Integer, Integer> {
		//-------------------------------------------------------------------------------------------
		//region 		Variables
		//-------------------------------------------------------------------------------------------
		private int currentProgress;
		private ClipDrawable progressDrawable;
		private boolean logoAnimated = false;
		//endregion

		//-------------------------------------------------------------------------------------------
		//region 		Private Methods
		//-------------------------------------------------------------------------------------------
		private void sleepConditionally(boolean overrideSplashCount, long milli) {
			// Delays apply only while the splash has run under 4 seconds, unless forced; after 4.2
			// s, a normal 500 ms step is skipped.
			long currentTotalSplash = System.currentTimeMillis()-launchTime;
			if (currentTotalSplash < 4000L || overrideSplashCount) {
				try{Thread.sleep(milli);}catch (Exception e) {}
			}
		}

		private void sleepShort() { sleepStep(false); }
		private void sleepStep(boolean force) { sleepConditionally(force, 500L); }

		//endregion

		//---------------------------------------------------------------------
		//region 		Lifecycle
		//---------------------------------------------------------------------
		@Override
		protected Integer doInBackground(Void... params) {
			launchTime = System.currentTimeMillis();
			publishProgress(10, 0, 0);
			sleepShort();

			if (isCancelled())
				return -1;
			// The billing flag is set at the end of every run that reaches it, so a later run
			// skips all intermediate steps and jumps straight to 100.
			if (!SoodexApp.isBillingFlag()) {
				publishProgress(20, 0, 0);
				sleepShort();
				if (isCancelled())
					return -1;

				boolean firstRun = SoodexApp.getSpMgr().getBoolean("css.g_SF_001",true);
				if(firstRun){
					runFirstRunSetup();
				}

				publishProgress(30, 0, 0);
				sleepShort();
				if (isCancelled())
					return -1;
				AdsMgr.clearLastShown();

				publishProgress(40, 1, 0);
				sleepShort();
				if (isCancelled())
					return -1;
				DBManager.getInstance();

				// when the sp13 flag is set, show the error message and stop the launch
				boolean isMapDataFileUpdated = false;
				try {
					isMapDataFileUpdated = SoodexApp.initSpMgr(SplashFragment.this.context).getBoolean("sp13", false);
					if (isMapDataFileUpdated){
						publishProgress(45,1,1);
						// A forced 5 s wait keeps the red error message visible whatever the
						// elapsed time, then the task returns 25 without setting the billing flag.
						sleepConditionally(true,5000);

						return 25;
					}
				}
				catch (Exception e){
					SoodexApp.logException(e);
				}


				publishProgress(60, 1, 0);
				sleepShort();
				if (isCancelled())
					return -1;

				// preparing other singletons
				try{
					UserStatsMgr.getInstance();
				}
				catch (Exception e){SoodexApp.logException(e);}

				publishProgress(85, 1, 0);
				sleepShort();
			}
			publishProgress(100, 1, 0);

			SoodexApp.setBillingFlag(true);
			// A forced 500 ms pause lets the final bar animation play before onPostExecute
			// delivers the result.
			sleepStep(true);

			return 0;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			currentProgress = 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (getView()==null || isCancelled()) return;

			// The fade-in starts on the first update only; the finally block makes the logo
			// visible even if loading the animation fails.
			if (logoView!=null && !logoAnimated) {
				try {
					logoView.setVisibility(View.INVISIBLE);
					Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_fade_in);
					logoView.startAnimation(fadeInAnimation);
					logoAnimated = true;
				} catch (Exception e) {
					SoodexApp.logException(e);
				}
				finally {
					logoView.setVisibility(View.VISIBLE);
				}
			}

			try{
				TextView_Soodex loadDescription = (TextView_Soodex) getView().findViewById(R.id.splash_tvLoadDescription);
				ImageView progBar = (ImageView) getView().findViewById(R.id.splash_ivProgressBar);

				if (progress[2] == 0) {
					loadDescription.setText(hints[progress[1]]);
				}
				else{
					loadDescription.setText(errorMessages[progress[1]]);
					loadDescription.setTextColor(Color.RED);
				}
				// Only forward movement is animated; because currentProgress follows the animated
				// value, a later update that arrives mid-animation starts from where the bar is
				// drawn.
				if (currentProgress < progress[0]){
					// animation of the progress bar
					ValueAnimator val = new ValueAnimator();
					val.setObjectValues(currentProgress, progress[0]);
					val.setDuration(500L);
					val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							currentProgress = Integer.valueOf(valueAnimator.getAnimatedValue().toString());
							progressDrawable = (ClipDrawable) (progBar.getDrawable());
							// ClipDrawable levels run from 0 to 10000, so percent times 100 maps
							// 100 to a full bar; 45 gives level 4500.
							progressDrawable.setLevel(currentProgress * 100);
						}
					});
					val.start();
				}
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// The result is held in pendingResult when the task was cancelled, the activity is
				// gone, or the fragment is paused.
				if (!isCancelled() && getActivity() != null && !paused) {
					((MainActivity) getActivity()).openScreen(result);
				} else {
					pendingResult = result;
				}
			} catch (Exception e) {
				SoodexApp.logException(e);
				Log.e(SoodexApp.getAppName(), e.getMessage());
				// If opening the next screen throws, the error is logged and the activity is
				// closed.
				getActivity().finish();
			}
		}

		//endregion
	}
}
