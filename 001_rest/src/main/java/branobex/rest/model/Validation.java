/*
 * Returns validation errors as a plain string array under the root element Validation.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Validation")
public class Validation {
    public String[] error;
}
