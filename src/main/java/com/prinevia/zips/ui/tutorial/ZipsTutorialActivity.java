/*
 * Hosts the pending tutorials in a ViewPager that the user cannot swipe. onCreate builds the pages
 * from the tutorial manager's pending list, narrowed by an optional tutorial-type extra, and
 * finishes at once when nothing is left to show. Each page reports its outcome by posting a
 * TutorialResult. onEvent records it with the tutorial manager, then either advances the pager
 * after 500 ms, or on the last page shows the end dialog or finishes. Events are received between
 * onStart and onStop. Back does nothing while any tutorial is still pending.
 */
package com.prinevia.zips.ui.tutorial;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.network.TutorialResult;
import com.prinevia.zips.network.TutorialStatus;
import com.prinevia.zips.network.TutorialType;
import com.prinevia.zips.ui.util.UrlHelper;
import com.prinevia.zips.ui.util.ViewAnimations;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZipsTutorialActivity extends AppCompatActivity {
    /**
     * Intent extra keys: a boolean for the end dialog, and an int holding a TutorialType ordinal.
     */
    private static final String PARAM_EXIT_DIALOG = "showExitDialog";
    private static final String PARAM_TUTORIAL_TYPE = "tutorialType";

    private View endDialog;
    private ViewPager pager;
    private TutorialPagerAdapter pagerAdapter;
    /**
     * Replaced in onCreate whenever tutorials are pending; it is then true only if the extra says
     * so.
     */
    private boolean showExitDialog = true;
    private TutorialType tutorialType = TutorialType.ALL;

    // Debug logging hook; does nothing.
    static void log(final String message, final Object[] args) {
    }

    /**
     * Hides the pager and fades the end dialog in over 200 ms. The more link is shown only when
     * its text and the education link are both non-empty; tapping it opens the link and finishes
     * the activity. Got it just finishes.
     */
    private void showEndDialog() {
        pager.setVisibility(View.GONE);

        final TextView more = (TextView) endDialog.findViewById(R.id.tutorial_end_dialog_more);
        final String moreLink = getString(R.string.site_insight_phishing_education_link);
        if (more.getText().length() > 0 && !TextUtils.isEmpty(moreLink)) {
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(clickedView -> {
                if (!TextUtils.isEmpty(moreLink)) {
                    new UrlHelper(ZipsTutorialActivity.this, true, true).openUrl(moreLink);
                    finish();
                }
            });
        } else {
            more.setVisibility(View.GONE);
        }
        // Raises the dialog above its siblings so it is drawn over the rest of the layout.
        endDialog.bringToFront();
        ViewAnimations.fadeIn(endDialog, 200);
        endDialog.findViewById(R.id.got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ZipsTutorialActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back is ignored while any tutorial is pending. Once none
        // remain, it shows the end dialog or finishes, following showExitDialog.
        if (ZipsApp.getInstance().getTutorialManager().getPendingTutorials(getApplicationContext()).size() == 0) {
            if (showExitDialog) {
                showEndDialog();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zips_tutorial);

        ZipsApp.getInstance().cancelNotification(R.layout.zips_tutorial);
        final List<Fragment> fragments = new ArrayList<>();
        final List<TutorialType> remaining = ZipsApp.getInstance().getTutorialManager().getPendingTutorials(getApplicationContext());
        int count = remaining.size();
        if (count > 0) {
            // False unless the extra is present and true.
            showExitDialog = (getIntent().hasExtra(PARAM_EXIT_DIALOG) && getIntent().getBooleanExtra(PARAM_EXIT_DIALOG, false));
            tutorialType = TutorialType.ALL;
            if (getIntent().hasExtra(PARAM_TUTORIAL_TYPE)) {
                // The extra must be a valid ordinal of TutorialType; any other int makes the array
                // lookup throw.
                tutorialType = TutorialType.values()[getIntent().getIntExtra(PARAM_TUTORIAL_TYPE, TutorialType.ALL.ordinal())];
            }
            String exitDialogMessage = "\tshowExitDialog: "+ showExitDialog;
            String typeMessage = "\ttutorialType: "+ tutorialType.name();

            // Site insight always comes before AFW. E.g. with both pending and type ALL there are
            // two pages; with type AFW_PERSONAL only the AFW page is added.
            if (remaining.contains(TutorialType.SITE_INSIGHT)) {
                if (tutorialType == TutorialType.ALL || tutorialType == TutorialType.SITE_INSIGHT) {
                    fragments.add(new SiteInsightTutorialFragment());
                }
            }
            if (remaining.contains(TutorialType.AFW_PERSONAL)) {
                if (tutorialType == TutorialType.ALL || tutorialType == TutorialType.AFW_PERSONAL) {
                    fragments.add(new AfwTutorialFragment());
                }
            }
            // Returning here leaves the pager and adapter unset, so nothing below runs for an
            // empty list.
            if (fragments.isEmpty()) {
                finish();
                return;
            }
            pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), fragments);
            pager = (ViewPager) findViewById(R.id.tutorial_pager);
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(final int i) {
                    log("onPageSelected(): " + i, new Object[0]);
                }

                @Override
                public void onPageScrolled(final int i, final float v, final int i1) {
                }

                @Override
                public void onPageScrollStateChanged(final int i) {
                }
            });
            // Consuming every touch disables swiping, so pages change only through onEvent.
            pager.setOnTouchListener((v, event) -> true);
        } else {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(final TutorialResult result) {
        String eventMessage = "onEvent:" + result.toString();
        String currentMessage = "\tcurrent: " + pager.getCurrentItem();
        String countMessage = "\tcount: " + pagerAdapter.getCount();
        // Every result is recorded, but only COMPLETED or SKIPPED move the tutorial on. E.g. with
        // 2 pages, a result on page 1 (index 1 ≥ 2 − 1) ends the tutorial, while one on page 0
        // shows page 1 after 500 ms.
        ZipsApp.getInstance().getTutorialManager().recordResult(getApplicationContext(), result.getType(), result.getStatus());
        if (result.getStatus() == TutorialStatus.COMPLETED || result.getStatus() == TutorialStatus.SKIPPED) {
            if (pager.getCurrentItem() >= pagerAdapter.getCount() - 1) {
                String exitMessage = "showExitDialog: " + showExitDialog;
                if (showExitDialog) {
                    endDialog.postDelayed(() -> showEndDialog(), 100);
                } else {
                    finish();
                }
            } else {
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // endDialog is looked up before registering, because a sticky result may be delivered
        // during register and onEvent's last-page path uses endDialog.
        endDialog = findViewById(R.id.tutorial_end_dialog);
        BusHelper.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Results posted while the activity is stopped are not received; a sticky one arrives when
        // onStart registers again.
        BusHelper.unregister(this);
    }
}
