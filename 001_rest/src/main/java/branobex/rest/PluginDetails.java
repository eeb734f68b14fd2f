/*
 * Holds a version string; fields declared in an interface are implicitly public, static and final.
 */
package branobex.rest;

public interface PluginDetails {
    String version = "3.0.0";
}
