/*
 * Unchecked exception that only passes its message string up to RuntimeException.
 */
package pl.bramevex.myconf.common.http;

public class AuthenticationException extends RuntimeException {

    public AuthenticationException(String msg) {
        super(msg);
    }
}
