/*
 * Uploads one file, read from a content URI, as a multipart form. upload stores where the file
 * comes from and what it is, then sends the request. createBody puts every request parameter in
 * the form, then adds one file part whose body streams the file and reports progress as it writes.
 */
package app.api;

import android.content.ContentResolver;
import android.net.Uri;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;

/**
 * Sends a file from a content URI as a multipart form beside the parameters, reporting the bytes
 * sent as progress.
 */
public class UploadRequest extends ApiRequest {

    private String mediaType = "photo";
    private ContentResolver resolver;
    private Uri uri;
    private String filename;
    private int size;
    private String mimeType;

    public UploadRequest(ApiClient api, RequestListener listener, Response response) {
        super(api, listener, response);
    }

    /**
     * The form field that carries the file: "photo" unless set.
     */
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void upload(ContentResolver resolver, Uri uri, String filename, int size,
                       String mimeType, String url, String accept) {
        this.resolver = resolver;
        this.uri = uri;
        this.filename = filename;
        this.size = size;
        this.mimeType = mimeType;
        // The fields are set first because the file part reads them when its body is written.
        sendWithContentType(url, accept);
    }

    @Override
    protected RequestBody createBody() {
        final MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (String[] param : params) {
            form.addFormDataPart(param[0], param[1]);
        }
        // The file goes after all parameter fields, under the field name mediaType (by default
        // "photo") and with the given filename.
        form.addFormDataPart(mediaType, filename, new FileBody());
        return form.build();
    }

    private class FileBody extends RequestBody {

        @Override
        public MediaType contentType() {
            return MediaType.parse(mimeType);
        }

        @Override
        public long contentLength() {
            // A size of 0 or less means the length is unknown, so OkHttp gets -1.
            return size > 0 ? size : -1;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The stream is opened each time the body is written, and the finally block closes it
            // even when a write fails.
            final InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            try {
                final byte[] buffer = new byte[8192];
                int sent = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                    sent += read;
                    // The total is never less than the bytes sent, so progress stays within range
                    // when size is 0 or too small. For example, with size 0, after 8192 bytes it
                    // reports 8192 of 8192.
                    progress(sent, Math.max(size, sent));
                }
            } finally {
                in.close();
            }
        }
    }
}
