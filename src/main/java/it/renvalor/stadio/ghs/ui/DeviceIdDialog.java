/*
 * Shows a dialog that can't be cancelled for editing the device id, filled in with the current
 * value, and passes the edited text to the listener when the user confirms. A restore button puts
 * the passed-in id back. While the dialog is shown, each edit re-validates the text and enables or
 * disables the confirm button to match.
 */
package it.renvalor.stadio.ghs.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.renvalor.stadio.ghs.R;

public class DeviceIdDialog {
    public static void show(final Context context, final String deviceId, OnDeviceIdConfirmedListener listener) {
        final View v = LayoutInflater.from(context).inflate(R.layout.dialog_edit_deviceid, null,  false);
        final TextView textDeviceId = v.findViewById(R.id.text_device_id);
        textDeviceId.setText(deviceId);
        v.findViewById(R.id.button_restore).setOnClickListener(v1 -> textDeviceId.setText(deviceId));
        final AlertDialog dialog =  new AlertDialog.Builder(context)
                .setTitle(R.string.pref_device_id_title)
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, (dialog1, which) -> listener.onDeviceIdConfirmed(textDeviceId.getText().toString()))
                .create();
        // The validator is attached in the show listener because getButton returns the positive
        // button only once the dialog is shown; until the first edit, the button keeps its default
        // enabled state.
        dialog.setOnShowListener(dialog1 -> {
            final DeviceIdPreferenceValidator validator = new DeviceIdPreferenceValidator(context, null);
            final Button button = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
            textDeviceId.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Validation uses DeviceIdPreferenceValidator with no dependent keys, given
                    // the raw CharSequence.
                    button.setEnabled(validator.validate(charSequence));
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        });
        dialog.show();
    }

    public interface OnDeviceIdConfirmedListener {
        void onDeviceIdConfirmed(String deviceId);
    }
}
