/*
 * Finds which browser apps are installed and which one opens web links by default, by querying the
 * PackageManager of the Context given at construction. getDefaultBrowserPackage feeds
 * isDefaultBrowser, which compares its result with this app's own package name. getBrowserPackages
 * and updateActivityEnabled both change the enabled state of SIUrlCheckActivity through
 * InstallerPreferences, and every lookup is logged through SIUrlCheckActivity.log.
 */
package com.prinevia.zips.insight;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.prinevia.zdetection.utils.ChromeUtil;
import com.prinevia.zips.ui.util.InstallerPreferences;
import com.prinevia.zips.ui.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BrowserResolver {

	private Context context;

	public BrowserResolver(Context context) {
		this.context = context;
	}

	/**
	 * Any device other than a tablet without Chrome OS gets a single disable call;
	 * refreshActivityState runs this with the stored context.
	 */
	private void updateActivityEnabled(Context context) {

		// on tablets other than Chrome OS the activity state is toggled twice and left enabled
		if (AppUtils.isTablet(context) && !ChromeUtil.isChromeOs(context)) {
			InstallerPreferences.setComponentEnabled(SIUrlCheckActivity.class, false);
			InstallerPreferences.setComponentEnabled(SIUrlCheckActivity.class, true);
			InstallerPreferences.setComponentEnabled(SIUrlCheckActivity.class, false);
			InstallerPreferences.setComponentEnabled(SIUrlCheckActivity.class, true);
		} else {
			InstallerPreferences.setComponentEnabled(SIUrlCheckActivity.class, false);
		}
	}

	/**
	 * Resolves an https VIEW intent to the activity the system would launch without asking. A null
	 * result, a missing activityInfo or the platform's own "android" package, which answers when
	 * no default is set, all give ""; otherwise the chosen browser's package name is returned.
	 */
	String getDefaultBrowserPackage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
		SIUrlCheckActivity.log("\tResolveInfo=" + resolveInfo);
		if (resolveInfo != null) {
			SIUrlCheckActivity.log("\tActivityInfo=" + resolveInfo.activityInfo);
			if (resolveInfo.activityInfo != null) {
				SIUrlCheckActivity.log("\tActivity package: " + resolveInfo.activityInfo.packageName);
			}
		}
		String result = "";
		if (resolveInfo != null && resolveInfo.activityInfo != null && !TextUtils.equals(resolveInfo.activityInfo.packageName, "android")) {
			result = resolveInfo.activityInfo.packageName;
		}
		SIUrlCheckActivity.log("\tbrowser=" + result);
		return result;
	}

	/**
	 * Flags 0 ask only whether the package exists, and a NameNotFoundException turns into false.
	 */
	boolean isPackageInstalled(String packageName) {
		boolean installed;
		PackageInfo packageInfo;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}

		installed = (packageInfo != null);
		return installed;
	}

	/**
	 * Collects the distinct package names of activities matching a browsable http VIEW intent, in
	 * query order, so two activities from one package give one entry; with no PackageManager the
	 * list is empty.
	 */
	List<String> getBrowserPackages() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://site.example"));
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

		List<String> browserPackages = new ArrayList<>();

		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			// SIUrlCheckActivity is switched off before the query and back on after it, and both
			// calls happen only inside this null check.
			InstallerPreferences.setComponentEnabled(SIUrlCheckActivity.class, false);

			int flag;
			// MATCH_ALL from Android M on; older releases use GET_RESOLVED_FILTER.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flag = PackageManager.MATCH_ALL;
			} else {
				flag = PackageManager.GET_RESOLVED_FILTER;
			}
			List<ResolveInfo> httpResolveInfos = pm.queryIntentActivities(browserIntent, flag);

			for (ResolveInfo info : httpResolveInfos) {
				ActivityInfo activity = info.activityInfo;

				if (!browserPackages.contains(activity.applicationInfo.packageName)) {
					browserPackages.add(activity.applicationInfo.packageName);
					SIUrlCheckActivity.log("\tPackage: " + activity.applicationInfo.packageName);
				}
			}
			InstallerPreferences.setComponentEnabled(SIUrlCheckActivity.class, true);
		}

		return browserPackages;
	}

	public void refreshActivityState() {
		updateActivityEnabled(context);
	}

	/**
	 * True only when the resolved default equals this app's package, so having no default gives
	 * false.
	 */
	boolean isDefaultBrowser() {
		String defaultBrowser = getDefaultBrowserPackage();
		SIUrlCheckActivity.log("\tdefaultBrowser: " + defaultBrowser);
		SIUrlCheckActivity.log("\tmyPackage: " + context.getPackageName());
		return TextUtils.equals(context.getPackageName(), defaultBrowser);
	}
}
