/*
 * Wraps an error message for a reply, given directly or taken from an exception.
 */
package branobex.rest.model;

public class Error {
    public String message;

    public Error(String message) {
        this.message = message;
    }

    public Error(Exception e) {
        this(e.getMessage());
    }
}
