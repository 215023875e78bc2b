/*
 * A marker interface that declares no methods, so implementing it adds no behavior.
 */
package aurora.plugin.hcloud.csv;

public interface IInterfaceServer {
	

}
