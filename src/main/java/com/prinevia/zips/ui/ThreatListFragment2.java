/*
 * Shows threats from the detection content provider in a RecyclerView, optionally filtered by kind
 * and age. onCreateView reads the detail type, day limit and title from the arguments and sets up
 * the adapter and swipe helper. onStart then starts one loader whose id picks the provider URI in
 * onCreateLoader. onLoadFinished records each cursor by loader id, hands it to the adapter and
 * refreshes the total label, trash icon and accessibility announcement. onStop destroys those
 * loaders and closes the adapter's cursor. Mitigated threats can be deleted one at a time with a
 * left swipe, or all together through the trash icon and a confirm dialog.
 */
package com.prinevia.zips.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.base.TitleProvider;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.ui.util.DisplayStrings;
import com.prinevia.zips.ui.util.ViewAnimations;

import gov.nyc.zips.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A fragment that displays a list of threats.
 */
public class ThreatListFragment2 extends BaseTopBarFragment implements TitleProvider, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the detail type; newInstance documents its values 0 to 3, and onCreateView
     * reads it with 0 as the default.
     */
    public static final String DETAIL_TYPE_EXTRA = "detail_type";
    private static final String DAYS_IN_LIST_EXTRA = "days_in_list";
    private static final String TITLE_EXTRA = "title";

    /**
     * Shared formatter for the date column in bindThreatView: four-digit year, month and day
     * separated by slashes, always with US locale rules.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

    private ThreatAdapter adapter;
    /**
     * Number of loaders started by createLoaders2; onLoadFinished merges cursors only when it is
     * above 1. Every branch there sets it to 1, so the single-cursor path is the one taken.
     */
    private int loaderCount = 0;
    /**
     * Stays -1 until onCreateView reads the argument; 0 (all threats) is the only value that shows
     * the trash icon.
     */
    private int detailType = -1;
    /**
     * Only values above 0 add a time filter in onCreateLoader, so the initial -1 means every
     * threat is listed.
     */
    private int daysInList = -1;
    private String title = null;
    /**
     * Latest cursor per loader id. A concurrent map is needed because onStop iterates the keys
     * while destroyLoader can call onLoaderReset, which removes entries from this map; a plain
     * HashMap would throw ConcurrentModificationException there.
     */
    private final Map<Integer, Cursor> cursors = new ConcurrentHashMap<>();
    /**
     * Found lazily in the hosting activity, because the icon sits in the activity's top bar rather
     * than in this fragment's layout.
     */
    private ImageView trashIcon;
    private TextView totalLabel;

    /**
     * @param detailType type of threats to list: 0 = all, 1 = device, 2 = network, 3 = app
     * @param days       limit the number of days to display in the list, 0 or less means no limit
     * @param title      title of the list, or null for the default title
     * @return the new fragment
     */
    public static ThreatListFragment2 newInstance(final int detailType, final int days,
                String title) {
        // detailType, days and title are all stored in the arguments Bundle, and days and title
        // are also kept in plain fields.
        final ThreatListFragment2 instance = withDetailType(detailType);
        instance.getArguments().putInt(DAYS_IN_LIST_EXTRA, days);
        instance.getArguments().putString(TITLE_EXTRA, title);
        // The plain fields are also set, so the values are available before onCreateView runs;
        // onCreateView reads them back from the arguments, using these fields as the defaults.
        instance.setDaysInList(days);
        instance.setTitle(title);
        return instance;
    }

    // Debug logging is disabled.
    static void log(final String message) {
    }

    /**
     * Starts the single loader for a detail type: 1 (device) uses id 2, 2 (network) uses id 1, 3
     * (app) uses id 0, and 0 or any other value uses id 3 (all). For example, type 3 gives id 0,
     * which onCreateLoader maps to the app threats URI. initLoader reuses a live loader with the
     * same id, and otherwise calls onCreateLoader.
     */
    private void createLoaders2(final int type) {
        log("createLoaders(): type=" + type);
        LoaderManager loaderManager;
        int loaderId;

        // Loader ids: 0 = app threats, 1 = network threats, 2 = device threats, 3 = all threats
        switch (type) {
            case 1:
                loaderCount = 1;
                loaderId = 2;
                loaderManager = getLoaderManager();
                loaderManager.initLoader(loaderId, null, this);
                break;

            case 3:
                loaderCount = 1;
                loaderId = 0;
                loaderManager = getLoaderManager();
                loaderManager.initLoader(loaderId, null, this);
                break;

            case 2:
                loaderCount = 1;
                loaderId = 1;
                loaderManager = getLoaderManager();
                loaderManager.initLoader(loaderId, null, this);
                break;

            default:
                loaderCount = 1;
                loaderId = 3;
                loaderManager = getLoaderManager();
                loaderManager.initLoader(loaderId, null, this);
                break;
        }
    }
    /**
     * Builds a fragment whose arguments hold only the detail type. Because days and title are
     * absent, onCreateView keeps the field defaults of -1 and null, which means no time cutoff and
     * the default title.
     */
    public static ThreatListFragment2 withDetailType(final int detailType) {
        final ThreatListFragment2 fragment = new ThreatListFragment2();
        final Bundle args = new Bundle();
        args.putInt(DETAIL_TYPE_EXTRA, detailType);
        fragment.setArguments(args);
        return fragment;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds a CursorLoader for a loader id from createLoaders2, using the same time filter for
     * every id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        String selection = null;
        String[] selectionArgs = null;

        // Example: with daysInList 7, the cutoff is now minus 604,800,000 ms, and only rows with
        // threatTime greater than that are returned. The argument is passed as a decimal string.
        if (daysInList > 0) {
            final long maxCutoffTime = System.currentTimeMillis()
                    - TimeUnit.DAYS.toMillis(daysInList);

            selection = "threatTime > ? ";
            selectionArgs = new String[] { Long.toString(maxCutoffTime) };
        }

        Uri contentUri;
        // Ids 0, 1 and 2 select the app, network and device URIs. Any other id, including 3 from
        // createLoaders2, selects all threats.
        switch(id) {
            default:
                contentUri = ZDetectionProvider.getContentUriThreats(this.getActivity());
                break;

            case 0:
                contentUri = ZDetectionProvider.getContentUriThreatsApps(this.getActivity());
                break;

            case 1:
                contentUri = ZDetectionProvider.getContentUriThreatsNetwork(this.getActivity());
                break;

            case 2:
                contentUri = ZDetectionProvider.getContentUriThreatsDevice(this.getActivity());
                break;
        }

        // A null projection requests every column, and a null sort order leaves ordering to the
        // provider.
        return new CursorLoader(getActivity(), contentUri,
                null, selection, selectionArgs, null);
    }

    /**
     * Returns the label shown above the count: 1 host, 2 network, 3 app, and 0 or anything else
     * the total.
     */
    private String getLabelForType(final int detailType) {
        int resId = R.string.total_threats;

        switch (detailType) {
            case 1:
                resId = R.string.host_based_threats;
                break;

            case 3:
                resId = R.string.app_based_threats;
                break;

            case 2:
                resId = R.string.network_based_threats;
                break;
        }

        return getString(resId);
    }

    /**
     * Falls back to the full event log string when the title is null or empty, for example after
     * withDetailType.
     */
    @Override
    public CharSequence getTitle(final Context context) {
        if (TextUtils.isEmpty(title)) {
            return context.getString(R.string.full_event_log);
        } else {
            return title;
        }
    }

    private void setDaysInList(final int numberOfDaysInList) {
        log("setNumberOfDaysInList(): numberOfDaysInList=" + numberOfDaysInList);
        daysInList = numberOfDaysInList;
    }

    /**
     * Forgets the reset loader's cursor, and changeCursor2(null) closes whatever cursor the
     * adapter still holds.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        this.cursors.remove(loader.getId());
        adapter.changeCursor2(null);
    }

    /**
     * Hides the trash icon and removes its listener, so the hidden icon cannot open the clear
     * dialog.
     */
    private void hideActionContainer() {
        if (trashIcon == null) {
            this.trashIcon = (ImageView) getActivity().findViewById(R.id.trash_icon_menu_bar);
        }
        if (trashIcon != null) {
            trashIcon.setVisibility(View.GONE);
            trashIcon.setOnClickListener(null);
        }
    }


    /**
     * Returns early when the fragment has no view, because the count label lives in that view.
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {
        log("onLoadFinished(): " + cursor);
        final View parentView = getView();
        if (parentView == null) {
            return;
        }

        // A null cursor is ignored, so the list keeps its previous rows.
        if (cursor != null) {
            cursors.put(cursorLoader.getId(), cursor);

            // With more than one loader, all stored cursors are merged into one list sorted by
            // attack time. Otherwise the adapter takes this cursor directly.
            if (loaderCount > 1) {
                final List<Cursor> cursorList = new ArrayList<>(cursors.values());
                adapter.mergeCursors(cursorList);
            } else {
                adapter.swapCursor2(cursor);
            }

            final TextView lbl = (TextView) parentView.findViewById(R.id.threat_list_total_threats);
            // The count is the adapter's row count, which is the current cursor's row count.
            lbl.setText(Integer.toString(adapter.getItemCount()));

            // Only the all-threats list manages the trash icon; each load re-checks whether any
            // mitigated threats exist.
            if (detailType == 0) showTrashIcon();

            // For accessibility, the count container's description becomes the label text plus the
            // count, for example the total label followed by "4", and that text is announced.
            if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                View v = getActivity().findViewById(R.id.active_count_container);
                if (v != null) {
                    v.setContentDescription(totalLabel.getText() + " " + lbl.getText());

                    ZipsApp.getInstance().announceForAccessibility(
                            v.getContentDescription().toString());
                }
            }
        }
    }

    /**
     * Reads the arguments before building the list. A missing bundle gives detail type 0, and
     * missing days or title keep the current field values.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.threatlist, container, false);

        final Bundle args = getArguments();
        detailType = args == null ? 0
                                  : args.getInt(DETAIL_TYPE_EXTRA, 0);
        if (args != null) {
            daysInList = args.getInt(DAYS_IN_LIST_EXTRA, daysInList);
            title = args.getString(TITLE_EXTRA, title);
        }

        final RecyclerView eventLogView = (RecyclerView)view.findViewById(R.id.eventlog);
        // Rows differ in height as detail sections collapse, so the RecyclerView size is not
        // treated as fixed.
        eventLogView.setHasFixedSize(false);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        eventLogView.setLayoutManager(layoutManager);

        adapter = new ThreatAdapter(getActivity());
        eventLogView.setAdapter(adapter);

        // Attaches left-swipe deletion; the callback's constructor needs the fragment's resources
        // and activity, which are available here.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback());
        itemTouchHelper.attachToRecyclerView(eventLogView);

        // Only set when the layout contains the label. onLoadFinished later reads this field for
        // the accessibility text.
        totalLabel = (TextView)view.findViewById(R.id.threat_list_total_threats_label);
        if (totalLabel != null) totalLabel.setText(getLabelForType(detailType));

        return view;


    }

    /**
     * For the all-threats list, hides the trash icon when the fragment is hidden and shows it
     * again when it becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (detailType == 0) {
            if (hidden) {
                hideActionContainer();
            } else {
                showTrashIcon();
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loaders are started on every start and destroyed in onStop, so each return to the started
     * state queries the provider again.
     */
    @Override
    public void onStart() {
        super.onStart();
        createLoaders2(detailType);
    }

    /**
     * Destroys each loader that has delivered a cursor, then closes any cursor the adapter still
     * holds, so no cursor stays open while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        for (Integer it : cursors.keySet())
            getLoaderManager().destroyLoader(it);

        adapter.changeCursor2(null);

        if (detailType == 0)
            hideActionContainer();
    }

    /**
     * Kept as a field, so showTrashIcon can attach this one listener instance each time mitigated
     * threats exist.
     */
    private final View.OnClickListener trashClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showActionContainer();
        }
    };

    /**
     * Opens the clear dialog only when mitigated threats exist. On confirm, the list is fetched
     * again, since it may have changed while the dialog was open, and each threat still mitigated
     * is deleted before the adapter rebinds.
     */
    private void showActionContainer() {
        List<? extends Threat> mitigated = ThreatUtil.getAllMitigatedThreats();
        if (mitigated.size() > 0) {
            final ConfirmDialog dialog = new ConfirmDialog((AppCompatActivity)getActivity());
            dialog.setTitleResId(R.string.clear_event_log);
            dialog.setTextResId(R.string.delete_mitigated_message);
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    List<? extends Threat> mitigated = ThreatUtil.getAllMitigatedThreats();
                    for (Threat threat : mitigated) {
                        if (threat.isMitigated()) {
                            ThreatUtil.deleteThreat(getActivity().getApplicationContext(), threat);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            dialog.showConfirm();
        }
    }

    /**
     * Shows the trash icon; it is fully opaque and clickable only when mitigated threats exist.
     * With none, it is hidden when accessibility is enabled and otherwise dimmed to half opacity,
     * and in both cases it loses its listener.
     */
    private void showTrashIcon() {
        if (trashIcon == null) {
            this.trashIcon = (ImageView) getActivity().findViewById(R.id.trash_icon_menu_bar);
        }
        if (trashIcon != null) {
            trashIcon.setVisibility(View.VISIBLE);

            final List<? extends Threat> mitigated = ThreatUtil.getAllMitigatedThreats();
            if (mitigated.size() > 0) {
                trashIcon.setAlpha(1f);
                trashIcon.setOnClickListener(trashClickListener);
            } else {
                if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                    trashIcon.setVisibility(View.GONE);
                } else {
                    trashIcon.setAlpha(0.5f);
                }
                trashIcon.setOnClickListener(null);
            }
        }
    }

    /**
     * Swipe handling for the list: only mitigated rows can be swiped left, which deletes the
     * threat. While swiping, a red background with a white trash icon is drawn behind the row.
     */
    private class SwipeToDeleteCallback extends ItemTouchHelper.Callback {
        private Drawable deleteIcon;
        private Drawable background;
        private int iconMargin;

        /**
         * Uses the fragment's resources and activity, so it has to be built while the fragment is
         * attached, as it is in onCreateView.
         */
        SwipeToDeleteCallback() {
            background = new ColorDrawable(getResources().getColor(R.color.zips_warning_red));
            deleteIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_trash_white);
            deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            iconMargin = (int)getResources().getDimension(R.dimen.ic_clear_margin);
        }

        /**
         * Drag reordering is not supported; with long-press drag also disabled, only swipes reach
         * this callback.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            return false;
        }

        /**
         * The holder's threat was set in bindRow, so the deleted threat is the one shown on the
         * swiped row.
         */
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof ThreatAdapter.ThreatViewHolder) {
                ThreatAdapter.ThreatViewHolder tvh = (ThreatAdapter.ThreatViewHolder) viewHolder;
                Threat threat = tvh.threat;
                ThreatUtil.deleteThreat(ZipsApp.getInstance().getApplicationContext(), threat);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * The cast relies on the adapter creating only ThreatViewHolder rows. A return of 0 makes
         * active threats unswipeable.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only mitigated threats can be swiped away
            if (((ThreatAdapter.ThreatViewHolder)viewHolder).threat.isMitigated()) {
                return ItemTouchHelper.Callback.makeMovementFlags(0,
                        ItemTouchHelper.LEFT);
            }
            return 0;
        }

        /**
         * Draws the delete background and icon under the row before the default drawing moves the
         * row by dX.
         */
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder, float dX, float dY,
                int actionState, boolean isCurrentlyActive) {
            View itemView = viewHolder.itemView;

            // Drawing is skipped for rows with no adapter position (negative, such as
            // NO_POSITION), for example a row already removed.
            if (viewHolder.getAdapterPosition() >= 0) {
                // dX is negative when swiping left, so the red area grows from the right edge.
                // Example: right edge 1080 and dX -200 give a background from 880 to 1080.
                background.setBounds(itemView.getRight() + ((int) dX),
                        itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                // The icon is centred vertically and sized by its intrinsic width on both axes.
                // Example: a row from 0 to 200 with a 48-pixel icon gives an icon top of 76 and a
                // bottom of 124, inset iconMargin from the right edge.
                int deleteIconTop = itemView.getTop()
                        + (itemView.getBottom() - itemView.getTop() - deleteIcon.getIntrinsicWidth()) / 2;
                int deleteIconLeft = itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
                int deleteIconRight = itemView.getRight() - iconMargin;
                int deleteIconBottom = deleteIconTop + deleteIcon.getIntrinsicWidth();

                deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight,
                        deleteIconBottom);
                deleteIcon.draw(c);
            }
            super.onChildDraw(c, recyclerView,
                    viewHolder, dX, dY, actionState, isCurrentlyActive);

        }

        /**
         * A non-idle state is passed as true, which setItemEnabled inverts, so the row is disabled
         * while selected for a swipe. A null holder fails the instanceof check and is skipped.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (viewHolder instanceof ThreatAdapter.ThreatViewHolder) {
                ((ThreatAdapter.ThreatViewHolder)viewHolder).setItemEnabled(actionState != ItemTouchHelper.ACTION_STATE_IDLE);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }
    }

    /**
     * Adapter backed by a single cursor; each row is bound by moving the cursor to that position
     * and building a Threat from it.
     */
    private class ThreatAdapter extends RecyclerView.Adapter<ThreatAdapter.ThreatViewHolder> {
        private final Context context;
        private Cursor cursor;

        ThreatAdapter(final Context context) {
            this.context = context;

            log("ThreatAdapter()");
        }

        /**
         * Copies threats into an in-memory cursor with the given column names. Only _id,
         * threatForensicJSON, threatInternalId, threatTime and threatUUID produce values, and each
         * threat must be the database model type for the cast.
         */
        private Cursor buildCursor(final List<Threat> allThreats, final String[] columns) {
            final MatrixCursor matrixCursor = new MatrixCursor(columns, allThreats.size());
            for (final Threat threat : allThreats) {
                final com.prinevia.zdetection.db.model.Threat tmpThreat
                        = (com.prinevia.zdetection.db.model.Threat)threat;

                final MatrixCursor.RowBuilder row = matrixCursor.newRow();
                for (int i = 0; i < columns.length; i++) {
                    final String column = columns[i];

                    final Object value;
                    if (TextUtils.equals(column, "_id")) {
                        value = String.valueOf(tmpThreat._id);
                    } else if (TextUtils.equals(column, "threatForensicJSON")) {
                        value = tmpThreat.threatForensicJSON;
                    } else if (TextUtils.equals(column, "threatInternalId")) {
                        value = tmpThreat.threatInternalId;
                    } else if (TextUtils.equals(column, "threatTime")) {
                        value = Long.toString(tmpThreat.threatTime);
                    } else if (TextUtils.equals(column, "threatUUID")) {
                        value = tmpThreat.threatUUID;
                    } else {
                        continue;
                    }

                    row.add(value);
                }
            }

            return matrixCursor;
        }

        /**
         * Swaps in the new cursor, then closes the previous one unless it is null or already
         * closed. Passing the current cursor returns null from swapCursor2, so the cursor in use
         * is not closed.
         */
        void changeCursor2(final Cursor newCursor) {
            log("changeCursor(): " + newCursor);
            final Cursor oldCursor = swapCursor2(newCursor);
            log("\toldCursor=" + oldCursor);
            if (oldCursor == null || oldCursor.isClosed()) {
                return;
            } else {
                oldCursor.close();
            }
        }

        /**
         * Exceptions are swallowed, so a failing position, for example on a closed cursor, leaves
         * that row unbound instead of crashing the list.
         */
        @Override
        public void onBindViewHolder(final ThreatViewHolder holder, final int position) {
            log("onBindViewHolder: " + position);

            try {
                cursor.moveToPosition(position);
                bindRow(holder, cursor);
            } catch (Exception ex) {
                log("\tException: " + ex);
                return;
            }
        }

        /**
         * Stores the built threat on the holder so the swipe callback can delete it, then fills
         * the row with the 0-based position and the total count for the content description.
         */
        void bindRow(final ThreatAdapter.ThreatViewHolder holder, final Cursor cursor) {
            log("bindViewInt: position=" + cursor.getPosition());

            holder.threat = ThreatUtil.getCurrentThreat(cursor);
            final com.prinevia.zdetection.db.model.Threat threat =
                    (com.prinevia.zdetection.db.model.Threat)holder.threat;

            bindThreatView(context, holder.rowView, threat,
                    cursor.getPosition(), getItemCount());
        }

        /**
         * Reads every row of each cursor, sorts them newest first and swaps in an in-memory
         * cursor. The list must not be empty, because the column names come from its first cursor.
         */
        void mergeCursors(final List<Cursor> cursorList) {
            log("mergeCursor(): cursors=" + cursorList.size());

            final List<Threat> threats = new ArrayList<>();
            for (final Cursor cursor : cursorList) {
                cursor.moveToFirst();
                threats.addAll(ThreatUtil.getAllThreats(cursor));
            }
            Collections.sort(threats, byAttackTimeDesc);

            swapCursor2(buildCursor(threats, cursorList.get(0).getColumnNames()));
        }

        /**
         * Reports 0 when there is no cursor, for example after onStop or onLoaderReset.
         */
        @Override
        public int getItemCount() {
            if (cursor != null) {
                log("getItemCount(): " + cursor.getCount());
                return cursor.getCount();
            } else {
                log("getItemCount(): 0");
                return 0;
            }
        }

        /**
         * Returns the replaced cursor without closing it, or null when the same cursor is passed
         * again. Closing it is left to the caller, as changeCursor2 does.
         */
        Cursor swapCursor2(final Cursor newCursor) {
            log("swapCursor(): " + newCursor);
            if (newCursor == cursor) {
                return null;
            }

            final Cursor oldCursor = cursor;
            cursor = newCursor;

            notifyDataSetChanged();
            return oldCursor;
        }

        @Override
        public ThreatViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {
            log("onCreateViewHolder: type=" + type);

            final View v = LayoutInflater.from(context).inflate(R.layout.threatlist_item, viewGroup, false);
            return new ThreatViewHolder(v);
        }

        /**
         * Holds the inflated row and the threat bound to it by bindRow.
         */
        private class ThreatViewHolder extends RecyclerView.ViewHolder {
            public View rowView;
            public Threat threat;

            ThreatViewHolder(View v) {
                super(v);
                rowView = v;
            }

            /**
             * The flag is inverted: true disables the row and false enables it.
             */
            void setItemEnabled(boolean enabled) {
                rowView.setEnabled(!enabled);
            }
        }

        /**
         * Sorts by attack time, newest first. Example: a at 100 and b at 200 returns 1, so b comes
         * before a.
         */
        private final Comparator<Threat> byAttackTimeDesc = new Comparator<Threat>() {
            @Override
            public int compare(Threat a, Threat b) {
                final Long aTime = a.getAttackTime();
                final Long bTime = b.getAttackTime();

                if (aTime < bTime) {
                    return 1;
                } else if (aTime > bTime) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * Fills one row from a threat: name, severity, time, date and summary. It also sets click
     * behaviour by mitigation state and builds the row's accessibility description.
     */
    private void bindThreatView(Context context, View rowView, Threat threat,
                               int position, int listSize) {
        log("fillThreatDetails: " + threat.getThreatType() + " isMitigated=" + threat.isMitigated());
        final TextView tvHeader = (TextView) rowView.findViewById(R.id.threatlist_header);
        final TextView tvDetailTime = (TextView) rowView.findViewById(R.id.threatlist_detail_time);
        final TextView tvDetailDate = (TextView) rowView.findViewById(R.id.threatlist_detail_date);
        final TextView tvExtraDetail = (TextView) rowView.findViewById(R.id.threatlist_extra_detail);
        final View detailsContainer = rowView.findViewById(R.id.threatlist_details_container);
        final ImageView tvIndicator = (ImageView)rowView.findViewById(R.id.threat_indicator);

        tvHeader.setText(DisplayStrings.capitalizeWords(threat.getHumanThreatName()));

        ThreatListFragment.showSeverity(tvIndicator, threat);

        // Hour and minute on a 24-hour clock; the date below comes from the shared yyyy/MM/dd
        // formatter.
        tvDetailTime.setText(DateFormat.format("kk:mm", threat.getAttackTime()));
        tvDetailDate.setText(dateFormat.format(new Date(threat.getAttackTime())));
        tvExtraDetail.setText(threat.getHumanThreatSummary());

        if (threat.isMitigated()) {
            // Mitigated threats start collapsed; tapping the row toggles the details.
            detailsContainer.setVisibility(View.GONE);
            // Fades the details in over 300 ms when they are not visible, and out over 150 ms
            // otherwise.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (detailsContainer.getVisibility() != View.VISIBLE) {
                        ViewAnimations.fadeIn(detailsContainer, 300);
                    } else {
                        ViewAnimations.fadeOut(detailsContainer, 150);
                    }
                }
            });
        } else {
            // Active threats always show their details; tapping the row opens the threat detail screen.
            if (detailsContainer.getAlpha() < 1.0f) {
                detailsContainer.setAlpha(1.0f);
            }
            detailsContainer.setVisibility(View.VISIBLE);

            // Posts a THREAT_DETAIL event carrying the threat. With accessibility enabled, the
            // title is the threat type's localized name; otherwise it is this list's title.
            rowView.setOnClickListener(v -> {
                SetUiEvent event;
                String title;
                if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                    event = SetUiEvent.THREAT_DETAIL;
                    event.putExtra("threat", threat);
                    title = threat.getThreatType().getLocalizedString(getContext());
                } else {
                    event = SetUiEvent.THREAT_DETAIL;
                    event.putExtra("threat", threat);
                    title = getTitle(getContext()).toString();
                }
                event.putExtra("title", title);
                BusHelper.postSticky(event);

            });
        }

        // Describes the row as "item x of y" followed by the header, date, time and summary. For
        // example, position 0 in a list of 5 is formatted with 1 and 5.
        rowView.setContentDescription(context.getString(R.string.listitem_x_of_y, position + 1, listSize)
                + " " + tvHeader.getText()
                + " " + tvDetailDate.getText()
                + " " + tvDetailTime.getText()
                + " " + tvExtraDetail.getText());
    }
}
