/*
 * Flat record of one access search result, with all fields public strings bound under the
 * SearchAccessObject XML root element.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "SearchAccessObject" )
public class SearchAccessObject {
    public String id;
    public String name;
    public String displayName;
    public String description;
    public String type;
    public String Owner;
    public String application;
    public String attribute;
    public String value;
}
