package app.ui;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mellenia.dating.App;
import com.mellenia.dating.ChatFragment;
import com.mellenia.dating.MediaUtils;
import com.mellenia.dating.R;

import app.view.ViewFinder;

import java.io.File;
import java.io.IOException;

/**
 * The chat's audio recorder panel. The record button starts a recording and stops it again; a
 * stopped recording, or one that reaches the maximum length, goes to the chat to be confirmed and
 * sent. Every recording overwrites the same file in the app's files directory.
 */
public class AudioRecorder {

    private static final String FILE_NAME = "audioOut_last.m4a";

    private final ChatFragment owner;
    private final int maxMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private boolean recording;
    private long startedAt;
    private long duration;
    private ImageButton recordButton;
    private TextView timeLabel;

    /**
     * Redraws the elapsed time every half second while recording.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // A tick still queued after recording stopped ends here without reposting.
            if (!recording) return;
            showTime(SystemClock.elapsedRealtime() - startedAt);
            handler.postDelayed(this, 500);
        }
    };

    public AudioRecorder(ChatFragment owner, int maxMillis) {
        this.owner = owner;
        this.maxMillis = maxMillis;
    }

    public void attach(View recorderView) {
        recordButton = ViewFinder.find(recorderView, R.id.record_btn);
        timeLabel = ViewFinder.find(recorderView, R.id.record_time);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recording) finishRecording();
                else start();
            }
        });
        showTime(0);
    }

    /**
     * Sets up a fresh recorder for the next recording (the microphone permission must be
     * granted), so that the record button starts at once.
     */
    public void prepare() {
        // Any earlier recorder is freed first, since each one holds the microphone and the output
        // file.
        release();
        final File file = App.getInstance().getFileInFilesDir(FILE_NAME);
        // Without a file no recorder is kept, and start() then shows the error.
        if (file == null) return;
        final MediaRecorder mr = new MediaRecorder();
        try {
            // MediaRecorder needs source, format, encoder and output file set in this order before
            // prepare.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setOutputFile(file.getAbsolutePath());
            // The recorder stops by itself at the limit; the chat then offers the cut recording
            // with its own message.
            mr.setMaxDuration(maxMillis);
            mr.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder r, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        finishRecording();
                    }
                }
            });
            mr.prepare();
            // Kept only once prepare has succeeded. A failed one is released below and recorder
            // stays null.
            recorder = mr;
        } catch (IOException | RuntimeException e) {
            Log.e(App.TAG, e.getMessage(), e);
            mr.release();
        }
        showTime(0);
    }

    private void start() {
        // A recorder freed by stop() or by a failed start is set up again here.
        if (recorder == null) prepare();
        if (recorder == null) {
            MediaUtils.showSnackbarView(recordButton, R.string.audio_record_error);
            return;
        }
        try {
            recorder.start();
        } catch (RuntimeException e) {
            Log.e(App.TAG, e.getMessage(), e);
            release();
            MediaUtils.showSnackbarView(recordButton, R.string.audio_record_error);
            return;
        }
        recording = true;
        // elapsedRealtime does not jump when the wall clock is changed.
        startedAt = SystemClock.elapsedRealtime();
        duration = 0;
        recordButton.setImageResource(R.drawable.ic_record_stop);
        handler.post(ticker);
    }

    /**
     * Ends the recording and hands it to the chat.
     */
    private void finishRecording() {
        // Both the button and the length limit end up here; only the first of them acts.
        if (!recording) return;
        stopRecorder();
        // The chat takes the recording before prepare() sets the same file up for the next one.
        owner.sendAudioRecording();
        prepare();
    }

    private void stopRecorder() {
        recording = false;
        handler.removeCallbacks(ticker);
        // The length is measured here, not asked from the recorder: started at 10,000 ms and
        // stopped at 14,500 ms gives 4,500.
        duration = SystemClock.elapsedRealtime() - startedAt;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing usable was recorded; a zero length is refused as too short
            duration = 0;
        }
        // A stopped recorder cannot start again without being set up anew, so it is released.
        release();
        recordButton.setImageResource(R.drawable.ic_record);
        showTime(duration);
    }

    /**
     * Stops a recording in progress without sending it, and frees the microphone.
     */
    public void stop() {
        // Unlike finishRecording, nothing goes to the chat.
        if (recording) stopRecorder();
        else release();
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Length of the last recording in milliseconds.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * The last recording's file name inside the app's files directory.
     */
    public String getFileName() {
        return FILE_NAME;
    }

    private void showTime(long millis) {
        if (timeLabel == null) return;
        // Whole seconds, truncated: 75,900 ms with a 120,000 ms limit shows "1:15 / 2:00".
        final int seconds = (int) (millis / 1000);
        final int maxSeconds = maxMillis / 1000;
        timeLabel.setText(String.format("%d:%02d / %d:%02d", seconds / 60, seconds % 60,
                maxSeconds / 60, maxSeconds % 60));
    }
}
