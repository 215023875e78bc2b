/* Stand-in for the Aurora framework (the host that loads this plugin): only the members the plugin calls. */
package aurora.service.exception;

public interface IExceptionDescriptor {
}
