/*
 * Builds and shows a two-button dialog from an inflated layout. The setters must be called before
 * showLayout or showConfirm, because the values are only read while the dialog is built. Title and
 * body text come from optional string resource ids. A button with no listener just dismisses the
 * dialog. The dialog that was shown is kept so dismiss can close it later.
 */
package com.prinevia.zips.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import gov.nyc.zips.R;

public class ConfirmDialog {
    private AppCompatActivity activity;
    /**
     * -1 means "not set". bindTitle and bindText treat any id that is not positive as absent.
     */
    private int titleResId = -1;
    private int textResId = -1;
    private boolean confirmVisible = true;
    private View.OnClickListener declineListener;
    private View.OnClickListener confirmListener;
    private boolean declineVisible = true;
    private AlertDialog dialog;

    /**
     * This is the default for either button when no listener is given, so tapping that button only
     * closes the dialog.
     */
    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public ConfirmDialog(final AppCompatActivity activity) {
        this.activity = activity;
    }

    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
        // Clearing the field makes a second call, or a call before anything is shown, do nothing.
        dialog = null;
    }

    public void setTextResId(int textResId) {
        this.textResId = textResId;
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setDeclineVisible(boolean declineVisible) {
        this.declineVisible = declineVisible;
    }

    public void showConfirm() {
        showLayout(R.layout.confirm_dialog);
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    /**
     * The layout must contain views with the ids confirm_button, decline_button and dialog_title,
     * plus dialog_text when a text id is set; otherwise the calls on them throw
     * NullPointerException. Each call builds a new dialog and stores it in place of the one held
     * before.
     */
    public void showLayout(int id) {
        View view = activity.getLayoutInflater().inflate(id, null);

        View confirm = view.findViewById(R.id.confirm_button);
        View decline = view.findViewById(R.id.decline_button);

        decline.setOnClickListener(declineListener == null ? dismissListener : declineListener);
        confirm.setOnClickListener(confirmListener == null ? dismissListener : confirmListener);
        confirm.setVisibility(confirmVisible ? View.VISIBLE : View.GONE);
        decline.setVisibility(declineVisible ? View.VISIBLE : View.GONE);

        bindTitle(view);
        bindText(view);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // Back presses and taps outside cannot close the dialog. Only the button listeners or
        // dismiss can.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    private void bindTitle(View dialogView) {
        TextView title = (TextView) dialogView.findViewById(R.id.dialog_title);
        // While titleResId is still -1 the title view is GONE, so the layout collapses around it.
        title.setVisibility(titleResId > 0 ? View.VISIBLE : View.GONE);
        if (titleResId > 0) title.setText(titleResId);
    }

    private void bindText(View dialogView) {
        // If no text id is set, the dialog_text view keeps whatever text the layout gives it.
        if (textResId > 0) {
            TextView text = (TextView) dialogView.findViewById(R.id.dialog_text);
            text.setText(textResId);
        }
    }
}
