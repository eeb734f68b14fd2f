/*
 * Wraps an array of owner items under the JAXB root element EntitlementOwnerList.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EntitlementOwnerList")
public class EntitlementOwnerList {
    public EntitlementOwnerItem[] entOwnerList;
}
