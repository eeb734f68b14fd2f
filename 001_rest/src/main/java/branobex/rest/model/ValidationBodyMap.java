/*
 * Package-private map entry with comments, id, name, type, atribute, value and application
 * strings.
 */
package branobex.rest.model;

class ValidationBodyMap {
    public String comments;
    public String id;
    public String name;
    public String type;
    public String atribute;
    public String value;
    public String application;
}
