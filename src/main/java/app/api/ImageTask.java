package app.api;

import android.os.AsyncTask;

/**
 * Downloads one image in the background (start it with DimensionUtil.execute(task, new Void[0]))
 * and hands its bytes to onImageReceived on the main thread; null bytes when the download failed.
 */
public abstract class ImageTask extends AsyncTask<Void, Void, byte[]> {

    private final ApiClient client;
    private final ImageTarget imageTarget;
    private final String url;

    protected ImageTask(ApiClient client, ImageTarget imageTarget, String url) {
        this.client = client;
        this.imageTarget = imageTarget;
        this.url = url;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        // Runs on a background thread; fetch blocks on the network.
        return imageTarget.fetch(client, url);
    }

    @Override
    protected void onPostExecute(byte[] bytes) {
        // Runs on the main thread, with null on failure. AsyncTask skips it for a cancelled task.
        onImageReceived(bytes);
    }

    protected abstract void onImageReceived(byte[] bytes);
}
