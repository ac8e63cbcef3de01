/* Stand-in for the analytics SDK (not rebuilt, reaches no host): only the members the app uses. */
package support;

public class StateData {
}
