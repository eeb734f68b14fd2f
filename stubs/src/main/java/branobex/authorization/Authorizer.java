// Stand-in for the host application's REST authorizer; not the real host.
package branobex.authorization;

import branobex.api.BranoBexContext;
import branobex.tools.GeneralException;

public interface Authorizer {

    void authorize(BranoBexContext context, String identityName) throws GeneralException;
}
