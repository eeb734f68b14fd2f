/*
 * Exposes the plugin version as a constant; interface fields are implicitly public static final.
 */
package branobex.rest;

public interface PluginDetails {
    String version = "3.1.0";
}
