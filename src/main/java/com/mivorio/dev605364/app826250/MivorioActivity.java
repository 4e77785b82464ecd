/*
 * Gives the app's screens a shared onCreate: the subclass sets its layout through the
 * setContentView() hook, then the action bar is configured or hidden. Tapping home, when
 * isParentReachable() allows it, opens a dialog of the other screens that
 * getParentClassNamesArray() names and that are installed, and starts the one picked.
 * ActivityHelper.getOtherScreens is the single place that turns those class names into
 * ActivityInfo entries, and both the dialog and isReachable() use it. The other hooks are defaults
 * that subclasses override.
 */
package com.mivorio.dev605364.app826250;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the audio screens. It sets the content through the setContentView() hook, shows the
 * action bar, and makes its home button list the other screens named by
 * getParentClassNamesArray(), starting the one picked.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The layout is set before the action bar is read, so the bar configured below is whichever
    // one is in place once the hook has run.
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (isToolbarEnabled()) {
        // The up arrow shows only when a parent is reachable, which by default it isn't.
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
      else {
        actionBar.hide();
      }
    }
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected void setToolbarTitle(int resId)
  {
    setTitle(resId);
  }

  /**
   * This has a different signature from the platform's onCreateOptionsMenu, so it overrides
   * nothing and runs only when a subclass calls it.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean suppressSortMenuItems)
  {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Home is handled only when a parent is reachable; otherwise it goes to the superclass like
    // any other item.
    if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
      showParentList();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Lists the other screens, labelled with their titles, and starts the one picked.
   */
  private void showParentList()
  {
    // Built on every tap, so screens installed or removed since the last tap are reflected; an
    // empty list shows an empty dialog.
    final List<ActivityInfo> screens = ActivityHelper.getOtherScreens(this);
    CharSequence[] labels = new CharSequence[screens.size()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = screens.get(i).loadLabel(getPackageManager());
    }
    new AlertDialog.Builder(this).setItems(labels, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // which indexes the same list the labels were built from, in the same order, so the picked
        // row and the started screen always match.
        ActivityInfo screen = screens.get(which);
        startActivity(new Intent().setComponent(new ComponentName(screen.packageName, screen.name)));
      }
    }).show();
  }

  public void onDelayedAdLoad()
  {
  }

  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    // An empty array means no other screens, so isReachable() is false and the home dialog lists
    // nothing.
    return new String[0];
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return false;
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public static class ActivityHelper
  {
    public ActivityHelper()
    {
    }

    /**
     * True when the activity names at least one other screen that is installed. The navigation
     * style is not used.
     */
    public boolean isReachable(Activity activity, String navStyle)
    {
      return !getOtherScreens(activity).isEmpty();
    }

    static List<ActivityInfo> getOtherScreens(Activity activity)
    {
      List<ActivityInfo> screens = new ArrayList<>();
      // Activities that aren't MivorioActivity name no screens and get an empty list.
      if (activity instanceof MivorioActivity) {
        PackageManager pm = activity.getPackageManager();
        for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
          // The current screen is left out by comparing names with its runtime class.
          if (className.equals(activity.getClass().getName())) {
            continue;
          }
          try {
            // The component is resolved in this app's package, so a name that isn't declared there
            // throws NameNotFoundException and is skipped.
            screens.add(pm.getActivityInfo(new ComponentName(activity, className), 0));
          }
          catch (PackageManager.NameNotFoundException e) {
            // not installed, so not offered
          }
        }
      }
      return screens;
    }
  }
}
