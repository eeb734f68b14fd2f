// Stand-in for the host application's identity service; not the real host.
package branobex.api;

import java.util.ArrayList;
import java.util.List;

import branobex.object.Application;
import branobex.object.Identity;
import branobex.object.Link;
import branobex.tools.GeneralException;

public class IdentityService {
    private final BranoBexContext context;

    public IdentityService(BranoBexContext context) {
        this.context = context;
    }

    public List<Link> getLinks(Identity identity, Application application) throws GeneralException {
        List<Link> links = new ArrayList<>();
        if (identity == null || application == null) {
            return links;
        }
        for (Link link : context.getObjects(Link.class, null)) {
            if (sameId(link.getIdentity(), identity.getId()) && link.getApplication() != null
                    && application.getId().equals(link.getApplication().getId())) {
                links.add(link);
            }
        }
        return links;
    }

    private static boolean sameId(Identity identity, String id) {
        return identity != null && id.equals(identity.getId());
    }
}
