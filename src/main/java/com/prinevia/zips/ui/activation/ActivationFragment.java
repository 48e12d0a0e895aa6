/*
 * Runs the activation screen, where the user activates by scanned QR code, stored license JWT,
 * domain screen or the login started through getInTuneManager, and it rebuilds buttons, spinner
 * and messages whenever state changes. onResume creates viewController, registers on the bus and
 * calls refreshState, which every event handler also funnels into. refreshState branches on cloud
 * state, then on the sticky SetUiEvent, then on the detection error state, reaching
 * updateActivationWarning, handleLoggedOut, resolveLoginState or handleError. Shared state links
 * steps across calls: the static qrCodeResult goes from onActivityResult to resolveLoginState, and
 * pendingLicense and oldAcceptor go from the reactivate click to handleLoggedOut once the logout
 * completes.
 */
package com.prinevia.zips.ui.activation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.prinevia.config.ConfigController;
import com.prinevia.zdetection.WifiHelper;
import com.prinevia.zdetection.afw.ZiapProfile;
import com.prinevia.zdetection.afw.ZiapProfileRequestIF;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.billing.BillingState;
import com.prinevia.zips.intune.IntuneStateEvent;
import com.prinevia.zips.network2.NetworkUtil;
import com.prinevia.zips.network2.PreferenceStore;
import com.prinevia.zips.ui.menu.AdvancedDetailsActivity;
import com.prinevia.zips.ui.LocatorLoadingView;
import com.prinevia.zips.ui.util.AppUtils;
import com.prinevia.zips.ui.util.UrlHelper;
import com.prinevia.zips.ui.util.ViewAnimations;
import com.prinevia.zips.ui.util.ZipsLinkParser;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.bus.events.ConnectivityEvent;
import com.prinevia.zips.bus.events.DetectionStateChangedEvent;
import com.prinevia.zips.bus.events.ForcedLogoutEvent;
import com.prinevia.zlog.ZLog;

import gov.nyc.zips.R;

import java.io.IOException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivationFragment extends BaseTopBarFragment implements TokenCallback {
    /**
     * Request code for BarcodeCaptureActivity; onActivityResult only consumes results carrying
     * this code and passes every other code to the superclass.
     */
    private final static int RC_BARCODE_CAPTURE = 9001;

    /**
     * Static, so it is shared by every instance of the fragment and outlives any one of them;
     * resolveLoginState consumes it and sets it back to null.
     */
    private static Barcode qrCodeResult = null;
    private LocatorLoadingView viewController;
    private View qrCodeButton;
    private View microsoftButton;
    private View domainButton;
    private TextView messageView;
    private View welcomeContainer;
    private View reactivateButton;
    private TextView reactivateText;
    private View activationLinkMessage;
    private View activateButtons;
    private View helpButton;
    /**
     * Activation link taken by the reactivate click just before logging out; handleLoggedOut logs
     * in with it when the LOGGED_OUT state arrives, then clears it.
     */
    private ZipsLinkParser pendingLicense;
    /**
     * Acceptor statistic captured before that logout; handleLoggedOut compares it with the new
     * license's acceptor to decide whether old threats and scan data are wiped.
     */
    private String oldAcceptor = "";
    /**
     * True when the manifest declares CAMERA; set in onCreateView and later used to decide whether
     * QR clicks are rerouted to the reactivate listener.
     */
    private boolean cameraPermitted = true;
    /**
     * Makes showMdmError show its message at most once per fragment instance.
     */
    private boolean mdmErrorShown = false;

    protected void logDebug(String message, Object ... arguments) {
        ZLog.i("ActivationFragment:" + message, arguments);
    }

    @Override
    public boolean showsTopBar(){
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only stores the barcode; activation happens later, when onResume runs refreshState and
        // resolveLoginState finds qrCodeResult set.
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                // A successful result without data leaves any earlier barcode in place, while a
                // non-success result discards it.
                if (data != null) {
                    qrCodeResult = data.getParcelableExtra("Barcode");
                }
            } else {
                qrCodeResult = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.activation_fragment, null);
        ZPermissionChecker zPermissionChecker = new ZPermissionChecker(ZipsApp.getInstance().getApplicationContext());
        // Checks the manifest's declared permissions, not whether camera access has been granted
        // at runtime.
        cameraPermitted =  zPermissionChecker.getPermissionsFromManifest().contains(Manifest.permission.CAMERA);

        activateButtons = root.findViewById(R.id.activate_buttons);
        qrCodeButton = root.findViewById(R.id.qr_code_button);
        // The same condition, inverted, later decides whether the QR button gets qrClickListener,
        // so a faded button also has no click handler.
        if (!cameraPermitted && !ZipsApp.getInstance().getSubscriptionManager().isEnabled())
            ViewAnimations.fadeOut(qrCodeButton);
        microsoftButton = root.findViewById(R.id.microsoft_button);
        if (ZipsApp.getInstance().getInTuneManager().isAvailable()) {
            // Shares qrClickListener with the other activation buttons; the listener tells them
            // apart by view id.
            microsoftButton.setOnClickListener(qrClickListener);
            microsoftButton.setVisibility(View.VISIBLE);
        }
        else
            microsoftButton.setVisibility(View.GONE);
        domainButton = root.findViewById(R.id.domain_button);
        // Without a configured locator the domain button is removed from the layout and never gets
        // a listener.
        if (ZipsApp.getInstance().getLocatorManager().isLocatorConfigured())
            domainButton.setOnClickListener(qrClickListener);
        else
            domainButton.setVisibility(View.GONE);
        activationLinkMessage = root.findViewById(R.id.activation_link_message);
        reactivateButton = root.findViewById(R.id.reactivate_button);
        reactivateButton.setOnClickListener(reactivateClickListener);
        reactivateButton.setVisibility(View.GONE);
        reactivateText = (TextView) root.findViewById(R.id.reactivate_text);
        helpButton = root.findViewById(R.id.activation_help);
        // The help screen receives one boolean per activation button saying whether it was visible
        // at the moment of the tap.
        helpButton.setOnClickListener(view -> {
            Intent activationHelpIntent = new Intent(getActivity(), ActivationHelpActivity.class);
            activationHelpIntent.putExtra("domain", domainButton.getVisibility() == View.VISIBLE);
            activationHelpIntent.putExtra("microsoft", microsoftButton.getVisibility() == View.VISIBLE);
            activationHelpIntent.putExtra("qrcode", qrCodeButton.getVisibility() == View.VISIBLE);
            startActivity(activationHelpIntent);
        });
        messageView = (TextView) root.findViewById(R.id.activation_message);
        welcomeContainer = root.findViewById(R.id.welcome_message_container);
        // With accessibility on, the welcome title and subtext are read as one description and the
        // logo gets no long-press; otherwise a long-press on the logo reveals the advanced-details
        // entry.
        if (ZipsApp.getInstance().isAccessibilityEnabled()) {
            TextView welcomeTitle = (TextView) welcomeContainer.findViewById(R.id.welcome);
            TextView welcomeSubtext = (TextView) welcomeContainer.findViewById(R.id.welcome_subtext);
            if (welcomeTitle != null && welcomeSubtext != null) {
                welcomeContainer.setContentDescription(welcomeTitle.getText() + " " + welcomeSubtext.getText());
            }
        } else {
            View logo = root.findViewById(R.id.input_logo);
            logo.setOnLongClickListener(advancedLongClickListener);

            // Even though this is an image, we mark it and its descendants not important for accessibility
            logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        if (cameraPermitted || ZipsApp.getInstance().getSubscriptionManager().isEnabled())
            qrCodeButton.setOnClickListener(qrClickListener);
        // Login mode removes the domain, QR and help buttons; the microsoft button keeps whatever
        // visibility was chosen above.
        if (ZipsApp.getInstance().shouldShowLogin()) {
            domainButton.setVisibility(View.GONE);
            qrCodeButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
        }

        return root;
    }

    /**
     * Shared by the microsoft, QR and domain buttons, dispatching on the clicked view's id; the
     * detection error state is cleared first so the new attempt starts without the previous error.
     */
    private final View.OnClickListener qrClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ZDetectionInternal.resetErrorState();
            if (v.getId() == microsoftButton.getId()) {
                logDebug("Microsoft Activation clicked.");
                viewController.showSpinner();
                ZipsApp.getInstance().getInTuneManager().clearState();
                ZipsApp.getInstance().getInTuneManager().startLogin();
            } else if (v.getId() == qrCodeButton.getId()) {
                logDebug("QR Code Activation clicked.");
                String registrationUrl = getString(R.string.registration_url);

                // The QR button's meaning follows the sticky SetUiEvent: SUBSCRIPTION_ENDED with a
                // registration URL opens it and posts a forced logout 1000 ms later;
                // SUBSCRIPTION_ENDED without one, SUBSCRIPTION_ERROR or DISCONNECT_WIFI reset and
                // refresh the subscription; anything else starts activation.
                if (getActivationState() == SetUiEvent.SUBSCRIPTION_ENDED && !TextUtils.isEmpty(registrationUrl)) {
                    UrlHelper urlHelper = new UrlHelper(getContext(), false, false);
                    urlHelper.openUrl(registrationUrl);
                    v.postDelayed(()-> BusHelper.post(ForcedLogoutEvent.create(true)), 1000);
                } else if (getActivationState() == SetUiEvent.SUBSCRIPTION_ENDED ||
                        getActivationState() == SetUiEvent.SUBSCRIPTION_ERROR ||
                        getActivationState() == SetUiEvent.DISCONNECT_WIFI) {
                    ZipsApp.getInstance().getSubscriptionManager().reset();
                    ZipsApp.getInstance().getSubscriptionManager().refresh();
                    ZipsApp.getInstance().scheduleStateUpdate();
                } else {
                    // With a license already stored, login uses its JWT and an empty mdm id, so no
                    // camera is opened.
                    if (ConfigController.hasLicense()) {
                        viewController.showSpinner();
                        PreferenceStore.putStringPref("activation_method", "ACTIVATION_JWT");
                        ZDetectionInternal.loginWithLicenseJWT(getContext(), ConfigController.getLicenseJWT(), "");
                    } else {
                        viewController.showSpinner();
                        // The spinner stays up while the scanner runs; the result is picked up by
                        // refreshState on resume.
                        Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                        startActivityForResult(intent, RC_BARCODE_CAPTURE);
                    }
                }
            } else if (v.getId() == domainButton.getId()) {
                logDebug("Domain Activation clicked.");

                Intent domainIntent = new Intent(getActivity(), DomainActivity.class);
                startActivity(domainIntent);
            }
        }
    };

    /**
     * Installed as the retry listener of viewController; on AUTH_FAILED the stored license and
     * subscription are discarded so the retry cannot reuse them, then any pending login is
     * cancelled, the error cleared and the buttons re-enabled.
     */
    private final View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logDebug("Error click");
            if (ZDetectionInternal.getDetectionState().errorState == ZErrorState.AUTH_FAILED) {
                ConfigController.clearLicenseKey(getContext());
                ZipsApp.getInstance().getSubscriptionManager().reset();
            }
            ZipsApp.getInstance().getInTuneManager().setState(IntuneStateEvent.IntuneState.CANCELLED);
            ZDetectionInternal.cancelLoginAttempt(getContext());
            ZDetectionInternal.resetErrorState();
            viewController.hide();
            showActionContainer();
        }
    };

    private final View.OnClickListener reactivateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logDebug("reActivateClickListener");
            // In subscription mode this follows the same branches as the QR button's subscription
            // cases, but also posts a sticky SPLASH before scheduling the state update.
            if (AppUtils.isSubscriptionMode(getContext())) {
                logDebug("Activate/Retry Button clicked..");
                String registrationUrl = getString(R.string.registration_url);
                if (getActivationState() == SetUiEvent.SUBSCRIPTION_ENDED && !TextUtils.isEmpty(registrationUrl)) {
                    UrlHelper urlHelper = new UrlHelper(getContext(), false, false);
                    urlHelper.openUrl(registrationUrl);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BusHelper.post(ForcedLogoutEvent.create(true));
                        }
                    }, 1000);
                } else if (getActivationState() == SetUiEvent.SUBSCRIPTION_ENDED ||
                        getActivationState() == SetUiEvent.SUBSCRIPTION_ERROR ||
                        getActivationState() == SetUiEvent.DISCONNECT_WIFI) {
                    ZipsApp.getInstance().getSubscriptionManager().reset();
                    ZipsApp.getInstance().getSubscriptionManager().refresh();
                    BusHelper.postSticky(SetUiEvent.SPLASH);
                    ZipsApp.getInstance().scheduleStateUpdate();
                }
            } else {
                // Outside subscription mode the spinner is shown first; with a valid pending link
                // the sticky is consumed and a logout started, and the new login happens in
                // handleLoggedOut once LOGGED_OUT is reported.
                viewController.showSpinner();
                oldAcceptor = ZipsStatistics.getStat("STAT_CURRENT_ACCEPTOR");
                pendingLicense = (ZipsLinkParser) BusHelper.getSticky(ZipsLinkParser.class);
                if (pendingLicense != null && pendingLicense.isActivationUri()) {
                    BusHelper.removeSticky(pendingLicense);
                    ZDetectionInternal.logout(getContext());
                } else {
                    // Without a usable link the field is reset so handleLoggedOut falls back to
                    // resolveLoginState instead of reusing an older link.
                    pendingLicense = null;
                }
            }
        }
    };

    /**
     * Reveals the advanced-details entry only if it exists and is not yet visible, attaching its
     * click handler at that point; returning false leaves the long click unconsumed.
     */
    private final View.OnLongClickListener advancedLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            View advancedView = (getActivity() != null) ? getActivity().findViewById(R.id.activation_advanced) : null;
            if (advancedView != null && advancedView.getVisibility() != View.VISIBLE) {
                ViewAnimations.fadeIn(getActivity().findViewById(R.id.activation_advanced), 250);
                advancedView.setOnClickListener((view) -> {
                    Intent intent = new Intent(getActivity(), AdvancedDetailsActivity.class);
                    view.getContext().startActivity(intent);
                });
            }
            return false;
        }
    };

    /**
     * LOGGED_OUT is ignored here. The five named errors show their message and then clear the
     * stored license key, with AUTH_FAILED and LICENSE_INVALID also blanking the saved activation
     * method; every other error keeps the license key.
     */
    @SuppressLint("StringFormatInvalid")
    private void handleError(DetectionState detectionState) {
        ZErrorState errorState = detectionState.errorState;
        if (errorState != ZErrorState.LOGGED_OUT) {
            String errorMessage = null;
            if (errorState == ZErrorState.AUTH_FAILED) {
                PreferenceStore.putStringPref("activation_method", "");
                errorMessage = getString(R.string.activationFailed);
            } else if (errorState == ZErrorState.LICENSE_INVALID) {
                PreferenceStore.putStringPref("activation_method", "");
                errorMessage = getString(R.string.activationInvalid);
            } else if (errorState == ZErrorState.CONNECTION_ERROR) {
                errorMessage = getString(R.string.activationConnectedError);
            } else if (errorState == ZErrorState.LICENSE_LIMIT_EXCEEDED) {
                errorMessage = getString(R.string.activationLimitReached);
            } else if (errorState == ZErrorState.LICENSE_EXPIRED) {
                errorMessage = getString(R.string.activationExpired);
            } else {
                // If the manager from getInTuneManager is in ERROR, its message is shown first;
                // the billing or generic message below may be shown after it.
                if (ZipsApp.getInstance().getInTuneManager().getState() == IntuneStateEvent.IntuneState.ERROR) {
                    showMessage(ZipsApp.getInstance().getInTuneManager().getErrorMessage());
                }
                // A sticky billing state chooses the message; billing states not listed here
                // return without a further message.
                BillingState billingState = (BillingState) BusHelper.getSticky(BillingState.class);
                if (billingState != null) {
                    if (billingState == BillingState.COULDNT_LOAD) {
                        errorMessage = getString(R.string.carrier_not_supported);
                    } else if (billingState == BillingState.ACTIVATION_EXPIRED) {
                        errorMessage = getString(R.string.activationExpired);
                    } else if (billingState == BillingState.ACTIVATION_FAILED ||
                            billingState == BillingState.DEACTIVATION_FAILED) {
                        errorMessage = getString(R.string.activationFailed);
                    } else if (billingState == BillingState.INVALID) {
                        errorMessage = getString(R.string.subscription_ended);
                    } else {
                        return;
                    }
                } else if (detectionState.errorState == ZErrorState.LOGIN_CANCELLED) {
                    return;
                } else {
                    // Any remaining error is shown by name, e.g. an error state whose string form
                    // is "X" is inserted into the error_code_ template.
                    errorMessage = String.format(getString(R.string.error_code_), detectionState.errorState);
                }

                // These errors keep the stored license key
                showMessage(errorMessage);
                return;
            }

            showMessage(errorMessage);

            ConfigController.clearLicenseKey(getContext());
        }
    }

    /**
     * Outside subscription mode the message goes to viewController's error view, whose retry is
     * errorClickListener; in subscription mode it replaces the activation buttons with messageView
     * and a reactivate button labelled register when SUBSCRIPTION_ENDED, otherwise retry.
     */
    private void showMessage(String message) {
        if (!AppUtils.isSubscriptionMode(getContext())) {
            viewController.showError2(message);
        } else {
            viewController.hide();
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            qrCodeButton.setVisibility(View.GONE);
            domainButton.setVisibility(View.GONE);
            microsoftButton.setVisibility(View.GONE);
            welcomeContainer.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            reactivateButton.setVisibility(View.VISIBLE);
            reactivateText.setText((getActivationState() == SetUiEvent.SUBSCRIPTION_ENDED) ? getString(R.string.register) : getString(R.string.retry));
            reactivateButton.setBackgroundColor(getResources().getColor(R.color.login_button_color));
            activationLinkMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Dims and disables the four action buttons without changing their visibility;
     * showActionContainer undoes exactly this.
     */
    private void hideActionContainer() {
        ViewAnimations.dimAndDisable(qrCodeButton);
        ViewAnimations.dimAndDisable(microsoftButton);
        ViewAnimations.dimAndDisable(domainButton);
        ViewAnimations.dimAndDisable(helpButton);
    }

    private void showActionContainer() {
        ViewAnimations.restoreEnabled(qrCodeButton);
        ViewAnimations.restoreEnabled(microsoftButton);
        ViewAnimations.restoreEnabled(domainButton);
        ViewAnimations.restoreEnabled(helpButton);
    }

    /**
     * Reads the last sticky SetUiEvent without removing it; when none was posted it answers
     * ACTIVATION, so none of the subscription branches match.
     */
    private SetUiEvent getActivationState() {
        SetUiEvent uiEvent = (SetUiEvent) BusHelper.getSticky(SetUiEvent.class);

        return (uiEvent != null) ? uiEvent : SetUiEvent.ACTIVATION;
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space, so the QR button faded in afterwards
     * stays in its usual place.
     */
    private void hideButtonsKeepSpace() {
        qrCodeButton.setVisibility(View.INVISIBLE);
        microsoftButton.setVisibility(View.INVISIBLE);
        domainButton.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The spinner stays up only when an enterprise login is started; in every other outcome,
     * including an exception, it is hidden and the buttons re-enabled.
     */
    private void requestEnterpriseProfile() {
        showLoading();
        ZDetectionInternal.requestZiapProfile(new ZiapProfileRequestIF() {
            @Override
            public void onResult(ZiapProfile ziapProfile) {
                boolean enterpriseLogin = false;
                if (ziapProfile.getActivatePersonal()) {
                    ZDetectionInternal.setAppContext(ZipsApp.getInstance().getApplicationContext());
                    // A non-empty activation token is used directly, with the mdm id or, when that
                    // is empty, the device id.
                    if (ziapProfile.getActivationToken().length() > 0) {
                        String mdmId;
                        if (!TextUtils.isEmpty(ziapProfile.getMdmId())) {
                            mdmId = ziapProfile.getMdmId();
                        } else {
                            mdmId = ziapProfile.getDeviceId();
                        }
                        PreferenceStore.putStringPref("activation_method", "ACTIVATION_ENTERPRISE_SHARED");
                        ZDetectionInternal.loginWithLicenseJWT(getContext(), ziapProfile.getActivationToken(), mdmId);
                        enterpriseLogin = true;
                    } else if ((ziapProfile.getMdmId().length() > 0 || ziapProfile.getDeviceId().length() > 0)
                            && ziapProfile.getTenantId().length() > 0) {
                        ZDetectionInternal.setAcceptor(ziapProfile.getAcceptor());
                        ZDetectionInternal.setDeviceId(ziapProfile.getDeviceId());
                        ZDetectionInternal.setMdmId(ziapProfile.getMdmId());
                        ZDetectionInternal.setTenantId(ziapProfile.getTenantId());
                        PreferenceStore.putStringPref("activation_method", "ACTIVATION_ENTERPRISE_SHARED");
                        ZDetectionInternal.queueAutoLoginPath(getContext());
                        enterpriseLogin = true;
                    }
                }
                if (!enterpriseLogin) {
                    viewController.hide();
                    showActionContainer();
                }
            }

            @Override
            public void onException(Exception e) {
                logDebug("\tException: " + e);
                viewController.hide();
                showActionContainer();
            }
        });
    }

    private void onAuthenticating() {
        viewController.showSpinner();
        hideActionContainer();
    }

    /**
     * Reached when detection reports LOGGED_OUT. With a pending link, user data and identifiers
     * are cleared and the license key set first to empty bytes, then to the link's token.
     */
    private void handleLoggedOut() {
        try {
            if (pendingLicense != null) {
                //so check if acceptor changed
                Zcloud.clearUserData();
                ZDetectionInternal.setMdmId("");
                ZDetectionInternal.setDeviceId("");
                ZDetection.setLicenseKey(getContext(), "".getBytes());
                ZDetection.setLicenseKey(getContext(), pendingLicense.getToken().getBytes());
                // Compared after the new key is stored; when the acceptor differs, stored threats,
                // the acceptor statistic and the last_mal_scan preferences are wiped.
                if (!TextUtils.equals(oldAcceptor, ConfigController.getAcceptor())) {
                    ThreatUtil.deleteAllThreats(getContext());
                    ZipsStatistics.setStat("STAT_CURRENT_ACCEPTOR", "");
                    if (ZDetectionInternal.getAppContext() != null) {
                        ZDetectionInternal.getAppContext().getSharedPreferences("last_mal_scan", Context.MODE_PRIVATE)
                                .edit().clear().apply();
                    }
                }
            }
        } catch (Exception e) {
            // Continue with the login below even if clearing the old data failed
        }

        // Runs even when the clearing above threw. The field is nulled after starting login so a
        // repeated LOGGED_OUT report falls through to resolveLoginState instead of logging in
        // again.
        if (pendingLicense != null) {
            showLoading();
            PreferenceStore.putStringPref("activation_method", "ACTIVATION_JWT");
            ZDetectionInternal.loginWithLicenseJWT(getContext(), pendingLicense.getToken(), pendingLicense.getMdmId());
            pendingLicense = null;
        } else {
            resolveLoginState();
        }
    }

    /**
     * Hides all buttons while keeping their space, then brings back only the QR button.
     */
    private void showMdmError() {
        hideButtonsKeepSpace();
        ViewAnimations.fadeIn(qrCodeButton);
        ViewAnimations.restoreEnabled(qrCodeButton);
        // Show the MDM error only once
        DetectionState detectionState = ZipsApp.getInstance().getDetectionState();
        // The message needs both a first call and LOGIN_CANCELLED; later calls only show the QR
        // button.
        if (!mdmErrorShown && detectionState.errorState == ZErrorState.LOGIN_CANCELLED) {
            mdmErrorShown = true;
            showMessage(getString(R.string.activationMdmFailed, getString(R.string.app_name)));
        }
    }

    /**
     * Without a license the sources are tried in order: scanned QR code, sticky activation link,
     * enterprise profile (work profile configured and running in the personal profile), MDM error,
     * and otherwise the plain buttons.
     */
    private void resolveLoginState() {
        if (!ConfigController.hasLicense()) {
            if (qrCodeResult != null) {
                showLoading();
                // The task reports through this fragment's TokenCallback methods; qrCodeResult is
                // cleared right away so a later refresh does not run the task again.
                QrCodeTask qrCodeTask = new QrCodeTask(qrCodeResult.rawValue, this);
                qrCodeTask.execute();
                qrCodeResult = null;
            } else {
                // The sticky link is used only when there is no scanned QR code
                ZipsLinkParser sticky = (ZipsLinkParser) BusHelper.getSticky(ZipsLinkParser.class);

                if (sticky != null && sticky.isActivationUri()) {
                    // Remove the sticky so it is processed only once
                    BusHelper.removeSticky(sticky);
                    showLoading();
                    PreferenceStore.putStringPref("activation_method", "ACTIVATION_JWT");
                    ZDetectionInternal.loginWithLicenseJWT(getContext(), sticky.getToken(), sticky.getMdmId());
                } else {
                    if (ZDetectionInternal.isWorkProfileConfigured() && ZDetectionInternal.isPersonalProfile()) {
                        requestEnterpriseProfile();
                    } else if (ZDetectionInternal.getShowMdmError()) {
                        showMdmError();
                    } else {
                        showActionContainer();
                    }
                }
            }
        } else {
            // With a license stored, only a sticky activation link leads to a new login; without
            // one the buttons are restored and the spinner hidden.
            ZipsLinkParser parser = (ZipsLinkParser) BusHelper.getSticky(ZipsLinkParser.class);
            if (parser == null || !parser.isActivationUri()) {
                showActionContainer();
                viewController.hide();
                return;
            }

            BusHelper.removeSticky(parser);

            // E.g. a link whose token equals the stored JWT is consumed and ignored, leaving the
            // screen as it is.
            if (TextUtils.equals(parser.getToken(), ConfigController.getLicenseJWT())) {
                // Prevent duplicates
                return;
            }
            showLoading();
            PreferenceStore.putStringPref("activation_method", "ACTIVATION_JWT");
            ZDetectionInternal.loginWithLicenseJWT(getContext(), parser.getToken(), parser.getMdmId());
        }
    }

    /**
     * Called while the cloud is RUNNING; a pending link counts when its token or mdm id differs
     * from the current one, e.g. same token but another mdm id still shows the warning.
     */
    private void updateActivationWarning() {
        // Warn when a pending activation link differs from the current license
        ZipsLinkParser pendingLicense = (ZipsLinkParser) BusHelper.getSticky(ZipsLinkParser.class);

        boolean isPendingActivation = false;
        if (pendingLicense != null && pendingLicense.isActivationUri()) {
            isPendingActivation =
                    !TextUtils.equals(ConfigController.getLicenseJWT(), pendingLicense.getToken())
                            || !TextUtils.equals(ZDetectionInternal.getMdmId(getContext()), pendingLicense.getMdmId());
        }

        if (isPendingActivation) {
            viewController.hide();
            messageView.setText(R.string.activation_warning);
            messageView.setVisibility(View.VISIBLE);
            reactivateButton.setVisibility(View.VISIBLE);
            qrCodeButton.setVisibility(View.GONE);
            domainButton.setVisibility(View.GONE);
            microsoftButton.setVisibility(View.GONE);
            welcomeContainer.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);
            activationLinkMessage.setVisibility(View.INVISIBLE);
            // With camera declared, QR clicks are rerouted to reactivateClickListener, which logs
            // out and activates with the pending link.
            if (cameraPermitted) {
                qrCodeButton.setOnClickListener(reactivateClickListener);
            }
            domainButton.setVisibility(View.GONE);
        } else {
            // No differing link means activation is complete, so the message is cleared and
            // DASHBOARD posted to leave this screen.
            messageView.setText("");
            messageView.setVisibility(View.INVISIBLE);
            showLoading();
            BusHelper.post(SetUiEvent.DASHBOARD);
        }
    }

    /**
     * Central dispatcher called on resume and by the event handlers. A null state goes straight to
     * resolveLoginState; cloud states other than RUNNING, AUTHENTICATING and NOT_RUNNING change
     * nothing.
     */
    private void refreshState() {
        DetectionState detectionState = ZipsApp.getInstance().getDetectionState();

        if (detectionState != null) {
            ZCloudState cloudState = detectionState.cloudState;
            if (cloudState == ZCloudState.RUNNING) {
                updateActivationWarning();
            } else if (cloudState == ZCloudState.AUTHENTICATING) {
                onAuthenticating();
            } else if (cloudState == ZCloudState.NOT_RUNNING) {
                SetUiEvent activationState = getActivationState();
                String message = null;
                if (activationState == SetUiEvent.SUBSCRIPTION_ERROR) {
                    message = getString(R.string.activationFailed);
                    showMessage(message);
                } else if (activationState == SetUiEvent.DISCONNECT_WIFI) {
                    // With no network left, the subscription is reset and refreshed behind a
                    // spinner; while still connected the user is asked to disconnect from the
                    // current SSID, and ConnectivityEvent triggers this check again.
                    if (!NetworkUtil.isNetworkConnected(getContext())) {
                        ZipsApp.getInstance().getSubscriptionManager().reset();
                        ZipsApp.getInstance().getSubscriptionManager().refresh();
                        showLoading();
                        ZipsApp.getInstance().scheduleStateUpdate();
                    } else {
                        message = getString(R.string.disconnect_from_S_wifi, WifiHelper.getCurrentSSID(getContext()));
                        showMessage(message);
                    }
                } else if (activationState == SetUiEvent.SUBSCRIPTION_ENDED) {
                    message = getString(R.string.activationExpired);
                    showMessage(message);
                } else if (ZipsApp.getInstance().getInTuneManager().getState() == IntuneStateEvent.IntuneState.ERROR) {
                    message = ZipsApp.getInstance().getInTuneManager().getErrorMessage();
                    showMessage(message);
                } else {
                    // NO_ERROR and LOGIN_CANCELLED both go to resolveLoginState, which chooses the
                    // next activation step; other errors go to handleError.
                    if (detectionState.errorState == ZErrorState.LOGGED_OUT) {
                        handleLoggedOut();
                    } else if (detectionState.errorState == ZErrorState.NO_ERROR
                            || detectionState.errorState == ZErrorState.LOGIN_CANCELLED) {
                        resolveLoginState();
                    } else {
                        handleError(detectionState);
                    }
                }
            }
        } else {
            resolveLoginState();
        }
    }

    private void showLoading() {
        hideActionContainer();
        viewController.showSpinner();
    }

    // TokenCallback
    @Override
    public void onTokenException(Exception exception) {
        // The screen is updated only while resumed, but the license key is cleared in every case;
        // an IOException maps to the connection message, any other exception to the
        // invalid-license message.
        if (isResumed()) {
            ViewAnimations.restoreEnabled(activateButtons);
            showMessage(exception instanceof IOException ?
                    ZipsApp.getInstance().getString(R.string.activationConnectedError) :
                    ZipsApp.getInstance().getString(R.string.activationInvalid));
        }
        ConfigController.clearLicenseKey(ZipsApp.getInstance().getApplicationContext());
    }

    @Override
    public void onTokenSuccess(String token) {
        // A token that is not an activation URI is handled as a failure, which also clears the
        // license key; a valid one starts login only while resumed, and nothing happens otherwise.
        ZipsLinkParser parser = new ZipsLinkParser(token);
        if (parser.isActivationUri()) {
            if (isResumed()) {
                viewController.showSpinner();
                PreferenceStore.putStringPref("activation_method", "ACTIVATION_JWT");
                ZDetectionInternal.loginWithLicenseJWT(ZipsApp.getInstance().getApplicationContext(), parser.getToken(), parser.getMdmId());
            }
        } else {
            onTokenException(new Exception(getString(R.string.activationInvalid)));
        }
    }

    // EventBus
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onEvent(BillingState state) {
        // The reactivate button stays disabled while a purchase or cancellation runs; any other
        // billing state hides the spinner and enables it again.
        if (state == BillingState.CANCELLING || state == BillingState.PURCHASING) {
            viewController.showSpinner();
            reactivateButton.setEnabled(false);
        } else {
            viewController.hide();
            reactivateButton.setEnabled(true);
        }
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onEvent(final ZipsLinkParser state) {
        // Refresh UI after Activation Uri is detected
        if (state.isActivationUri()) {
            refreshState();
        }
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onEvent(final DetectionStateChangedEvent event) {
        refreshState();
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectivityEvent event) {
        // Connectivity changes matter only on the disconnect-wifi screen, where refreshState
        // rechecks the network.
        if (getActivationState() == SetUiEvent.DISCONNECT_WIFI) {
            refreshState();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden)
            refreshState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; events posted while paused are not delivered
        // here, and the refreshState in onResume catches up.
        BusHelper.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created anew on each resume, with its retry listener set, before registering on the bus
        // and refreshing, since the handlers and refreshState use it.
        viewController = new LocatorLoadingView(getActivity(), (ViewGroup) getView());
        viewController.setRetryListener(errorClickListener);
        BusHelper.register(this);

        refreshState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers a stop without a prior resume, when viewController was never
        // created.
        if (viewController != null) {
            viewController.hide();
        }
    }
}
