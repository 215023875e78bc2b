/* Stand-in for the Aurora framework (the host that loads this plugin): only the members the plugin calls. */
package uncertain.composite;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings({ "rawtypes", "serial" })
public class CompositeMap extends HashMap {

	private String name;
	private final List<CompositeMap> childs = new LinkedList<CompositeMap>();

	public CompositeMap() {
	}

	public CompositeMap(String name) {
		this.name = name;
	}

	/** The first direct child of that name, or null. */
	public CompositeMap getChild(String name) {
		for (CompositeMap child : childs) {
			if (name.equals(child.name)) {
				return child;
			}
		}
		return null;
	}

	/** The children, an empty list when there are none. */
	public List<CompositeMap> getChilds() {
		return childs;
	}

	public String getString(Object key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}
}
