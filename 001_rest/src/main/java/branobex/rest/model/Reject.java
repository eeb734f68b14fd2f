/*
 * Carries comments and error text for a rejection, bound as JAXB root element Reject.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Reject")
public class Reject {
    public String comments;
    public String errors;
}
