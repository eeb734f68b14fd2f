/*
 * Search results as a list of strings plus a separately stored resultsCount.
 */
package branobex.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SearchResponse")
public class SearchResponse {
    public int resultsCount;
    public List<String> results;
}
