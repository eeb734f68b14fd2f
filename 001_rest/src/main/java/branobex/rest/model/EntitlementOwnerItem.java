/*
 * Package-private pair of an identity's display name and name inside an owner list.
 */
package branobex.rest.model;

class EntitlementOwnerItem {
    public String identityDisplayName;
    public String identityName;
}
