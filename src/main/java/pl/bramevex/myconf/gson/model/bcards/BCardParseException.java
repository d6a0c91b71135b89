package pl.bramevex.myconf.gson.model.bcards;

/**
 * Thrown when a scanned text is not a vCard a business card can be read from.
 */
public class BCardParseException extends Exception {

    public BCardParseException(String message) {
        super(message);
    }
}
