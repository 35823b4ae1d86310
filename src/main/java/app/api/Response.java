package app.api;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import app.xml.XmlUtils;

/**
 * A reply of the server. An error reply carries an "error" child with a code, a message and
 * optional data: {@code {"error": {"@code": 2, "@message": "...", "data": {...}}}} in JSON,
 * {@code <response><error code="2" message="..."/></response>} in XML. Any other reply is given
 * to {@link #parse(JSONObject)} or {@link #parse(Element)}.
 */
public abstract class Response {

    private boolean error;
    private int code;
    private String message;
    private JSONObject data;

    /**
     * Package-private: only Request calls it, from an OkHttp thread or the sending thread.
     */
    void read(String text, String contentType) throws Exception {
        // Any type containing "xml", such as "application/xml" or "text/xml", is parsed as XML.
        // Everything else, including a missing type, is parsed as JSON.
        if (contentType != null && contentType.contains("xml")) {
            final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            // The error child is checked first, so parse never sees an error reply.
            final Element failure = XmlUtils.getChild(root, "error");
            if (failure != null) {
                // XML errors carry no data, so getData is null for them.
                setError(XmlUtils.getIntAttribute(failure, "code"),
                        failure.getAttribute("message"), null);
            } else {
                parse(root);
            }
        } else {
            // Text that is not a JSON object throws JSONException, which readReply reports with
            // code 0.
            final JSONObject root = new JSONObject(text);
            final JSONObject failure = root.optJSONObject("error");
            if (failure != null) {
                // A missing code reads as 0 and a missing message as an empty text.
                setError(failure.optInt("@code"), failure.optString("@message"),
                        failure.optJSONObject("data"));
            } else {
                parse(root);
            }
        }
    }

    private void setError(int code, String message, JSONObject data) {
        this.error = true;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Reads a JSON reply; nothing by default.
     */
    public void parse(JSONObject root) throws JSONException {
    }

    /**
     * Reads an XML reply; nothing by default.
     */
    public void parse(Element root) {
    }

    public boolean isError() {
        return error;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (error ? " error " + code + ": " + message : "");
    }
}
