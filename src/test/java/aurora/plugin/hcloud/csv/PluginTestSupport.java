/*
 * Shared helpers for the plugin tests. openDatabase gives each call its own in-memory H2 EITF
 * database with configuration rows loaded from eitf-config.sql. registry exposes that DataSource
 * to the plugin, and start builds the interface table map, manager and one server in the host's
 * order before calling startup. query and waitUntil let tests poll database state while the
 * plugin's threads work.
 */
package aurora.plugin.hcloud.csv;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import eitfdb.EitfDataSource;
import uncertain.ocm.IObjectRegistry;

/**
 * 测试共用: 带配置数据的EITF数据库替身, 以及按宿主的方式启动插件
 */
class PluginTestSupport {

	/**
	 * Numbers the databases eitf1, eitf2, … so no two tests share data; DB_CLOSE_DELAY=-1 keeps
	 * each in-memory database alive after its last connection closes, which the schema created on
	 * open depends on.
	 */
	private static final AtomicInteger databases = new AtomicInteger();

	static DataSource openDatabase() throws SQLException {
		DataSource dataSource = EitfDataSource
				.open("jdbc:h2:mem:eitf" + databases.incrementAndGet() + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		query(dataSource, "runscript from 'classpath:/eitf-config.sql'");
		return dataSource;
	}

	static IObjectRegistry registry(DataSource dataSource) {
		// Answers only a DataSource lookup; every other type gives null.
		return type -> type == DataSource.class ? dataSource : null;
	}

	/** 宿主的启动顺序: 接口表映射, 服务, startup() */
	static CsvFileServerManager start(IObjectRegistry registry, String deleteSuccessFile, ICsvFileServer server) {
		CsvIneterfaceTableMap interfaceTableMap = new CsvIneterfaceTableMap(registry);
		interfaceTableMap.setGetXmlProcedure("itf_interface_pkg.get_interface_tables_xml");
		CsvFileServerManager manager = new CsvFileServerManager(registry);
		manager.setDeleteSuccessFile(deleteSuccessFile);
		manager.setInterfaceTableMaps(new CsvIneterfaceTableMap[] { interfaceTableMap });
		manager.setCsvFileServers(new ICsvFileServer[] { server });
		// The test fails at once if startup reports false.
		assertTrue(manager.startup());
		return manager;
	}

	/** 第一行第一列的值, 无结果时为null */
	static String query(DataSource dataSource, String sql) throws SQLException {
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			// Statements without a result set, such as DDL, inserts or runscript, give null.
			if (!st.execute(sql)) {
				return null;
			}
			ResultSet rs = st.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls every 200 ms for up to 30 s. The condition is checked before the deadline, so one
		// that turns true on the last poll still passes.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}
}
