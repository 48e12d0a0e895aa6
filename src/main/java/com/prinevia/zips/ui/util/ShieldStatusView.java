/*
 * Drives a status card inside a given root view. A threat severity or app risk level chooses the
 * card's background, shield icon, tint and title. An active-threat count sets the detail line and
 * a click action that sends a sticky event opening the threat list. Child views are found once in
 * the constructor, and most setters skip views that are missing. The content description is reset
 * to the title and then extended with the detail, so setStatusDetail2 should run after the
 * severity or title has been set.
 */
package com.prinevia.zips.ui.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.apprisk.AppRiskLevel;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.ThreatState;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.SetUiEvent;

import gov.nyc.zips.R;

public class ShieldStatusView {

    /**
     * ALL combines the device, network and app threats.
     */
    public enum ShieldScope {
        DEVICE, NETWORK, APPS, ALL
    }

    /**
     * shieldItem and the four child views stay null when the root is null or has no card. The root
     * itself must be non-null for focus requests and for styling, because both use it without a
     * check.
     */
    private View rootView, shieldItem;
    private TextView titleText;
    private TextView detailText;
    private ImageView backgroundImage;
    private ImageView shieldImage;

    public ShieldStatusView(View rootView) {
        this.rootView = rootView;
        if (rootView != null) {
            this.shieldItem = rootView.findViewById(R.id.sheild_item);
            if (shieldItem != null) {
                // The card starts with no click action until setStatusDetail2 or setClickListener
                // attaches one.
                shieldItem.setClickable(false);
                this.titleText = (TextView) shieldItem.findViewById(R.id.db_status_title);
                this.detailText = (TextView) shieldItem.findViewById(R.id.db_status_detail);
                this.backgroundImage = (ImageView) shieldItem.findViewById(R.id.status_background);
                this.shieldImage = (ImageView) shieldItem.findViewById(R.id.db_status_image);
                // The shield icon starts hidden. A later postVisibility(true) is needed to show
                // it.
                postVisibility(false);
            }
        }
    }

    //
    // Set the view element that you want to let accessibility services know that this
    // view has changed and is in focus.
    //
    public void requestFocusForAccessibility() {
        // The root is made focusable first, because requestFocus has no effect on a view that
        // cannot take focus.
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        if (!rootView.hasFocus()) {
            rootView.requestFocus();
        }
        if (!rootView.isAccessibilityFocused()) {
            rootView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }
    }

    /**
     * Critical outranks important, which outranks low, so a scope with both a critical and an
     * important threat shows CRITICAL. NETWORK and DEVICE ask the category for critical and
     * elevated threats, APPS asks by severity, and ALL counts threats across every category. A
     * null state leaves the card unchanged.
     */
    public void setScopeStatus(ShieldScope scope, ThreatState threatState) {
        if (threatState != null) {
            boolean isCritical = false;
            boolean isImportant = false;
            if (scope == ShieldScope.NETWORK) {
                isCritical = threatState.getNetworkThreats().hasActiveCriticalThreat();
                isImportant = threatState.getNetworkThreats().hasActiveElevatedThreat();
            } else if (scope == ShieldScope.APPS) {
                isCritical = threatState.getAppThreats().hasActiveThreat(ThreatSeverity.CRITICAL);
                isImportant = threatState.getAppThreats().hasActiveThreat(ThreatSeverity.IMPORTANT);
            } else if (scope == ShieldScope.DEVICE) {
                isCritical = threatState.getDeviceThreats().hasActiveCriticalThreat();
                isImportant = threatState.getDeviceThreats().hasActiveElevatedThreat();
            } else {
                isCritical = threatState.countActiveThreats(ThreatSeverity.CRITICAL) > 0;
                isImportant = threatState.countActiveThreats(ThreatSeverity.IMPORTANT) > 0;
            }
            setSeverity(isCritical ? ThreatSeverity.CRITICAL
                    : isImportant ? ThreatSeverity.IMPORTANT :
                    ThreatSeverity.LOW);
        }
    }

    public void setVisible(boolean visible) {
        if (shieldItem != null) {
            shieldItem.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void postVisibility(boolean visible) {
        if (shieldImage != null) {
            if (visible) {
                // post queues the change on the view's message queue and runs it on the UI thread.
                // Several calls therefore take effect in the order they were made, and the last
                // one decides the result.
                shieldImage.post(()->shieldImage.setVisibility(View.VISIBLE));
            }
            if (!visible) {
                shieldImage.post(()->shieldImage.setVisibility(View.GONE));
            }
        }
    }

    public void setRiskLevel(AppRiskLevel riskLevel) {
        if (null != riskLevel) {
            // HIGH is styled as CRITICAL and MEDIUM as IMPORTANT, and every other level, including
            // TRUSTED, uses the safe style. The title set afterwards still shows each level
            // separately.
            ThreatSeverity severity = (riskLevel == AppRiskLevel.HIGH) ? ThreatSeverity.CRITICAL :
                    (riskLevel == AppRiskLevel.MEDIUM) ? ThreatSeverity.IMPORTANT : ThreatSeverity.LOW;
            applySeverityStyle(severity);
            updateTitleForRisk(riskLevel);
        }
    }

    public void setTitle(String title) {
        String dbg = "setShieldTextContent: " + title;
        if (titleText != null) {
            titleText.setText(title);
        }
        if (shieldItem != null) {
            // This replaces the content description with the lowercased title, dropping any detail
            // text added earlier.
            shieldItem.setContentDescription(titleText.getText().toString().toLowerCase());
        }
    }

    public void setSeverity(ThreatSeverity severity) {
        if (severity != null) {
            applySeverityStyle(severity);
            // The style is applied before the title, and the title then resets the content
            // description.
            updateTitleForSeverity(severity);
        }
    }

    public void setStatusDetail2(final ShieldScope scope, ThreatState threatState) {
        if (detailText != null && threatState != null) {
            String dbg = "setStatusDetail(): " + scope.name();
            int count;
            if (scope == ShieldScope.ALL) {
                // Only critical and important threats are counted. For example, two critical and
                // one important give 3, which selects the plural string formatted with 3.
                count = threatState.countActiveThreats(ThreatSeverity.CRITICAL) + threatState.countActiveThreats(ThreatSeverity.IMPORTANT);
            } else if (scope == ShieldScope.APPS) {
                count = threatState.getAppThreats().getActiveThreats(ThreatSeverity.CRITICAL).size() + threatState.getAppThreats().getActiveThreats(ThreatSeverity.IMPORTANT).size();
            } else if (scope == ShieldScope.DEVICE) {
                count = threatState.getDeviceThreats().getActiveThreats(ThreatSeverity.CRITICAL).size() + threatState.getDeviceThreats().getActiveThreats(ThreatSeverity.IMPORTANT).size();
            } else if (scope == ShieldScope.NETWORK) {
                count = threatState.getNetworkThreats().getActiveThreats(ThreatSeverity.CRITICAL).size() + threatState.getNetworkThreats().getActiveThreats(ThreatSeverity.IMPORTANT).size();
            } else {
                count = 0;
            }
            dbg = "\tcount=" + count;

            if (count == 0) {
                detailText.setText("");
            } else if (count == 1) {
                // Exactly one threat uses the singular string. Both strings are parsed as HTML, so
                // markup in the resources is rendered.
                detailText.setText(Html.fromHtml(rootView.getContext().getString(R.string.active_issue)));
            } else {
                detailText.setText(Html.fromHtml(rootView.getContext().getString(R.string.active_issues, count)));
            }
            // A zero count hides the detail and clears any listener set by an earlier call.
            detailText.setVisibility(detailText.getText().length() > 0 ? View.VISIBLE : View.GONE);
            if (detailText.getVisibility() == View.VISIBLE) {
                if (shieldItem != null) {
                    // The lowercased detail is added straight after the current description with
                    // no separator. Because the description is not reset here, calling this again
                    // without setting the title first repeats the detail.
                    shieldItem.setContentDescription(shieldItem.getContentDescription().toString().toLowerCase() + detailText.getText().toString().toLowerCase());
                }
                // The listener keeps the scope it was created with. Every scope posts
                // ACTIVE_THREAT_LIST, and only the category extra changes, with ALL mapped to
                // UNKNOWN.
                setClickListener(v -> {
                    ThreatCategory category;
                    SetUiEvent event;
                    if (scope == ShieldScope.APPS) {
                        event = SetUiEvent.ACTIVE_THREAT_LIST;
                        category = ThreatCategory.APPLICATION;
                    } else if (scope == ShieldScope.DEVICE) {
                        event = SetUiEvent.ACTIVE_THREAT_LIST;
                        category = ThreatCategory.DEVICE;
                    } else if (scope == ShieldScope.NETWORK) {
                        event = SetUiEvent.ACTIVE_THREAT_LIST;
                        category = ThreatCategory.NETWORK;
                    } else {
                        event = SetUiEvent.ACTIVE_THREAT_LIST;
                        category = ThreatCategory.UNKNOWN;
                    }
                    event.putExtra("category", category);
                    BusHelper.postSticky(event);
                });
            } else {
                setClickListener(null);
            }
        }
    }

    public void setClickListener(View.OnClickListener onClick) {
        if (shieldItem != null) {
            // The card is clickable exactly when it has a listener, so passing null also turns off
            // click feedback.
            shieldItem.setClickable(onClick != null);
            shieldItem.setOnClickListener(onClick);
        }
    }

    private void updateTitleForRisk(AppRiskLevel riskLevel) {
        if (titleText != null) {
            if (riskLevel == AppRiskLevel.HIGH) {
                titleText.setText(R.string.apprisk_high_status);
            } else if (riskLevel == AppRiskLevel.MEDIUM) {
                titleText.setText(R.string.apprisk_medium_status);
            } else if (riskLevel == AppRiskLevel.LOW) {
                titleText.setText(R.string.apprisk_low_status);
            } else if (riskLevel == AppRiskLevel.TRUSTED) {
                titleText.setText(R.string.apprisk_trusted_app);
            } else {
                // Any risk level other than the four handled here clears the title.
                titleText.setText("");
            }
            if (shieldItem != null) {
                shieldItem.setContentDescription(titleText.getText().toString().toLowerCase());
            }
        }
    }

    private void updateTitleForSeverity(ThreatSeverity severity) {
        if (titleText != null) {
            // Only reached when titleText exists, which means the constructor found the card, so
            // rootView is non-null.
            final Context ctx = rootView.getContext();
            String title =
                    (severity == ThreatSeverity.CRITICAL)
                            ? ctx.getString(R.string.status_title_threat) :
                            (severity == ThreatSeverity.IMPORTANT)
                                    ? ctx.getString(R.string.risk_detected) : ctx.getString(R.string.no_threats_detected);
            setTitle(title);
            if (shieldItem != null) {
                shieldItem.setContentDescription(titleText.getText().toString().toLowerCase());
            }
        }
    }

    void applySeverityStyle(ThreatSeverity severity) {
        // Any severity other than CRITICAL or IMPORTANT, such as LOW, gets the safe background,
        // shield and color.
        final int bgResId = severity == ThreatSeverity.CRITICAL ? R.drawable.status_critical_background
                : severity == ThreatSeverity.IMPORTANT ? R.drawable.status_risk_background : R.drawable.status_safe_background;
        final int shieldResId =
                severity == ThreatSeverity.CRITICAL
                        ? R.drawable.ic_shield_critical :
                          severity == ThreatSeverity.IMPORTANT
                                  ?  R.drawable.ic_shield_threat :
                                     R.drawable.ic_shield_success;

        final int themeColor = severity == ThreatSeverity.CRITICAL
                ? rootView.getResources().getColor(R.color.critical_color) :
                              severity == ThreatSeverity.IMPORTANT
                                      ? rootView.getResources().getColor(R.color.elevated_color) :
                                                 rootView.getResources().getColor(R.color.safe_color);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(bgResId);
            // The animation check looks at the view's background, not at the image resource set
            // just above.
            Drawable bgDrawable = backgroundImage.getBackground();
            if (bgDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) bgDrawable).start();
            }
            // SRC_ATOP tints only the opaque pixels of the image, so its transparent areas stay
            // clear.
            backgroundImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
        }
        if (shieldImage != null) {
            shieldImage.setImageResource(shieldResId);
        }
    }
}
