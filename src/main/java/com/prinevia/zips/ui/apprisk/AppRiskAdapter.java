/*
 * Feeds a RecyclerView of app risk reports grouped into sections, each led by a synthetic divider
 * row. updateList copies and sorts the reports, then regroups them through AppRiskHelper into a
 * threat section and an installed section and reapplies the current filter text. setFilter narrows
 * those sections by app label, and addSearchResult appends a third, search section. getRiskAt maps
 * an adapter position across the threat, installed and search lists in that order, and
 * onBindViewHolder draws either a divider row or an app row. Divider rows are one cached instance
 * per type, recognized by identity and decoded from their package name.
 */
package com.prinevia.zips.ui.apprisk;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ui.util.IconLoader;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "SameParameterValue"})
class AppRiskAdapter extends RecyclerView.Adapter<AppRiskViewHolder> {


    private final Context context;
    // Sorted copy of the list last passed to updateList; regrouping always starts from here.
    private final List<AppRisk> allRisks = new ArrayList<>();
    // Working sections rebuilt by regroupRisks and narrowed by applyFilter; after filtering a
    // non-empty section starts with its divider.
    private final List<AppRisk> threatRisks = new ArrayList<>();
    private final List<AppRisk> installedRisks = new ArrayList<>();
    // Search results, led by the SEARCH divider once the first result is added.
    private final List<AppRisk> searchRisks = new ArrayList<>();
    // Guards regrouping and filtering, which clear and refill threatRisks and installedRisks.
    private final Object lock = new Object();
    private OnRiskClickListener listener;
    // Last filter applied, stored lowercase and trimmed so applyFilter can tell whether a new text
    // only extends it.
    private String filterText = "";
    // Replaced by updateList on each update; regroupRisks reads this field directly, so updateList
    // must run before any regrouping.
    private AppRiskHelper classifier;
    private Map<DividerType, AppRisk> dividers = new HashMap<>();
    private boolean reportMode = false;
    private int reportCount;

    AppRiskAdapter(Context context) {
        this.context = context;
        // Stable ids come from each row's hashCode in getItemId.
        setHasStableIds(true);
    }

    // The divider type is encoded as the package name, which onBindViewHolder turns back into a
    // DividerType with valueOf.
    private AppRisk createDividerRisk(final DividerType type) {
        return new AppRisk() {
            @Override
            public String getPackageName() {
                return type.name();
            }

            @Override
            public String getAppLabel() {
                return "";
            }

            @Override
            public long getReportDate() {
                return -1;
            }

            @Override
            public String getDeveloper() {
                return null;
            }

            @Override
            public String getMarketUrl() {
                return null;
            }

            @Override
            public String getIconUrl() {
                return "";
            }

            @Override
            public int getSecurityScore() {
                return -1;
            }

            @Override
            public AppRiskLevel getSecurityRisk() {
                return null;
            }

            @Override
            public List<String> getSecurityReasons(Context context) {
                return null;
            }

            @Override
            public int getPrivacyScore() {
                return -1;
            }

            @Override
            public AppRiskLevel getPrivacyRisk() {
                return null;
            }

            @Override
            public List<String> getPrivacyReasons(Context context) {
                return null;
            }
        };
    }

    // Matches labels case-insensitively and, on the first match only, puts a divider at index 0:
    // THREAT when that match has threats, REPORT or INSTALLED when it is installed or has a
    // download threat, and none otherwise. For example, text "ma" over [Maps, Mail], both threats,
    // gives [THREAT divider, Maps, Mail].
    private List<AppRisk> filterRisks(String text, List<AppRisk> risks) {
        List<AppRisk> ret = null;

        ret = new ArrayList<>();

        for (AppRisk r : risks) {
            // Empty text keeps every item.
            if (text.length() == 0 || r.getAppLabel().toLowerCase().contains(text.toLowerCase())) {
                ret.add(r);

                if (classifier.getThreats(r).size() > 0) { // if this is a threat add filter decoration!

                    // A size of one means the item just added is the first match.
                    if (ret.size() == 1) // if this is the first item to be added, add the Threat Divider to the list!
                        ret.add(0, getDividerRisk(DividerType.THREAT));
                } else if (classifier.isInstalled(r) || classifier.hasDownloadThreat(r)) {
                    if (ret.size() == 1) // if this is the first item to be added, add the Installed or Report Divider to the list!
                        ret.add(0, getDividerRisk(reportMode ? DividerType.REPORT : DividerType.INSTALLED));
                }
            }
        }

        return ret;
    }

    private void applyFilter(String text, boolean notify) {
        synchronized (lock) {

            // An earlier filter has already removed items from both lists. A text that does not
            // extend the old one regroups from allRisks first so those items can match again. For
            // example, going from "ab" to "a".
            if (!text.toLowerCase().trim().startsWith(filterText)) {
                regroupRisks();
            }


            // A text extending the old one, such as "ab" to "abc", filters the already narrowed
            // lists again without regrouping.
            filterText = text.toLowerCase().trim();

            List<AppRisk> tmp = filterRisks(filterText, threatRisks);
            // The list is replaced only when the result differs. An equal result leaves the list
            // as it was.
            if (!tmp.equals(threatRisks)) {
                threatRisks.clear();
                threatRisks.addAll(tmp);
            }

            tmp = filterRisks(filterText, installedRisks);
            if (!tmp.equals(installedRisks)) {
                installedRisks.clear();
                installedRisks.addAll(tmp);
            }
        }
        if (notify) {
            // Notification happens after the lock is released.
            notifyDataSetChanged();
        }
    }

    /**
     * Inflates the list item layout for a new view holder
     *
     * @param parent;   the ViewGroup from which this adapter is
     *                  going to be used
     * @param viewType; the ViewType (not used in our scenario)
     * @return an AppRiskViewHolder with the inflated layout
     */
    @Override
    public AppRiskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.apprisk_list_item, parent, false);
        return new AppRiskViewHolder(view);
    }


    @Override
    public long getItemId(int position) {
        // Rows use their report's hashCode as id; a position outside all sections falls back to
        // the position itself.
        AppRisk i = getRiskAt(position);
        if (i != null)
            return i.hashCode();
        return position;
    }

    @Override
    public void onViewRecycled(AppRiskViewHolder holder) {
    }

    // The anonymous dividers keep Object's equals, so only the cached divider instances match
    // here.
    private boolean isDividerRisk(AppRisk r) {
        return dividers.containsValue(r);
    }

    // Divider rows are created lazily, one per type, so every later request returns the same
    // instance and keeps isDividerRisk and row ids consistent.
    private AppRisk getDividerRisk(DividerType type) {
        if (!dividers.containsKey(type))
            dividers.put(type, createDividerRisk(type));

        return dividers.get(type);
    }

    // Sorts by label ignoring case; lists with zero or one item are left as they are.
    private void sortByLabel(List<AppRisk> risks) {
        if (risks.size() > 1) {
            Collections.sort(risks, new Comparator<AppRisk>() {
                @Override
                public int compare(AppRisk r1, AppRisk r2) {
                    return r1.getAppLabel().compareToIgnoreCase(r2.getAppLabel());
                }
            });
        }
    }

    /**
     * A method that will bind the data given at the position
     * indicated.
     *
     * @param holder;   the ViewHolder from which we are
     *                  getting the View objects to fill in the informatino
     *                  for X position.
     * @param position; the position at which we are requesting
     *                  the details.
     */
    @Override
    public void onBindViewHolder(AppRiskViewHolder holder, int position) {
        AppRisk risk = getRiskAt(position);

        if (risk == null)
            return;

        // A divider row hides the app part, shows its title and description, formats the REPORT
        // description with reportCount, and hides the details when the text is empty.
        if (isDividerRisk(risk)) {
            holder.appContainer.setVisibility(View.GONE);
            holder.dividerContainer.setVisibility(View.VISIBLE);
            holder.dividerContainer.setClickable(false);
            holder.dividerLabel.setText(risk.getAppLabel());

            DividerType type = DividerType.valueOf(risk.getPackageName());

            holder.dividerLabel.setText(type.getTitleRes());

            if (type == DividerType.REPORT)
                holder.dividerDetails.setText(ZipsApp.getInstance().getString(type.getDescriptionRes(), reportCount));
            else
                holder.dividerDetails.setText(type.getDescriptionRes());

            holder.dividerDetails.setVisibility(holder.dividerDetails.getText().length() > 0 ? View.VISIBLE : View.GONE);

            return;
        } else {
            // An app row hides the divider part, shows the app part and forwards taps with this
            // row's report to the listener.
            holder.dividerContainer.setVisibility(View.GONE);

            holder.appContainer.setVisibility(View.GONE);
            holder.appContainer.setVisibility(View.VISIBLE);
            holder.appContainer.setVisibility(View.VISIBLE);

            holder.dividerContainer.setVisibility(View.GONE);
            // The listener is read at tap time, so one set after binding still applies.
            holder.appContainer.setOnClickListener(view -> {
                if (listener != null)
                    listener.onRiskClicked(risk);
            });
        }

        holder.appName.setText(classifier.getDisplayName(risk));
        holder.appDescription.setText(classifier.getRiskDescription(context, risk));
        holder.appDescription.setVisibility(holder.appDescription.getText().length() > 0 ? View.VISIBLE : View.GONE);
        holder.appBadge.setVisibility(View.GONE);

        // Installed apps get a badge when the report date is later than the last shown date, plus
        // the package's own icon. Others use the suspicious-app icon when malicious, or the icon
        // URL when there is one. INVISIBLE keeps the icon's space when nothing loads.
        if (getClassifier().isInstalled(risk)) {
            holder.appBadge.setVisibility(risk.getReportDate() > ZipsApp.getInstance().getAppRiskManager().getLastShownDate() ? View.VISIBLE : View.GONE);
            boolean result = IconLoader.loadPackageIcon(holder.appIcon, risk.getPackageName());
            holder.appIcon.setVisibility(result ? View.VISIBLE : View.INVISIBLE);
        } else if (TextUtils.isEmpty(risk.getIconUrl())) { // there is no icon URL for this package
            // a malicious app gets the suspicious-app icon
            if (classifier.isMalicious(risk)) {
                holder.appIcon.setImageResource(R.drawable.ic_apprisk_suspicious_app);
                holder.appIcon.setVisibility(View.VISIBLE);
            } else
                holder.appIcon.setVisibility(View.INVISIBLE);

        } else {
            boolean loaded = IconLoader.loadIconUrl(holder.appIcon, risk.getIconUrl());
            holder.appIcon.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
        }
    }


    // Builds a new helper, then copies, sorts and regroups the list, and reapplies the filter
    // without notifying, so the caller must call notifyDataSetChanged afterwards.
    void updateList(List<AppRisk> risks) {

        classifier = new AppRiskHelper();
        allRisks.clear();
        allRisks.addAll(risks);
        sortByLabel(allRisks);
        regroupRisks();
        // The stored filter always starts with itself, so this pass never regroups a second time.
        applyFilter(filterText, false);
    }


    // Creates the helper lazily when binding happens before any updateList.
    private AppRiskHelper getClassifier() {

        if (classifier == null)
            classifier = new AppRiskHelper();

        return classifier;
    }


    private int getThreatCount() {
        return threatRisks.size();
    }

    private int getInstalledCount() {
        return installedRisks.size();
    }

    /**
     * Returns the total number of items to show
     *
     * @return a integer holding the number of items in the list
     */
    @Override
    public int getItemCount() {
        // The count includes the divider rows inside each section.
        return getThreatCount() + getInstalledCount() + searchRisks.size();
    }

    // A report goes to threats when malicious, out of compliance or sideloaded; otherwise to the
    // installed section when installed or carrying a download threat; any other report is left
    // out.
    private void regroupRisks() {
        synchronized (lock) {
            installedRisks.clear();

            threatRisks.clear();

            for (AppRisk r : allRisks) {
                if (classifier.isMalicious(r) || classifier.isOutOfCompliance(r) || classifier.isSideloaded(r)) {
                    threatRisks.add(r);
                } else if (classifier.isInstalled(r)) {
                    installedRisks.add(r);
                } else if (classifier.hasDownloadThreat(r)) {
                    installedRisks.add(r);
                }
            }


            sortByLabel(installedRisks);
            sortByLabel(threatRisks);
        }

    }

    // With 3 threat rows, 5 installed rows and 2 search rows, position 4 becomes 4-3=1 and yields
    // installedRisks[1]; position 9 becomes 9-3-5=1 and yields searchRisks[1]; position 10 yields
    // null.
    private AppRisk getRiskAt(int position) {
        List<AppRisk> risks;

        int threatCount = getThreatCount();
        int installedCount = getInstalledCount();

        if (position < threatCount) {
            risks = threatRisks;
        } else {
            position -= threatCount;
            if (position < installedCount) {
                risks = installedRisks;
            } else {
                position -= installedCount;
                if (position < searchRisks.size()) {
                    risks = searchRisks;
                } else {
                    return null;
                }
            }
        }

        return risks.get(position);
    }

    // Builds a stand-alone report for a package, with scores of -1, UNKNOWN risk levels and empty
    // developer, market and icon strings. Unless the app is installed, binding therefore takes the
    // no-URL icon branch.
    AppRisk createRiskForPackage(final String packageName) {
        return new AppRisk() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public String getAppLabel() {
                // The label is looked up again on every call.
                return ApkUtil.getApkLabel(packageName);
            }

            @Override
            public long getReportDate() {
                return -1;
            }

            @Override
            public String getDeveloper() {
                return "";
            }

            @Override
            public String getMarketUrl() {
                return "";
            }

            @Override
            public String getIconUrl() {
                return "";
            }

            @Override
            public int getSecurityScore() {
                return -1;
            }

            @Override
            public AppRiskLevel getSecurityRisk() {
                return AppRiskLevel.UNKNOWN;
            }

            @Override
            public List<String> getSecurityReasons(Context context) {
                return null;
            }

            @Override
            public int getPrivacyScore() {
                return -1;
            }

            @Override
            public AppRiskLevel getPrivacyRisk() {
                return AppRiskLevel.UNKNOWN;
            }

            @Override
            public List<String> getPrivacyReasons(Context context) {
                return null;
            }
        };
    }

    // The divider is inserted before the first result; no notification is sent, so the caller must
    // refresh the list.
    void addSearchResult(AppRisk r) {
        searchRisks.add(r);
        if (searchRisks.size() == 1) {
            searchRisks.add(0, getDividerRisk(DividerType.SEARCH));
        }
    }

    void setOnRiskClickListener(OnRiskClickListener listener) {
        this.listener = listener;
    }

    void setFilter(String filterString) {
        applyFilter(filterString, true);
    }

    // Clearing also drops the SEARCH divider, so the next result adds it again.
    void clearSearchResults(boolean notify) {
        searchRisks.clear();
        if (notify) {
            notifyDataSetChanged();
        }
    }

    // Returns the live list, not a copy.
    List<AppRisk> getAllRisks() {
        return allRisks;
    }

    // Must be called before rows are bound; report mode picks the REPORT divider, and the count
    // fills its description.
    void configure(boolean reportMode, int reportCount) {
        this.reportCount = reportCount;
        this.reportMode = reportMode;
    }

    // Each of the four types maps to a title and a description string, so the -1 fallbacks are
    // never returned for them.
    private enum DividerType {
        THREAT,
        INSTALLED,
        SEARCH,
        REPORT;

        int getDescriptionRes() {
            if (this == THREAT) {
                return R.string.apprisk_divider_threats_description;
            } else if (this == INSTALLED) {
                return R.string.apprisk_divider_installed_description;
            } else if (this == REPORT) {
                return R.string.apprisk_divider_report_description;
            } else if (this == SEARCH) {
                return R.string.apprisk_divider_search_description;
            }
            return -1;
        }

        int getTitleRes() {
            if (this == THREAT) {
                return R.string.apprisk_divider_threats;
            } else if (this == INSTALLED) {
                return R.string.apprisk_divider_installed;
            } else if (this == SEARCH) {
                return R.string.apprisk_divider_search;
            } else if (this == REPORT) {
                return R.string.apprisk_divider_report;
            }

            return -1;
        }
    }

    interface OnRiskClickListener {
        void onRiskClicked(AppRisk appRisk);
    }
}
