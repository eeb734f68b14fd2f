/*
 * Identity name and attribute name, a removeMap string and an array of map entries, bound as JAXB
 * root ValidationBody.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ValidationBody")
public class ValidationBody {
    public String identityAttributeName;
    public String identityName;
    public String removeMap;
    public ValidationBodyMap[] map;
}
