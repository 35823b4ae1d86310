/*
 * Plays a video attachment by downloading it into the app's files directory and handing the
 * finished file to an external viewer. onResume starts playback once and records that in
 * PLAYED_ARG, while the replay button runs the same startPlayback. startPlayback either plays an
 * existing file or shows the progress text and starts a VideoDownloadTask. That task's progress
 * and completion callbacks update the text, then play the file or show the replay layout.
 * Dismissing the dialog cancels a running download.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.inbox.VideoAttachment;

import com.mellenia.dating.App;
import com.mellenia.dating.MediaUtils;
import com.mellenia.dating.R;

import app.util.DimensionUtil;
import app.view.ViewFinder;

import app.args.BooleanArgument;
import app.args.SerializableArgument;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoPlayerDialog extends BaseDialogFragment {

    private static final String TAG = "VideoPlayerDialog";
    private static final SerializableArgument VIDEO_ARG = new SerializableArgument("video");
    private static final BooleanArgument PLAYED_ARG = new BooleanArgument("played");

    private VideoDownloadTask downloadTask;
    private TextView progressText;
    private View playLayout;
    private ImageButton replayButton;
    private ImageView previewImage;
    /**
     * Read on the download thread as well as on the main thread.
     */
    private volatile String localFileName;
    /**
     * Expected size in bytes from the attachment, used only to show the total in the progress
     * text.
     */
    private int totalSize;
    private int duration;
    private String title;

    private class VideoDownloadTask extends AsyncTask<String, Integer, Void> {

        protected void onDownloadProgress(Integer downloaded) {
            updateProgress(downloaded);
        }

        /**
         * Runs on the main thread after doInBackground. A task cancelled by onDismiss never gets
         * here, because AsyncTask then calls onCancelled instead.
         */
        protected void onDownloadFinished(Void result) {
            // A failed download leaves no file: the replay button then tries again.
            if (App.getInstance().getFileInFilesDir(localFileName).exists()) {
                playFile(localFileName);
            } else {
                showPlayer();
            }
        }

        /**
         * Streams the URL into the files directory and publishes the running byte count after each
         * read of up to 4 KB. Any IOException is only logged and leaves at most a part file
         * behind, which onDownloadFinished treats as a failure.
         */
        @Override protected Void doInBackground(String... params) {
            String url = params[0];
            HttpURLConnection urlConnection = null;
            InputStream instream = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestProperty("User-Agent", App.getUserAgent());
                // Identity encoding keeps the server from compressing the body, so the counted
                // bytes are the file's own bytes.
                urlConnection.setRequestProperty("Accept-Encoding", "identity");

                // All cookies go in one header, as "a=1; b=2".
                String[] cookies = App.getApiClient().getCookieStrings();
                if (cookies.length > 0) {
                    urlConnection.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
                }

                instream = urlConnection.getInputStream();
                bis = new BufferedInputStream(instream, 4096);
                // The bytes go to a part file that takes the name only once they are all there.
                fos = App.getInstance().openFileOutput(localFileName + ".part", Context.MODE_PRIVATE);
                byte[] buffer = new byte[4096];
                int read;
                int downloaded = 0;
                while ((read = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                    downloaded += read;
                    publishProgress(downloaded);
                }
                bis.close();
                // The rename runs only after the read loop ends without an exception.
                App.getInstance().getFileInFilesDir(localFileName + ".part")
                        .renameTo(App.getInstance().getFileInFilesDir(localFileName));
            } catch (IOException e) {
                Log.e(TAG, "", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override protected void onProgressUpdate(Integer... values) {
            int downloaded = values[0];
            onDownloadProgress(downloaded);
        }

        @Override protected void onPostExecute(Void result) {
            onDownloadFinished(result);
        }
    }

    private void showProgress() {
        updateProgress(0);
        progressText.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.GONE);
    }

    private void showPlayer() {
        MediaUtils.loadImageUrl(previewImage, title);
        progressText.setVisibility(View.GONE);
        playLayout.setVisibility(View.VISIBLE);
    }

    private void startPlayback(VideoAttachment video) {
        String url = video.getUrl();
        // A null or empty URL does nothing: no progress text and no download.
        if (url != null && url.length() != 0) {
            totalSize = video.getSize();
            duration = video.getDuration();
            title = video.getTitle();
            localFileName = "videoIn_" + video.getId();
            // If a file with that name already exists, the download is skipped entirely; only a
            // whole download takes that name.
            if (App.getInstance().getFileInFilesDir(localFileName).exists()) {
                playFile(localFileName);
            } else {
                showProgress();
                downloadTask = new VideoDownloadTask();
                DimensionUtil.execute(downloadTask, new String[]{url});
            }
        }
    }

    private void playFile(String fileName) {
        showPlayer();
        File file = App.getInstance().getFileInFilesDir(fileName);
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The read-permission flag lets the viewer app open the private file through the URI from
        // getFileUri. The type is always video/mp4.
        i.setDataAndType(App.getInstance().getFileUri(file), "video/mp4");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(i);
    }

    public static void show(FragmentActivity activity, VideoAttachment video) {
        VideoPlayerDialog dialog = new VideoPlayerDialog();
        Bundle args = new Bundle();
        VIDEO_ARG.put(args, video);
        PLAYED_ARG.put(args, false);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "videoPlayer");
    }

    /**
     * Returns early when the fragment has no context, since progress can arrive after the fragment
     * is detached. Example: 524288 bytes of a 2097152-byte video pass 512 and 2048 to the format
     * string, using whole-KB integer division.
     */
    private void updateProgress(int downloaded) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Resources res = getResources();
        String downloadFrmt = res.getString(R.string.loading_progress, downloaded/1024, totalSize/1024);
        progressText.setText(downloadFrmt);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createStyledDialog(R.layout.video_play_dialog);

        progressText = ViewFinder.find(dialog, R.id.loading_progress);
        playLayout = ViewFinder.find(dialog, R.id.play_layout);
        replayButton = ViewFinder.find(dialog, R.id.replay_btn);
        replayButton.setOnClickListener(new View.OnClickListener() {

            // Reads the video from the arguments again, so replay either plays the finished file
            // or starts the download over.
            @Override public void onClick(View view) {
                VideoAttachment video = (VideoAttachment)VIDEO_ARG.get(getArguments());
                startPlayback(video);
            }
        });
        previewImage = playLayout.findViewById(R.id.preview);
        Button closeButton = dialog.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View view) {
                dismiss();
            }
        });

        return dialog;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        if (downloadTask != null) {
            // cancel(false) does not interrupt the download thread, but it marks the task
            // cancelled. Further progress updates and the completion callback are then not
            // delivered, so no player opens after dismissal.
            downloadTask.cancel(false);
        }
        super.onDismiss(dialog);
    }

    @Override public void onResume() {
        super.onResume();
        // Start playback automatically only the first time the dialog is shown
        if (!PLAYED_ARG.get(getArguments())) {
            startPlayback((VideoAttachment)VIDEO_ARG.get(getArguments()));
            // Keeping the flag in the arguments bundle carries it across recreation, so a later
            // resume does not download or play again.
            PLAYED_ARG.put(getArguments(), true);
        }
    }
}
