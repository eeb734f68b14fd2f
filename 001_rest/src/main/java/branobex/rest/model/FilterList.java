/*
 * Combines an application name list and an entitlement owner list under the FilterList root
 * element.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "FilterList")
public class FilterList {
    public ApplicationNameList joAppList;
    public EntitlementOwnerList joEntOwnerList;
}
