/*
 * Holds a string array, applicationList, bound as the JAXB root element ApplicationNameList.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ApplicationNameList")
public class ApplicationNameList {
    public String[] applicationList;
}
