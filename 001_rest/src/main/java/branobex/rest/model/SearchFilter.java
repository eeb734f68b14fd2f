/*
 * One search condition made of a field, a value, an operator and a match mode, all strings.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SearchFilter {
    public String field;
    public String value;
    public String operator;
    public String matchMode;
}
