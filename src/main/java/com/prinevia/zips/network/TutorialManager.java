/*
 * Decides which tutorials apply to the device, tracks which are still pending in the "tutorials"
 * shared preferences, launches the tutorial activity and passes results on to registered
 * listeners. getAvailableTutorials picks candidates from the work-profile and phishing-sharing
 * settings. getPendingTutorials keeps those whose stored status is still PENDING. recordResult
 * stores only COMPLETED or SKIPPED, so any other reported status leaves a tutorial pending.
 */
package com.prinevia.zips.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ChromeUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ui.tutorial.ZipsTutorialActivity;

import java.util.ArrayList;
import java.util.List;

public class TutorialManager {

  /**
   * Null until the first addListener call; recordResult and removeListener both check for null.
   */
  @Nullable
  private List<TutorialListener> listeners;

  /* ------------------------------------ DECISION SECTION ------------------------------------ */

  private boolean isAfwPersonalAvailable(){
    // Requires both a work profile and the share-activation flag.
    return ZDetectionInternal.isWorkProfile() && ZDetectionInternal.getShareActivationData();
  }

  private boolean isSiteInsightEnabled(@NonNull Context context){
    // On Chrome OS, Site Insight is never offered, whatever the statistic says.
    if (ChromeUtil.isChromeOs(context)) {
      return false;
    }
    boolean result = ZipsStatistics.getBooleanStat("STAT_PHISHING_URL_SHARING", false);

    String message = "\tResult: " + result;
    

    return result;
  }

  @NonNull
  public Intent createIntent(@NonNull Context context, boolean showExitDialog, @NonNull TutorialType tutorialType){
    Intent intent = new Intent(context, ZipsTutorialActivity.class);

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("showExitDialog", showExitDialog);
    // The type travels as its ordinal, so reordering TutorialType constants changes which type an
    // index stands for.
    intent.putExtra("tutorialType", tutorialType.ordinal());
    return intent;
  }

  @NonNull
  public List<TutorialType> getPendingTutorials(@NonNull Context context){
    List<TutorialType> result = new ArrayList<>();

    SharedPreferences prefs = context.getSharedPreferences("tutorials", Context.MODE_PRIVATE);

    List<TutorialType> supportedTutorials = getAvailableTutorials(context);
    for(TutorialType supported : supportedTutorials) {
      // A missing key defaults to PENDING, so a tutorial with no recorded result counts as
      // pending.
      String rawStatus = prefs.getString(supported.name(), TutorialStatus.PENDING.name());
      // valueOf throws IllegalArgumentException if the stored string names no TutorialStatus
      // constant.
      TutorialStatus status = TutorialStatus.valueOf(rawStatus);

      String message = "\tSupported: " + supported.name();
      

      String message1 = "\tResult: " + rawStatus;
      

      if(status == TutorialStatus.PENDING) {
        String message2 = "\t" + supported;
        

        result.add(supported);
      }
    }

    return result;
  }

  public void recordResult(@NonNull Context context, @NonNull TutorialType type, @NonNull TutorialStatus status){
    String message = "onResult(): type=" + type.name() + " result=" + status.name();
    

    SharedPreferences prefs = context.getSharedPreferences("tutorials", Context.MODE_PRIVATE);

    // Listeners are still notified for every status, even those that are not stored.
    if(status == TutorialStatus.COMPLETED || status == TutorialStatus.SKIPPED) {
      // apply() updates the in-memory preferences at once and writes to disk asynchronously.
      prefs.edit().putString(type.name(), status.name()).apply();
    }

    if(listeners != null) {
      for(TutorialListener listener : listeners) {
        listener.onResult(type, status);
      }
    }
  }

  /* ------------------------------------ PUBLIC API ------------------------------------ */

	/**
		Show the zips tutorial
	 */
	public void startTutorial(@NonNull Context context, boolean showExitDialog) {
		String message = "startTutorial(): showExitDialog="+showExitDialog;

		if (context != null) {
			// This overload always launches the ALL tutorial.
			Intent intent = createIntent(context, showExitDialog, TutorialType.ALL);
			if (intent != null) {
				context.startActivity(intent);
			}
		}
	}

	public void addListener(@NonNull TutorialListener listener){
    if(listeners == null){
      listeners = new ArrayList<>();
    }
    // Duplicates are allowed, so a listener added twice gets two callbacks per result.
    listeners.add(listener);
  }

	@NonNull
  public List<TutorialType> getAvailableTutorials(@NonNull Context context){
    List<TutorialType> result = new ArrayList<>();

    // While accessibility is enabled, no tutorials are offered at all.
    if(ZipsApp.getInstance().isAccessibilityEnabled()) {
      return result;
    }

    if(isAfwPersonalAvailable() && ZDetectionInternal.getShareActivationData()) {
      result.add(TutorialType.AFW_PERSONAL);
      String message = "\t" + TutorialType.AFW_PERSONAL;
        
    }
    if(isSiteInsightEnabled(context)){
      result.add(TutorialType.SITE_INSIGHT);
      String message = "\t" + TutorialType.SITE_INSIGHT;
        
    }

    return result;
  }

	public void startTutorial(@NonNull Context context, boolean showExitDialog, @NonNull TutorialType type) {
		String message = "startTutorial(): TutorialType=" + type;

		if (context != null) {
			Intent intent = createIntent(context, showExitDialog, type);
			if (intent != null) {
				context.startActivity(intent);
			}
		}
	}

	public void removeListener(@NonNull TutorialListener listener){
    if(listeners != null){
      // List.remove(Object) drops only the first matching entry.
      listeners.remove(listener);
    }
  }

}
