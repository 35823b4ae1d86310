package app.args;

/**
 * A content or file Uri kept in fragment arguments. A Uri is Parcelable, so it is stored as one;
 * get returns it untyped and callers cast it back to Uri.
 */
public class UriArgument extends ParcelableArg {

    /**
     * Only the key is passed on; put and get come from ParcelableArg.
     */
    public UriArgument(String key) {
        super(key);
    }
}
