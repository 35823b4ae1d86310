package app.api;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

/**
 * An ordinary call: the parameters as a form, or a JSON body given to post. With neither it is a
 * GET.
 */
public class ApiCall extends ApiRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public ApiCall(ApiClient api, RequestListener listener, Response response) {
        super(api, listener, response);
    }

    @Override
    protected RequestBody createBody() {
        // A JSON body given to post wins: the parameters are then not sent at all.
        if (body != null) {
            return RequestBody.create(JSON, body);
        }
        // Returning null makes the request go out as a GET.
        if (params.isEmpty()) {
            return null;
        }
        final FormEncodingBuilder form = new FormEncodingBuilder();
        for (String[] param : params) {
            form.add(param[0], param[1]);
        }
        return form.build();
    }
}
