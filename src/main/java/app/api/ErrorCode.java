package app.api;

/**
 * The codes of error replies that the app treats in a way of its own; any other code only shows
 * the server's message.
 */
public enum ErrorCode {
    NO_SESSION(1),
    UNDER_MAINTENANCE(2),
    WRONG_FB_DATA(3),
    REG_NO_GENDER(4),
    REG_NO_BIRTHDAY(5),
    SERVICE_NOT_PAID(6),
    CAPTCHA_NEED(7);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant of that code, or null for a code the app has no constant for.
     */
    public static ErrorCode fromCode(int code) {
        // A code not listed gives null, which must be checked before a switch, since switching on
        // a null enum throws NullPointerException.
        for (ErrorCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
