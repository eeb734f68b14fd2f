// Stand-in for the host application's application (a connected system); not the real host.
package branobex.object;

public class Application extends BranoBexObject {
}
