/*
 * Plain JAXB root-element holder for an approval's comments and error text, with no logic.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Approve")
public class Approve {
	public String comments;
	public String errors;
}
