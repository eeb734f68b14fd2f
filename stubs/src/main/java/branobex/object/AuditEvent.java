// Stand-in for the host application's audit record; not the real host.
package branobex.object;

public class AuditEvent extends BranoBexObject {
    private String action;
    private String target;
    private String interfaceName;
    private String clientHost;
    private String application;
    private String instance;
    private String attributeName;
    private String attributeValue;
    private String accountName;
    private String serverHost;
    private String source;

    public void setAction(String action) {
        this.action = action;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setInterface(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
