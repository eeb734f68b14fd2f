/*
 * Describes a role by name, application, description, display value, property and value, all as
 * public strings.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RoleDetails")
public class RoleDetails {
    public String applicationName;
    public String description;
    public String displayValue;
    public String property;
    public String roleName;
    public String value;
}
