/*
 * Carries the request body for adding or removing an identity's access, bound by JAXB as root
 * element AccessItemsBody, with every field a public string.
 */
package branobex.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Add or Remove Access Body.
 */
@XmlRootElement(name = "AccessItemsBody")
public class AccessItemsBody {

  public String identityName;
  public String identityAttributeName;
  public String basicFilter;
  /**
   * The size is held as text, so no number format or range is checked here.
   */
  public String identitySize;
  public String removeFilter;
  public String calledFrom;
  public String roleTypes;
  public String filterAddAccessApplication;
  public String filterAddAccessDescription;
  public String filterRemoveAccessApplication;
  public String filterAddAccessOwner;
  public String accessType;

}
