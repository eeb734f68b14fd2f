/*
 * Returns the single flag enableRoleSunAssign, held as a string rather than a boolean.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ConfigurationResponse")
public class ConfigurationResponse {
    public String enableRoleSunAssign;
}
