package app.api;

/**
 * The file to upload cannot be read.
 */
public class FileAccessException extends RequestException {

    public FileAccessException() {
        // A fixed message that does not name the file.
        super("The file cannot be read");
    }
}
