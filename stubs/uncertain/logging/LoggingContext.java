/* Stand-in for the Aurora framework (the host that loads this plugin): only the members the plugin calls. */
package uncertain.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import uncertain.ocm.IObjectRegistry;

public class LoggingContext {

	/** A logger that writes each message under its topic. */
	public static ILogger getLogger(String topic, IObjectRegistry registry) {
		Logger logger = Logger.getLogger(topic);
		return new ILogger() {
			public void info(String message) {
				logger.info(message);
			}

			public void log(String message) {
				logger.log(Level.INFO, message);
			}
		};
	}
}
