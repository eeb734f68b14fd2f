package branobex.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 *  This model Used to receive the SearchAccess request from ServiceNow.
 */
@XmlRootElement( name = "IdentityAccessSelection" )
public class IdentityAccessSelection {
	/**
	 * accessList holds raw Access entries; each can be wrapped in an AccessBody for further use.
	 */
	public String identityName;
	public List<Access> accessList;
	/**
	 * Count and base index arrive as strings, as in AccountSelection.
	 */
	public String selectedUsersCount;
	public String baseIndex;
	public String name;
	public String sysId;
	public String identityAttributeName;
}
