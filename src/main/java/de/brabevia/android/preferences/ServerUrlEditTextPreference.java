/*
 * An EditTextPreference whose dialog OK button checks the typed server URL before accepting it.
 * After the base class shows the dialog, the positive button's handler is replaced. Empty input,
 * or input that normalizeServerUrl accepts, is passed on as a positive click and closes the
 * dialog. Other input shows an error on the field and keeps the dialog open. The value then still
 * goes through PreferenceFragment's change listener.
 */
package de.brabevia.android.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import de.brabevia.android.R;
import de.brabevia.android.downloader.request.IHttpRequest;

public class ServerUrlEditTextPreference extends EditTextPreference {

    /**
     * The two-argument constructor is the one used when the preference is inflated from XML.
     */
    public ServerUrlEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        final Dialog dialog = getDialog();

        if (!(dialog instanceof AlertDialog)) {
            // Only an AlertDialog exposes the positive button
            return;
        }

        // The button exists only once the dialog is shown, so it is looked up after
        // super.showDialog.
        final Button button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);

        if (button == null) {
            return;
        }

        // Replacing the listener keeps the dialog from closing by itself when OK is pressed.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = getEditText().getText().toString().trim();

                if (!text.isEmpty() && IHttpRequest.normalizeServerUrl(text) == null) {
                    getEditText().setError(getContext().getString(R.string.prefs_activation_server_invalid));
                } else {
                    // Passing BUTTON_POSITIVE records a positive result, so the base class saves
                    // the text when the dialog closes.
                    ServerUrlEditTextPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            }
        });
    }

}
