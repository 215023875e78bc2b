/* Stand-in for the Aurora framework (the host that loads this plugin): only the members the plugin calls. */
package uncertain.exception;

public class BuiltinExceptionFactory {

	public static RuntimeException createInstanceNotFoundException(Object source, Class<?> type, String name) {
		return new IllegalStateException("No instance of " + type.getName() + " is registered, required by " + name);
	}

	public static RuntimeException createAttributeMissing(Object source, String attribute) {
		return new IllegalArgumentException(source.getClass().getName() + ": attribute '" + attribute + "' is missing");
	}

	public static RuntimeException createRequiredFileNotFound(String path) {
		return new IllegalArgumentException("Required file not found: " + path);
	}
}
