// Stand-in for the host application's base class of plug-in REST resources; not the real host.
package branobex.rest;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.authorization.Authorizer;
import branobex.tools.GeneralException;

public class BaseResource {
    public static final String IDENTITY_NAME = "branobex.rest.identityName";

    @Context
    protected HttpServletRequest request;

    public void authorize(Authorizer... authorizers) throws GeneralException {
        Object identityName = request == null ? null : request.getAttribute(IDENTITY_NAME);
        for (Authorizer authorizer : authorizers) {
            authorizer.authorize(getContext(), identityName == null ? null : identityName.toString());
        }
    }

    public BranoBexContext getContext() {
        return BranoBexFactory.getCurrentContext();
    }
}
