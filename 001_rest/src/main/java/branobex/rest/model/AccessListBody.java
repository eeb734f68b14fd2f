/*
 * Carries identity, filter and caller settings for an access list as public strings, bound as the
 * JAXB root element AccessListBody.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AccessListBody")
public class AccessListBody {
    public String identityName;
    public String identityAttributeName;
    public String basicFilter;
    /**
     * identitySize is held as text rather than a number, so any numeric use needs parsing first.
     */
    public String identitySize;
    public String removeFilter;
    public String calledFrom;
    public String roleTypes;
    public String filterAddAccessApplication;
    public String filterAddAccessDescription;
    public String filterRemoveAccessApplication;
    public String filterAddAccessOwner;
}
