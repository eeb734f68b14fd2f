/*
 * Package-private access list entry whose attributes, from Owner to value, are all public String
 * fields.
 */
package branobex.rest.model;

class AccessListItem {
    public String Owner;
    public String description;
    public String application;
    public String attribute;
    public String id;
    public String name;
    public String displayName;
    public String type;
    public String value;
}
