// Stand-in for the host application's system configuration; not the real host.
package branobex.object;

import branobex.api.BranoBexFactory;

public class Configuration extends BranoBexObject {
    public static final String SYSTEM_CONFIG = "SystemConfiguration";

    public static Configuration getSystemConfig() {
        return BranoBexFactory.getCurrentContext().getConfiguration();
    }

    public Object get(String name) {
        return getAttribute(name);
    }

    public boolean getBoolean(String name) {
        return getAttributes() != null && getAttributes().getBoolean(name);
    }
}
