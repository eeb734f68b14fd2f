// Stand-in for the host application's base class of stored objects; not the real host.
package branobex.object;

public abstract class BranoBexObject {
    private String id;
    private String name;
    private Attributes<String, Object> attributes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Attributes<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Object getAttribute(String key) {
        return attributes == null ? null : attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new Attributes<>();
        }
        attributes.put(key, value);
    }
}
