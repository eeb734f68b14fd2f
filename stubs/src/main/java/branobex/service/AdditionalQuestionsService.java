// Stand-in for the host application's service that asks which account a requested access goes to; not the real host.
package branobex.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.api.BranoBexContext;
import branobex.api.IdentityService;
import branobex.object.Application;
import branobex.object.BranoBexObject;
import branobex.object.Bundle;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IdentityEntitlement;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.object.QueryOptions;
import branobex.rest.ui.requestaccess.AccessItemResource;
import branobex.tools.GeneralException;
import branobex.web.lcm.IdentityAccountSelection;

public class AdditionalQuestionsService {
    private final AccessItemResource resource;

    public AdditionalQuestionsService(AccessItemResource resource) {
        this.resource = resource;
    }

    public AdditionalQuestions getAdditionalQuestions(BranoBexObject accessItem,
            AccessItemResource.AdditionalQuestionsRequest request) throws GeneralException {
        BranoBexContext context = resource.getContext();
        Map<String, List<ManagedAttribute>> byApplication = entitlementsByApplication(accessItem);
        List<IdentityAccountSelection> selections = new ArrayList<>();
        Object identityIds = request.getInputs() == null ? null : request.getInputs().get("identityIds");
        if (identityIds instanceof List) {
            for (Object identityId : (List<?>) identityIds) {
                Identity identity = identityId == null ? null
                        : context.getObjectById(Identity.class, identityId.toString());
                if (identity != null) {
                    IdentityAccountSelection selection = selectionFor(context, identity, accessItem, byApplication);
                    if (!selection.getProvisioningTargets().isEmpty()) {
                        selections.add(selection);
                    }
                }
            }
        }
        return new AdditionalQuestions(selections.isEmpty() ? null : selections);
    }

    private static Map<String, List<ManagedAttribute>> entitlementsByApplication(BranoBexObject accessItem) {
        List<ManagedAttribute> entitlements = new ArrayList<>();
        if (accessItem instanceof ManagedAttribute) {
            entitlements.add((ManagedAttribute) accessItem);
        } else if (accessItem instanceof Bundle && ((Bundle) accessItem).getEntitlements() != null) {
            entitlements.addAll(((Bundle) accessItem).getEntitlements());
        }
        Map<String, List<ManagedAttribute>> byApplication = new LinkedHashMap<>();
        for (ManagedAttribute entitlement : entitlements) {
            if (entitlement.getApplication() != null) {
                byApplication.computeIfAbsent(entitlement.getApplication().getName(), k -> new ArrayList<>())
                        .add(entitlement);
            }
        }
        return byApplication;
    }

    private static IdentityAccountSelection selectionFor(BranoBexContext context, Identity identity,
            BranoBexObject accessItem, Map<String, List<ManagedAttribute>> byApplication) throws GeneralException {
        IdentityAccountSelection selection = new IdentityAccountSelection(identity.getId());
        IdentityService identityService = new IdentityService(context);
        for (List<ManagedAttribute> entitlements : byApplication.values()) {
            Application application = entitlements.get(0).getApplication();
            List<Link> links = identityService.getLinks(identity, application);
            if (links.size() < 2) {
                continue;
            }
            IdentityAccountSelection.ProvisioningTarget target =
                    new IdentityAccountSelection.ProvisioningTarget(application.getId(), application.getName());
            for (Link link : links) {
                boolean holdsAll = true;
                for (ManagedAttribute entitlement : entitlements) {
                    holdsAll &= holds(context, identity, application, link.getNativeIdentity(), entitlement);
                }
                String existing = holdsAll ? accessItem.getName() : "";
                target.getAccountInfos().add(new IdentityAccountSelection.ProvisioningTarget.AccountInfo(
                        link.getDisplayName(), link.getNativeIdentity(), existing));
            }
            selection.getProvisioningTargets().add(target);
        }
        return selection;
    }

    private static boolean holds(BranoBexContext context, Identity identity, Application application,
            String nativeIdentity, ManagedAttribute entitlement) throws GeneralException {
        QueryOptions qo = new QueryOptions();
        qo.addFilter(Filter.eq("identity.id", identity.getId()));
        qo.addFilter(Filter.eq("application.name", application.getName()));
        qo.addFilter(Filter.eq("value", entitlement.getValue()));
        for (IdentityEntitlement held : context.getObjects(IdentityEntitlement.class, qo)) {
            if (nativeIdentity != null && nativeIdentity.equals(held.getNativeIdentity())) {
                return true;
            }
        }
        return false;
    }

    public static class AdditionalQuestions {
        private final List<IdentityAccountSelection> accountSelections;

        public AdditionalQuestions(List<IdentityAccountSelection> accountSelections) {
            this.accountSelections = accountSelections;
        }

        public List<IdentityAccountSelection> getAccountSelections() {
            return accountSelections;
        }
    }
}
