/*
 * Plugin lifecycle object: on startup it checks that a DataSource was found in the object
 * registry, then starts each configured ICsvFileServer on its own new thread, and on shutdown it
 * calls shutdown on each server. Configuration comes through the setters. setInterfaceTableMaps
 * must run before setCsvFileServers, because the latter hands the first table map to every server,
 * and that first map must pass init() or an attribute-missing exception is thrown. The
 * deleteSuccessFile flag is static, so a value set through any instance is seen by all readers.
 */
package aurora.plugin.hcloud.csv;

import javax.sql.DataSource;

import uncertain.core.ILifeCycle;
import uncertain.exception.BuiltinExceptionFactory;
import uncertain.logging.ILogger;
import uncertain.logging.LoggingContext;
import uncertain.ocm.AbstractLocatableObject;
import uncertain.ocm.IObjectRegistry;

public class CsvFileServerManager extends AbstractLocatableObject
		implements ILifeCycle {
	public static final String PLUGIN = CsvFileServerManager.class
			.getCanonicalName();
	public static final String AURORA_PLUGIN_HCLOUD_CSV_VERSION = "1.0";
	/**
	 * Public and static, so one value is shared process-wide; it is written from a string by
	 * setDeleteSuccessFile.
	 */
	public static boolean deleteSuccessFile = false;

	private DataSource dataSource;

	private ILogger logger;

	private ICsvFileServer[] csvFileServers;

	private CsvIneterfaceTableMap[] interfaceTableMaps;

	private CsvIneterfaceTableMap interfaceTableMap;

	/**
	 * The registry lookup may leave dataSource null here; that is only rejected later, when
	 * startup calls initParameters.
	 */
	public CsvFileServerManager(IObjectRegistry iRegistry) {
		dataSource = (DataSource) iRegistry
				.getInstanceOfType(DataSource.class);
		logger = LoggingContext.getLogger(PLUGIN, iRegistry);
	}

	private void initParameters() {
		if (dataSource == null) {
			logger.info("dataSource is not null ");
			throw BuiltinExceptionFactory.createInstanceNotFoundException(this,
					DataSource.class, getClass().getCanonicalName());
		}
	}

	public boolean startup() {
		logger.info("Aurora Hcloud Csv Plugin Version: "
				+ AURORA_PLUGIN_HCLOUD_CSV_VERSION);
		System.out.println("Aurora Hcloud Csv Plugin Version: "
				+ AURORA_PLUGIN_HCLOUD_CSV_VERSION);
		initParameters();
		System.out.println("initParameters is over ");
		if (this.csvFileServers == null) {
			logger.info("csvFileServers is null");
			return true;
		}
		// The thread objects are not kept; servers are stopped only through their own shutdown
		// method, called from shutdown().
		for (ICsvFileServer csvFileServer : this.csvFileServers) {
			Thread csvFileServerT = new Thread(csvFileServer);
			csvFileServerT.start();
		}
		return true;
	}

	@Override
	// 停止前调用
	public void shutdown() {
		if (this.csvFileServers == null) {
			return;
		}
		for (ICsvFileServer csvFileServer : this.csvFileServers) {
			csvFileServer.shutdown();
		}
	}

	public ILogger getLogger() {
		return logger;
	}

	public void setLogger(ILogger logger) {
		this.logger = logger;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public ICsvFileServer[] getCsvFileServers() {
		return csvFileServers;
	}

	/**
	 * Reads interfaceTableMaps[0], so setInterfaceTableMaps must already have been called; every
	 * server receives the same map instance.
	 */
	public void setCsvFileServers(ICsvFileServer[] csvFileServers) {
		this.csvFileServers = csvFileServers;
		for (int i = 0; i < csvFileServers.length; i++) {
			ICsvFileServer csvServer = csvFileServers[i];
			csvServer.setInterfaceTableMap(interfaceTableMaps[0]);
			System.out.println("Added csvServer "
					+ csvServer.getChannelCode());
			logger.info("Added csvServer " + csvServer.getChannelCode());
		}

	}

	public CsvIneterfaceTableMap[] getInterfaceTableMaps() {
		return interfaceTableMaps;
	}

	public void setInterfaceTableMaps(
			CsvIneterfaceTableMap[] interfaceTableMaps) {
		this.interfaceTableMaps = interfaceTableMaps;
		// A null or empty array throws. Only element 0 is initialized and kept as
		// interfaceTableMap; any further maps are stored but not read in this class.
		if (interfaceTableMaps != null && interfaceTableMaps.length >= 1) {
			this.interfaceTableMap = interfaceTableMaps[0];
			if (!interfaceTableMap.init()) {
				logger.info("interfaceTableMap is not init ");
				throw BuiltinExceptionFactory.createAttributeMissing(this,
						"interfaceTableMap");
			}
		} else {
			logger.info("interfaceTableMap is null ");
			throw BuiltinExceptionFactory.createAttributeMissing(this,
					"interfaceTableMaps");
		}
	}

	public String getDeleteSuccessFile() {
		return Boolean.toString(deleteSuccessFile);
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; null or any other text
	 * gives false.
	 */
	public void setDeleteSuccessFile(String deleteSuccessFile) {
		System.out.println("setDeleteSuccessFile:=" + deleteSuccessFile);
		CsvFileServerManager.deleteSuccessFile = Boolean.parseBoolean(deleteSuccessFile);
	}

}
