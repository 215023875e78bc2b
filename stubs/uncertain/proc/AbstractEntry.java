/* Stand-in for the Aurora framework (the host that loads this plugin): only the members the plugin calls. */
package uncertain.proc;

public abstract class AbstractEntry {

	public abstract void run(ProcedureRunner runner) throws Exception;
}
