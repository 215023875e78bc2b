/*
 * The host's part, which the Aurora framework does when it loads the plugin (Aurora is not here):
 * builds the registry holding the DataSource (the Oracle EITF stand-in), creates the plugin's objects with
 * the attributes read from a properties file, starts the CsvFileServerManager, and shuts it down on Ctrl-C.
 */
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import javax.sql.DataSource;

import aurora.plugin.hcloud.csv.CsvFileReaderServer;
import aurora.plugin.hcloud.csv.CsvFileServerManager;
import aurora.plugin.hcloud.csv.CsvFileWriterServer;
import aurora.plugin.hcloud.csv.CsvIneterfaceTableMap;
import aurora.plugin.hcloud.csv.ICsvFileServer;
import eitfdb.EitfDataSource;
import uncertain.ocm.IObjectRegistry;

/**
 * Loads a properties file, opens a DataSource from its "url" key and exposes it through a registry
 * lambda that every plugin object receives in its constructor. The table map, reader server and
 * writer server are configured from top-level, "reader." and "writer." keys. They are then handed
 * to the manager, which gets a shutdown hook before startup runs on the main thread.
 */
public class CsvPluginStart {

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		// The path comes from args[0], so running without arguments fails immediately;
		// try-with-resources closes the file once the properties are loaded.
		try (Reader in = new FileReader(args[0])) {
			p.load(in);
		}
		DataSource dataSource = EitfDataSource.open(p.getProperty("url"));
		// Only a DataSource lookup is answered; asking the registry for any other type returns
		// null.
		IObjectRegistry registry = type -> type == DataSource.class ? dataSource : null;

		CsvIneterfaceTableMap interfaceTableMap = new CsvIneterfaceTableMap(registry);
		interfaceTableMap.setGetXmlProcedure(p.getProperty("getXmlProcedure"));

		CsvFileReaderServer reader = new CsvFileReaderServer(registry);
		reader.setChannelCode(p.getProperty("reader.channelCode"));
		reader.setCsvFileDir(p.getProperty("reader.csvFileDir"));
		reader.setRootFolderName(p.getProperty("reader.rootFolderName"));
		// Integer.parseInt throws NumberFormatException when the key is missing (null) or not
		// numeric, so startup stops before the manager is built; the writer's two counts behave
		// the same way.
		reader.setConcurrentFileNum(Integer.parseInt(p.getProperty("reader.concurrentFileNum")));

		CsvFileWriterServer writer = new CsvFileWriterServer(registry);
		writer.setChannelCode(p.getProperty("writer.channelCode"));
		writer.setCsvFileDir(p.getProperty("writer.csvFileDir"));
		writer.setSftpHost(p.getProperty("writer.sftpHost"));
		// The port is passed as the raw property string, unlike the numeric counts, which are
		// parsed here.
		writer.setSftpPort(p.getProperty("writer.sftpPort"));
		writer.setSftpUsername(p.getProperty("writer.sftpUsername"));
		writer.setSftpPassword(p.getProperty("writer.sftpPassword"));
		writer.setSftpUploadPath(p.getProperty("writer.sftpUploadPath"));
		writer.setMaxInstanceNum(Integer.parseInt(p.getProperty("writer.maxInstanceNum")));
		writer.setConcurrentFileNum(Integer.parseInt(p.getProperty("writer.concurrentFileNum")));

		CsvFileServerManager manager = new CsvFileServerManager(registry);
		manager.setDeleteSuccessFile(p.getProperty("deleteSuccessFile"));
		manager.setInterfaceTableMaps(new CsvIneterfaceTableMap[] { interfaceTableMap });
		manager.setCsvFileServers(new ICsvFileServer[] { reader, writer });
		// Registering the hook before startup means Ctrl-C still triggers shutdown even while
		// startup is running.
		Runtime.getRuntime().addShutdownHook(new Thread(manager::shutdown));
		manager.startup();
	}
}
