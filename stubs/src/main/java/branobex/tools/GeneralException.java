// Stand-in for the host application's checked exception; not the real host.
package branobex.tools;

public class GeneralException extends Exception {

    public GeneralException(String message) {
        super(message);
    }

    public GeneralException(Throwable cause) {
        super(cause);
    }
}
