/* Stand-in for the Aurora framework (the host that loads this plugin): only the members the plugin calls. */
package uncertain.ocm;

public interface IObjectRegistry {

	/** The registered instance of that type, or null. */
	Object getInstanceOfType(Class<?> type);
}
