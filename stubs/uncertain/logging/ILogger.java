/* Stand-in for the Aurora framework (the host that loads this plugin): only the members the plugin calls. */
package uncertain.logging;

public interface ILogger {

	void info(String message);

	void log(String message);
}
