// Stand-in for the host application's unauthorized-access error; not the real host.
package branobex.authorization;

import branobex.tools.GeneralException;

public class UnauthorizedAccessException extends GeneralException {

    public UnauthorizedAccessException(String message) {
        super(message);
    }
}
