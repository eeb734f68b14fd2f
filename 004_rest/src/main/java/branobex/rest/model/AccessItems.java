package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An item entries
 */
@XmlRootElement(name = "AccessItems")
public class AccessItems {

}
