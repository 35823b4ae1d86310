/*
 * Copies an HttpCookie's name, value, domain, path, max age and secure flag into plain
 * serializable fields with from. toHttpCookie rebuilds a new HttpCookie from those fields, so
 * cookies can be saved with the app's state and given back to the client later.
 */
package app.api;

import java.io.Serializable;
import java.net.HttpCookie;

/**
 * A cookie in a form that can be saved with the app's state and given back to the client.
 */
public class SerializableCookie implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private String domain;
    private String path;
    private long maxAge;
    private boolean secure;

    public static SerializableCookie from(HttpCookie cookie) {
        SerializableCookie result = new SerializableCookie();
        result.name = cookie.getName();
        result.value = cookie.getValue();
        result.domain = cookie.getDomain();
        result.path = cookie.getPath();
        result.maxAge = cookie.getMaxAge();
        result.secure = cookie.getSecure();
        return result;
    }

    public HttpCookie toHttpCookie() {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setMaxAge(maxAge);
        cookie.setSecure(secure);
        // The cookie is set to version 0 because the HttpCookie constructor gives version 1 and
        // from does not keep the version.
        cookie.setVersion(0);
        return cookie;
    }

    public String getName() {
        return name;
    }
}
