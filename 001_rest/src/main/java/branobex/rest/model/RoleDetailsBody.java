/*
 * Request body naming a single role, bound as JAXB root element RoleDetailsBody.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RoleDetailsBody")
public class RoleDetailsBody {
    public String roleName;
}
