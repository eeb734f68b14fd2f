/*
 * Wraps the Add and Remove entry arrays in one object bound as the JAXB root element AccessList.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AccessList")
public class AccessList {
    public AccessListEntries accessList;
}
