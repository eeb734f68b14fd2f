/*
 * One validation message with its type and an isWarning flag separating warnings from errors.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ValidationError")
public class ValidationError {
    public String type;
    public String message;
    public boolean isWarning;
}
