/*
 * Plain holder for one access item, with every field starting as null until a deserializer or
 * caller fills it.
 */
package branobex.rest.model;

public class Access {
	public String comments = null;
	public String application = null;
	public String atribute = null;
	public String description = null;
	public String id = null;
	public String name = null;
	public String displayName = null;
	public String type = null;
	public String value = null;
	public String selected = null;

}
