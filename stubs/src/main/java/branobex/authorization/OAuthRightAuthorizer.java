// Stand-in for the host application's right-based REST authorizer; not the real host.
package branobex.authorization;

import java.util.Arrays;
import java.util.List;

import branobex.api.BranoBexContext;
import branobex.object.Identity;
import branobex.tools.GeneralException;

public class OAuthRightAuthorizer implements Authorizer {
    private final List<String> rights;

    public OAuthRightAuthorizer(String... rights) {
        this.rights = Arrays.asList(rights);
    }

    @Override
    public void authorize(BranoBexContext context, String identityName) throws GeneralException {
        Identity identity = identityName == null ? null : context.getObjectByName(Identity.class, identityName);
        List<String> held = identity == null ? null : identity.getRights();
        if (held != null && held.stream().anyMatch(rights::contains)) {
            return;
        }
        throw new UnauthorizedAccessException("Identity " + identityName + " holds none of the rights " + rights);
    }
}
