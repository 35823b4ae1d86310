package app.requests;

import app.api.Response;

/**
 * A reply that carries nothing but success or an error: {@code {}}.
 */
public class BaseRequest extends Response {
}
