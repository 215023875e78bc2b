/*
 * Checks how the interface table configuration loads and how startup fails on bad configuration.
 * CsvIneterfaceTableMap.init reads the XML from get_interface_tables_xml into a CompositeMap. A
 * missing DataSource, a missing or failing procedure, or a missing InterfaceServerInvoke field
 * each throw a RuntimeException whose message names what is wrong.
 */
package aurora.plugin.hcloud.csv;

import static aurora.plugin.hcloud.csv.PluginTestSupport.*;
import static org.junit.Assert.*;

import javax.sql.DataSource;

import org.junit.Test;

import uncertain.composite.CompositeMap;
import uncertain.ocm.IObjectRegistry;

/**
 * 接口表配置的加载与启动时的配置错误
 */
public class StartupTest {

	/**
	 * The exception is taken from setInterfaceTableMaps itself, so loading happens when the
	 * manager receives the map, not only at startup.
	 */
	private static RuntimeException setInterfaceTableMap(IObjectRegistry registry, String getXmlProcedure) {
		CsvIneterfaceTableMap interfaceTableMap = new CsvIneterfaceTableMap(registry);
		interfaceTableMap.setGetXmlProcedure(getXmlProcedure);
		CsvFileServerManager manager = new CsvFileServerManager(registry);
		return assertThrows(RuntimeException.class,
				() -> manager.setInterfaceTableMaps(new CsvIneterfaceTableMap[] { interfaceTableMap }));
	}

	@Test
	public void initLoadsTheInterfaceTablesFromTheXmlProcedure() throws Exception {
		CsvIneterfaceTableMap interfaceTableMap = new CsvIneterfaceTableMap(registry(openDatabase()));
		interfaceTableMap.setGetXmlProcedure("itf_interface_pkg.get_interface_tables_xml");
		assertTrue(interfaceTableMap.init());

		CompositeMap tables = interfaceTableMap.getInterfaceTables();
		// Reader entries are keyed by table code and carry the table and primary key names as
		// attributes.
		assertEquals("eitf_po_lines", tables.getChild("PO_LINE").getString("eitf_table_name"));
		assertEquals("eitf_po_line_id", tables.getChild("PO_LINE").getString("eitf_table_pk_name"));
		// Writer entries are keyed by interface code, with one child per table whose attributes
		// are the lower-cased column names.
		CompositeMap exportTable = tables.getChild("PO_EXPORT").getChilds().get(0);
		assertEquals("PO_HEADER", exportTable.getString("table_code"));
		assertEquals("po_headers_v", exportTable.getString("materialized_view"));
		assertEquals("header_id", exportTable.getString("header_key_col1"));
	}

	@Test
	public void startupFailsOnMissingOrFailingConfiguration() throws Exception {
		// A registry that knows no type, so no DataSource can be found.
		IObjectRegistry noDataSource = type -> null;
		assertTrue(assertThrows(RuntimeException.class, () -> new CsvFileServerManager(noDataSource).startup())
				.getMessage().contains(DataSource.class.getName()));
		assertTrue(setInterfaceTableMap(noDataSource, "itf_interface_pkg.get_interface_tables_xml").getMessage()
				.contains(DataSource.class.getName()));

		IObjectRegistry registry = registry(openDatabase());
		// A null procedure is rejected by name, while a procedure that does not exist fails as an
		// 'interfaceTableMap' load error.
		assertTrue(setInterfaceTableMap(registry, null).getMessage().contains("'getXmlProcedure'"));
		assertTrue(setInterfaceTableMap(registry, "itf_interface_pkg.no_such_procedure").getMessage()
				.contains("'interfaceTableMap'"));
	}

	@Test
	public void interfaceServerInvokeRequiresServerNameAndServerAction() throws Exception {
		// serverName is checked before serverAction; once both are set, run must not throw, even
		// though this registry holds nothing.
		InterfaceServerInvoke invoke = new InterfaceServerInvoke(type -> null);
		assertTrue(assertThrows(RuntimeException.class, () -> invoke.run(null)).getMessage().contains("'serverName'"));
		invoke.serverName = "CSV_READ";
		assertTrue(assertThrows(RuntimeException.class, () -> invoke.run(null)).getMessage().contains("'serverAction'"));
		invoke.serverAction = "start";
		invoke.run(null);
	}
}
