/*
 * A procedure entry that keeps the object registry passed to its constructor and four string
 * attributes. Its run method only checks that serverName and serverAction are set and throws an
 * attribute-missing error otherwise.
 */
package aurora.plugin.hcloud.csv;

import uncertain.exception.BuiltinExceptionFactory;
import uncertain.ocm.IObjectRegistry;
import uncertain.proc.AbstractEntry;
import uncertain.proc.ProcedureRunner;

public class InterfaceServerInvoke extends AbstractEntry {

	IObjectRegistry mRegistry;
	
	String serverName;
	
	String serverDesc;
	
	String procedure;
	
	String serverAction;
	
	/** 构造函数，主要注入 mRegistry 实例 **/
	public InterfaceServerInvoke(IObjectRegistry mRegistry){
		this.mRegistry = mRegistry;
	}
	
	// 校验必需属性 serverName 与 serverAction
	public void run(ProcedureRunner runner) throws Exception {
		// serverName is checked first, so when both attributes are missing the error names
		// serverName.
		if(serverName==null)
			throw BuiltinExceptionFactory.createAttributeMissing(this, "serverName");
		if(serverAction==null)
			throw BuiltinExceptionFactory.createAttributeMissing(this, "serverAction");
		
		
	}
	

}
