// Stand-in for the host application's access to the current context; not the real host.
package branobex.api;

public final class BranoBexFactory {
    private static BranoBexContext currentContext;

    private BranoBexFactory() {
    }

    public static synchronized BranoBexContext getCurrentContext() {
        if (currentContext == null) {
            currentContext = new BranoBexContext();
        }
        return currentContext;
    }

    public static synchronized void setCurrentContext(BranoBexContext context) {
        currentContext = context;
    }
}
