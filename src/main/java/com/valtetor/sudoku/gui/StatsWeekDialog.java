/*
 * Shows one week's play statistics as a five-axis radar graph plus an overall score, and lets the
 * user switch between the first, previous, last and current week and toggle one-letter axis
 * labels. onViewCreated picks the week from saved state or arguments, then bindViews, initContent
 * and refreshWeek must run in that order, because initContent uses the views that bindViews looks
 * up. refreshWeek loads target values and posts the animator, which steps the shared currentData
 * list and displayedScore toward targetData and targetScore one unit per tick. When the animation
 * ends, a pending celebration plays a sound and may burst confetti.
 */
package com.valtetor.sudoku.gui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valtetor.futoshiki.R;
import com.valtetor.graph.RadarHolder;
import com.valtetor.graph.RadarView;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku.managers.UserStatsMgr.StatsHistoryDataIndex;

import java.util.ArrayList;

import nl.dionsegijn.konfetti.xml.KonfettiView;

public class StatsWeekDialog extends SDX_DialogFragment
{
  /**
   * Static, so it is shared by every instance and survives view recreation; onViewCreated sets it
   * only on a fresh creation, and the animator clears it when it celebrates.
   */
  private static boolean celebrationPending  = false;

  /**
   * Created lazily by getHandler; while it is null nothing can have been posted, so removeCallback
   * has nothing to cancel.
   */
  private Handler handler;

  /**
   * The code checks this for null before use; onViewCreated overwrites it, and initContent may
   * replace it with the latest week that has data.
   */
  private StatsHistoryDataIndex selectedWeek = StatsHistoryDataIndex.CURRENT_WEEK;

  /**
   * Persisted as a preference: true stores the key and false removes it, so a missing key reads as
   * false.
   */
  private boolean               shortLabels  = false;

  /**
   * The list the animator mutates in place. After a label toggle or onPause it is the same list
   * object as targetData.
   */
  private ArrayList<RadarHolder> currentData  = null;
  /**
   * Rebuilt as a new list on every loadTargetData call.
   */
  private ArrayList<RadarHolder> targetData   = null;

  /**
   * Indexes match the radar axes in loadTargetData order: win percentage, days played, average
   * difficulty, speed score, mistake score.
   */
  private String[] radarLabels = new String[5];

  private KonfettiMgr        konfettiMgr;
  private RadarView          radarView;
  private TextView_Soodex    scoreText;
  private View               rootView;

  private int targetScore;
  /**
   * Moves one unit per animator tick toward targetScore and starts at 0, matching the "0" set in
   * initContent.
   */
  private int displayedScore;


  /**
   * The no-argument Handler binds to the calling thread's Looper; here it is only called from
   * lifecycle and click code on the UI thread.
   */
  private Handler getHandler()
  {
    if (handler == null)
      handler = new Handler();

    return handler;
  }

  private void removeCallback(Runnable runnable)
  {
    if (handler != null)
      handler.removeCallbacks(runnable);
  }
  
  /**
   * Builds five zero-valued holders so the first animation grows the graph from the centre. It
   * also hides week buttons whose week has no data and falls back to the latest week when the
   * selected week is empty, for example a restored LAST_WEEK with no data.
   */
  private void initContent()
  {
    shortLabels = SoodexApp.getSpMgr().getBoolean("css.g_SWD_001", false);

    loadRadarLabels();

    currentData = new ArrayList<>();
    currentData.add(new RadarHolder(radarLabels[0], 0));
    currentData.add(new RadarHolder(radarLabels[1], 0));
    currentData.add(new RadarHolder(radarLabels[2], 0));
    currentData.add(new RadarHolder(radarLabels[3], 0));
    currentData.add(new RadarHolder(radarLabels[4], 0));

    updateGraphStyle();
    radarView.setMaxValue(100);
    radarView.setCircleRadiusStep(20);
    radarView.setData(currentData);

    scoreText.setText("0");


    //|--- Make sure we have at least one weeks results to display
    if (!UserStatsMgr.getInstance().hasData(StatsHistoryDataIndex.FIRST_WEEK))
    {
      // Without a first week there is no history at all, so all three week buttons are hidden
      // together and a notice is shown instead.
      rootView.findViewById(R.id.statsWeek_groupBtnFirstWeek).setVisibility(View.GONE);
      rootView.findViewById(R.id.statsWeek_groupBtnPreviousWeek).setVisibility(View.GONE);
      rootView.findViewById(R.id.statsWeek_groupBtnLastWeek).setVisibility(View.GONE);
      rootView.findViewById(R.id.statsWeek_tvWeekButtonsDisabled).setVisibility(View.VISIBLE);
    }
    else
    {
      //|--- If a Previous or Last week does not exist hide the relevant buttons
      if (!UserStatsMgr.getInstance().hasData(StatsHistoryDataIndex.PREVIOUS_WEEK))
        rootView.findViewById(R.id.statsWeek_groupBtnPreviousWeek).setVisibility(View.GONE);
      // Checked separately from the previous week, so either button can be hidden on its own.
      if (!UserStatsMgr.getInstance().hasData(StatsHistoryDataIndex.LAST_WEEK))
        rootView.findViewById(R.id.statsWeek_groupBtnLastWeek).setVisibility(View.GONE);
    }

    //|--- If no data exists for the selected week switch to the latest week
    if (!UserStatsMgr.getInstance().hasData(selectedWeek))
      selectedWeek = UserStatsMgr.getInstance().getLatestWeek();
  }

  /**
   * Looks up the graph, the score text and the confetti view, and wires the buttons. The close
   * button casts the host activity to MainActivity.
   */
  private void bindViews()
  {
    //|--- Get references to the objects for data display and event binding
    konfettiMgr  = new KonfettiMgr((KonfettiView) rootView.findViewById(R.id.statsWeek_konfettiView));
    radarView    = (RadarView)       rootView.findViewById(R.id.statsWeek_graphRadar);
    scoreText    = (TextView_Soodex) rootView.findViewById(R.id.statsWeek_tvWeekScore);

    rootView.findViewById(R.id.statsWeek_ivBtnClose).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        SoodexApp.getSoundMgr().playButtonClickSound();
        ((MainActivity) getActivity()).handleBackStack();
      }
    });

    rootView.findViewById(R.id.statsWeek_ivBtnFirstWeek).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Tapping the week that is already selected does nothing: no click sound and no restarted
        // animation.
        if (selectedWeek != StatsHistoryDataIndex.FIRST_WEEK)
        {
          SoodexApp.getSoundMgr().playButtonClickSound();
          selectedWeek = StatsHistoryDataIndex.FIRST_WEEK;
          refreshWeek();
        }
      }
    });

    rootView.findViewById(R.id.statsWeek_ivBtnPreviousWeek).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (selectedWeek != StatsHistoryDataIndex.PREVIOUS_WEEK)
        {
          SoodexApp.getSoundMgr().playButtonClickSound();
          selectedWeek = StatsHistoryDataIndex.PREVIOUS_WEEK;
          refreshWeek();
        }
      }
    });

    rootView.findViewById(R.id.statsWeek_ivBtnLastWeek).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (selectedWeek != StatsHistoryDataIndex.LAST_WEEK)
        {
          SoodexApp.getSoundMgr().playButtonClickSound();
          selectedWeek = StatsHistoryDataIndex.LAST_WEEK;
          refreshWeek();
        }
      }
    });

    rootView.findViewById(R.id.statsWeek_ivBtnItemLength).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        SoodexApp.getSoundMgr().playButtonClickSound();

        // After flipping the flag, the labels and style are rebuilt before loadTargetData, so the
        // new holders carry the new label text.
        shortLabels = !shortLabels;
        if (shortLabels)
          SoodexApp.getSpMgr().putBoolean("css.g_SWD_001", true);
        else
          SoodexApp.getSpMgr().removeKey("css.g_SWD_001");

        updateLengthIcon();
        loadRadarLabels();
        updateGraphStyle();

        if (selectedWeek != null)
        {
          loadTargetData();
          // Pointing currentData at the target list makes the radar jump straight to its final
          // values. A running animator then finds the radar already at target and only keeps
          // stepping the score.
          currentData = targetData;
        }
        radarView.setData(targetData);
      }
    });
  }

  /**
   * Fills targetData in the same axis order as radarLabels and sets targetScore. The current week
   * uses a fixed string resource as its description, and every other week uses the label from
   * UserStatsMgr. When selectedWeek is null, nothing changes.
   */
  private void loadTargetData()
  {
    if (selectedWeek != null)
    {
      UserStatsMgr usm = UserStatsMgr.getInstance();

      targetData = new ArrayList<>();
      targetData.add(new RadarHolder(radarLabels[0], usm.getWinPercentage(selectedWeek)));
      targetData.add(new RadarHolder(radarLabels[1], usm.getDaysPlayedPercentage(selectedWeek)));
      targetData.add(new RadarHolder(radarLabels[2], usm.getAverageDifficulty(selectedWeek)));
      targetData.add(new RadarHolder(radarLabels[3], usm.getSpeedScore(selectedWeek)));
      targetData.add(new RadarHolder(radarLabels[4], usm.getMistakeScore(selectedWeek)));

      targetScore = usm.getOverallScore(selectedWeek);

      //|--- Set the text description of the selected week
      String weekName = getString(R.string.SWR_weekDescription);
      // Comparing ordinals here gives the same result as comparing the enum values directly.
      if (selectedWeek.ordinal() != StatsHistoryDataIndex.CURRENT_WEEK.ordinal())
      {
        weekName = usm.getWeekLabel(selectedWeek);
      }
      ((TextView_Soodex) rootView.findViewById(R.id.statsWeek_tvWeekDates)).setText(weekName);
    }
  }

  /**
   * Called at the end of refreshWeek as well as on toggle, so the icon matches the restored
   * preference when the dialog opens.
   */
  private void updateLengthIcon()
  {
    if (shortLabels)
      ((ImageView) rootView.findViewById(R.id.statsWeek_ivBtnItemLength)).setImageResource(R.drawable.icb_zoom_in);
    else
      ((ImageView) rootView.findViewById(R.id.statsWeek_ivBtnItemLength)).setImageResource(R.drawable.icb_zoom_out);
  }

  /**
   * Short labels get the larger ratio and text size (0.8 and 30sp), long labels 0.6 and 24sp.
   */
  private void updateGraphStyle()
  {
    if (shortLabels)
    {
      radarView.setGraphLabelRatio(0.8f);
      radarView.setLabelTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
    }
    else
    {
      radarView.setGraphLabelRatio(0.6f);
      radarView.setLabelTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
    }
  }

  private void loadRadarLabels()
  {
    if (shortLabels)
    {
      // Short mode keeps only the first character of each localized label.
      radarLabels[0] = getString(R.string.SWR_radarItem1).substring(0, 1);
      radarLabels[1] = getString(R.string.SWR_radarItem2).substring(0, 1);
      radarLabels[2] = getString(R.string.SWR_radarItem3).substring(0, 1);
      radarLabels[3] = getString(R.string.SWR_radarItem4).substring(0, 1);
      radarLabels[4] = getString(R.string.SWR_radarItem5).substring(0, 1);
    }
    else
    {
      radarLabels[0] = getString(R.string.SWR_radarItem1);
      radarLabels[1] = getString(R.string.SWR_radarItem2);
      radarLabels[2] = getString(R.string.SWR_radarItem3);
      radarLabels[3] = getString(R.string.SWR_radarItem4);
      radarLabels[4] = getString(R.string.SWR_radarItem5);
    }
  }

  /**
   * Loads the new targets, restarts the animation, then highlights the selected week's button and
   * sets the title.
   */
  private void refreshWeek()
  {
    if (selectedWeek == null) return;

    loadTargetData();

    //|--- Remove any current animation and trigger animation for the new week results
    removeCallback(animator);
    // The pending animator is removed first so that two tick chains never run at once and step
    // values twice per frame. Nothing is posted unless both lists exist.
    if (currentData != null && targetData != null)
      getHandler().post(animator);

    //|--- Set the current selected week button background
    rootView.findViewById(R.id.statsWeek_ivBtnFirstWeek).setBackgroundResource(R.drawable.btn_common);
    rootView.findViewById(R.id.statsWeek_ivBtnPreviousWeek).setBackgroundResource(R.drawable.btn_common);
    rootView.findViewById(R.id.statsWeek_ivBtnLastWeek).setBackgroundResource(R.drawable.btn_common);
    ((TextView_Soodex) rootView.findViewById(R.id.statsWeek_tvTitleWeek)).setText(getText(R.string.SWR_title));
    switch (selectedWeek)
    {
      case FIRST_WEEK:
        rootView.findViewById(R.id.statsWeek_ivBtnFirstWeek).setBackgroundResource(R.drawable.btn_common_alt);
        rootView.findViewById(R.id.statsWeek_ivBtnPreviousWeek).setBackgroundResource(R.drawable.btn_common);
        rootView.findViewById(R.id.statsWeek_ivBtnLastWeek).setBackgroundResource(R.drawable.btn_common);
        break;
      case PREVIOUS_WEEK:
        rootView.findViewById(R.id.statsWeek_ivBtnFirstWeek).setBackgroundResource(R.drawable.btn_common);
        rootView.findViewById(R.id.statsWeek_ivBtnPreviousWeek).setBackgroundResource(R.drawable.btn_common_alt);
        rootView.findViewById(R.id.statsWeek_ivBtnLastWeek).setBackgroundResource(R.drawable.btn_common);
        break;
      case LAST_WEEK:
        rootView.findViewById(R.id.statsWeek_ivBtnFirstWeek).setBackgroundResource(R.drawable.btn_common);
        rootView.findViewById(R.id.statsWeek_ivBtnPreviousWeek).setBackgroundResource(R.drawable.btn_common);
        rootView.findViewById(R.id.statsWeek_ivBtnLastWeek).setBackgroundResource(R.drawable.btn_common_alt);
        break;
      // The current week has no button, so all three stay plain and only the title changes.
      case CURRENT_WEEK:
      default:
        ((TextView_Soodex) rootView.findViewById(R.id.statsWeek_tvTitleWeek)).setText(getText(R.string.SWR_titleCurrent));
        break;
    }

    updateLengthIcon();
  }

  /**
   * Each tick moves every radar value and the score one unit toward its target, redraws, and
   * reposts itself after 10 ms. For example, a score going from 0 to 73 takes 73 ticks, about 730
   * ms plus drawing time. Index i of currentData pairs with index i of targetData, and both hold
   * five entries.
   */
  Runnable animator = new Runnable()
  {
    @Override
    public void run()
    {
      try
      {
        if (currentData == null || targetData == null) return;

        boolean animationCompleted = true;

        for (int i = 0; i < currentData.size(); i++)
        {
          if (currentData.get(i).value > targetData.get(i).value)
          {
            currentData.get(i).value--;
            animationCompleted = false;
          }
          else if (currentData.get(i).value < targetData.get(i).value)
          {
            currentData.get(i).value++;
            animationCompleted = false;
          }
        }

        if (displayedScore > targetScore)
        {
          displayedScore--;
          animationCompleted = false;
        }
        else if (displayedScore < targetScore)
        {
          displayedScore++;
          animationCompleted = false;
        }

        // A tick that changed nothing ends the chain by not reposting. Only then can the
        // celebration run, and it runs once because the flag is cleared.
        if (!animationCompleted)
        {
          radarView.setData(currentData);
          scoreText.setText(String.valueOf(displayedScore));
          getHandler().postDelayed(animator, 10);
        }
        else if (celebrationPending)
        {
          celebrationPending = false;

          SoodexApp.getSoundMgr().playAchievementSound();

          // Scores below 10 still play the sound but show no confetti. A score of 85 gives 8 for
          // both bursts and columns.
          if (targetScore >= 10 && targetScore <= 100)
          {
            int bursts = targetScore / 10;

            konfettiMgr.burst(bursts, bursts, 0.1f, 0.9f, 0.1f, 0.2f);
          }
        }
      }
      catch (Exception e)
      {
        // The exception is logged, and because no repost happens on this tick, the animation chain
        // stops.
        SoodexApp.logException(e);
      }
    }
  };
  
  /**************************************************************************/
  ///|  Android OnEvents
  ///+--------------------
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Records which screen is open in the crash log before the view is built.
    SoodexApp.logCrashMessage(this.getClass().getSimpleName());

    rootView = inflater.inflate(R.layout.dialog_stats_week, container, false);

    // The fullscreen flag and transparent background are applied to the host activity's window,
    // not to a separate dialog window.
    Window window = getActivity().getWindow();
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    return rootView;
  }

  /**
   * Cancels the tick chain and snaps the graph and score to their final values, so the screen
   * shows completed results when it becomes visible again.
   */
  @Override
  public void onPause()
  {
    super.onPause();

    //|--- Stop any animation and set the final data values
    removeCallback(animator);
    if (targetData != null && targetData.size() > 0)
    {
      radarView.setData(targetData);
      currentData = targetData;
      displayedScore = targetScore;
      scoreText.setText(String.valueOf(targetScore));
    }
  }

  /**
   * Saves the week as its enum ordinal, which onViewCreated maps back to the enum.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    if (selectedWeek != null)
      outState.putInt("css.g_SWD_k001", selectedWeek.ordinal());
    super.onSaveInstanceState(outState);
  }

  /**
   * Saved state takes priority over fragment arguments, and both default to the current week. The
   * ordinal is mapped back explicitly, so an unknown value becomes CURRENT_WEEK.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    int initialWeekIndex = StatsHistoryDataIndex.CURRENT_WEEK.ordinal();
    if (savedInstanceState != null)
    {
      initialWeekIndex = savedInstanceState.getInt("css.g_SWD_k001", StatsHistoryDataIndex.CURRENT_WEEK.ordinal());
    }
    else if (getArguments() != null)
    {
      initialWeekIndex = getArguments().getInt("css.g_SWD_k001", StatsHistoryDataIndex.CURRENT_WEEK.ordinal());
    }

    if (initialWeekIndex == StatsHistoryDataIndex.FIRST_WEEK.ordinal())
      selectedWeek = StatsHistoryDataIndex.FIRST_WEEK;
    else if (initialWeekIndex == StatsHistoryDataIndex.PREVIOUS_WEEK.ordinal())
      selectedWeek = StatsHistoryDataIndex.PREVIOUS_WEEK;
    else if (initialWeekIndex == StatsHistoryDataIndex.LAST_WEEK.ordinal())
      selectedWeek = StatsHistoryDataIndex.LAST_WEEK;
    else
      selectedWeek = StatsHistoryDataIndex.CURRENT_WEEK;


    // Celebrate once the animation ends if new stats were just recorded. A view recreated for a
    // rotation keeps the pending celebration, since the recorded flag is cleared at once.
    if (savedInstanceState == null)
      celebrationPending = UserStatsMgr.isRecorded();
    // Cleared on every creation, so a later open of the dialog cannot celebrate the same recorded
    // stats again.
    UserStatsMgr.clearRecordedFlag();

    //|--- Only commence data binding once the view is setup
    bindViews();

    //|--- Configure and restore controls
    initContent();

    //|--- Display the relevant weekly data
    refreshWeek();
  }
}
