/* Stand-in for the Aurora framework (the host that loads this plugin): only the members the plugin calls. */
package uncertain.core;

public interface ILifeCycle {

	boolean startup();

	void shutdown();
}
