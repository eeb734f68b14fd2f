package branobex.rest.model;

/**
 * Access item: IIQ entitlement or role model
 */
class AccessItem {
  public String id;
  public String name;
  public String displayName;
  public String type;
  public String value;
  public String description;
  /**
   * Capitalized unlike its sibling fields; renaming it changes the bound property name.
   */
  public String Owner;
  public String application;
  public String attribute;

}
