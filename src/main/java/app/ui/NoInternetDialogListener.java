/*
 * Shows a no-connection alert and acts on its buttons. With the Wi-Fi option the alert asks yes or
 * no: yes opens the system Wi-Fi settings and no goes to LogRegActivity. Without it, a single OK
 * button and no cancel leave OK as the only exit, which also leads to LogRegActivity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.mellenia.dating.BaseActivity;
import com.mellenia.dating.LogRegActivity;
import com.mellenia.dating.R;

public class NoInternetDialogListener implements DialogInterface.OnClickListener {

    private BaseActivity activity;
    private boolean showWifiOption;

    public NoInternetDialogListener(BaseActivity activity, boolean showWifiOption) {
        this.activity = activity;
        this.showWifiOption = showWifiOption;
    }

    public void show() {
        AlertDialog.Builder alert;
        if (showWifiOption) {
            alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.no_internet_title);
            alert.setMessage(R.string.no_internet);
            alert.setPositiveButton(R.string.yes, this);
            alert.setNegativeButton(R.string.no, this);
            alert.show();
        } else {
            alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.no_internet_title);
            alert.setMessage(R.string.no_internet_warn);
            alert.setNeutralButton(android.R.string.ok, this);
            alert.setCancelable(false);
            alert.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            activity.startActivity(intent);
        } else if (!(activity instanceof LogRegActivity)) {
            LogRegActivity.start(activity, false, false);
        }
    }
}
