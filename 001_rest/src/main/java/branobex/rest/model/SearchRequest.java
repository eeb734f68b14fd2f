/*
 * Search query with identity type, a filter list, an includes list, and int limit and offset that
 * default to zero.
 */
package branobex.rest.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SearchRequest {
    public String identityType;
    public ArrayList<SearchFilter> query;
    public ArrayList<String> includes;
    public int limit;
    public int offset;
}
