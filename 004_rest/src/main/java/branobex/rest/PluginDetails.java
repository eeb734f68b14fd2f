package branobex.rest;

/**
 * Returns the version of the plugin
 */
public interface PluginDetails {

  /**
   * Plugin version
   */
  String version = "3.2.0";
}
