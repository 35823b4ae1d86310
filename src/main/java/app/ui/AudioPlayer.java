/*
 * Plays one remote audio clip at a time, keeping the current MediaPlayer and its dialog in two
 * static fields that stop() clears together. play stops any earlier clip and builds request
 * headers with the user agent and session cookies. It then sets the data source, registers
 * listeners, shows the dialog, and only after that starts preparing asynchronously. Each listener
 * acts only while its own player is still the current one, so callbacks from a replaced player do
 * nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.mellenia.dating.App;
import com.mellenia.dating.MediaUtils;
import com.mellenia.dating.R;

import app.inbox.AudioClip;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays a chat audio message from its url, one at a time: starting another stops the one
 * playing. A small dialog stays open while it plays; closing it stops playback.
 */
public class AudioPlayer {

    /**
     * The player and dialog in use now; both are null when nothing plays.
     */
    private static MediaPlayer player;
    private static AlertDialog dialog;

    public static void play(final FragmentActivity activity, final AudioClip audio) {
        stop();
        final String url = audio.getUrl();
        if (url == null || url.length() == 0) return;

        // The server hands the file out only to the logged-in session.
        final Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", App.getUserAgent());
        // Joins every cookie string with "; ", so "a=1" and "b=2" become "a=1; b=2"; with no
        // cookies the Cookie header is left out.
        final StringBuilder cookies = new StringBuilder();
        for (String cookie : App.getApiClient().getCookieStrings()) {
            if (cookies.length() > 0) cookies.append("; ");
            cookies.append(cookie);
        }
        if (cookies.length() > 0) headers.put("Cookie", cookies.toString());

        final MediaPlayer mp = new MediaPlayer();
        // Stored before setDataSource so that stop() on failure releases this very player.
        player = mp;
        try {
            mp.setDataSource(activity, Uri.parse(url), headers);
        } catch (Exception e) {
            Log.e(App.TAG, "Cannot play " + url, e);
            stop();
            MediaUtils.showSnackbar(activity, R.string.audio_play_error);
            return;
        }
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                // A prepare that finishes after another clip was started, or after a stop,
                // produces no sound.
                if (p == player) p.start();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p == player) stop();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                if (p == player) stop();
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.audio_message);
        // Splits the length into minutes and seconds: 125 seconds gives 2 and 5.
        builder.setMessage(activity.getString(R.string.audio_duration_format,
                audio.getDurationSec() / 60, audio.getDurationSec() % 60));
        // The Stop button needs no listener: it closes the dialog, and the dismiss listener then
        // stops playback.
        builder.setNegativeButton(R.string.stop, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // stop() clears both fields before dismissing, so a dismiss caused by stop()
                // itself fails this check and does not stop again.
                if (d == dialog && mp == player) stop();
            }
        });
        dialog = builder.show();
        // Runs after the dialog is shown, so the dialog is already in place when onPrepared starts
        // the sound.
        mp.prepareAsync();
    }

    private static void stop() {
        final MediaPlayer mp = player;
        final AlertDialog d = dialog;
        // Cleared first so that callbacks fired during release or dismiss see themselves as stale.
        player = null;
        dialog = null;
        if (mp != null) {
            try {
                // Calling stop on a player that is still preparing throws IllegalStateException,
                // which is caught below.
                if (mp.isPlaying()) mp.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            mp.release();
        }
        if (d != null && d.isShowing()) d.dismiss();
    }
}
