/*
 * Validation result holding a status, sodPolicyScheme, a hasSodError flag, and the list of
 * ValidationError entries.
 */
package branobex.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ValidationResponse")
public class ValidationResponse {
    public String status;
    public String sodPolicyScheme;
    public boolean hasSodError;
    public List<ValidationError> errors;
}
