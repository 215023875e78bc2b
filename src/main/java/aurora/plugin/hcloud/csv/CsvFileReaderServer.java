/*
 * Runs a polling loop for one channel that claims batches of CSV files from a directory and hands
 * each one to a fixed thread pool as a CsvFileDB task, until shutdown clears canRun. run validates
 * the configuration and builds the pool first, then publishes the shared interface table map to
 * CsvFileDB before any task starts. The map and the temp suffix are static, so all channels and
 * tasks see the same values.
 */
package aurora.plugin.hcloud.csv;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.xml.sax.SAXException;

import uncertain.exception.BuiltinExceptionFactory;
import uncertain.logging.ILogger;
import uncertain.logging.LoggingContext;
import uncertain.ocm.AbstractLocatableObject;
import uncertain.ocm.IObjectRegistry;

public class CsvFileReaderServer extends AbstractLocatableObject implements ICsvFileServer {

	public static final String PLUGIN = CsvFileServerManager.class.getCanonicalName();
	private ExecutorService executorService;
	public static final String suffix = "csv";
	/**
	 * Suffix of claimed working files; CsvFileDB strips it to restore a file when it cannot get a
	 * connection.
	 */
	public static final String tempSuffix="readtemp";
	public static CsvIneterfaceTableMap interfaceTableMap;
	private String channelCode;
	private DataSource dataSource;
	
	private CsvFile[] csvFileArray;//通道的CSV文件列表
	private String csvFileDir;//CSV文件存放目录
	/**
	 * Sets both the maximum number of files claimed per poll and the size of the thread pool.
	 */
	private int concurrentFileNum =4;//同时读取的文件数,默认为4
	
	private ILogger logger;
	private boolean canRun = true;
	private String rootFolderName;
	
	public CsvFileReaderServer(IObjectRegistry iRegistry)
    {
        dataSource = (DataSource) iRegistry.getInstanceOfType(DataSource.class);
        logger = LoggingContext.getLogger(PLUGIN, iRegistry);
    }
	
	public void readFile() throws SQLException, IOException, SAXException{
		// Published once before the loop so every CsvFileDB task reads the same table definitions.
		CsvFileDB.setInterfaceTables(interfaceTableMap.getInterfaceTables());
		while(canRun){
			//获取文件
			csvFileArray = CsvFileTools.getLockCsvFile(csvFileDir, rootFolderName, suffix, tempSuffix,concurrentFileNum, CsvFileDB.class);
			//若本次读取失败，则等待一秒继续
			if(csvFileArray == null || csvFileArray.length < 1 ){
				sleepOneSecond();
				continue;
			}
			for(CsvFile cf:csvFileArray){
				//执行
				CsvFileDB cfDB = (CsvFileDB)cf;
				cfDB.setDataSource(dataSource);
				// Tasks are queued without waiting, so the loop may claim the next batch while
				// earlier files are still importing.
				executorService.execute(cfDB);
			}
		}
	}
	
	private void sleepOneSecond(){
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	}

	private void initParameters(){
		
		File csvDir = new File(csvFileDir);
		if(!csvDir.exists()){
			throw BuiltinExceptionFactory.createRequiredFileNotFound(csvFileDir);
		}
		
		this.executorService = Executors.newFixedThreadPool(concurrentFileNum);
		if(rootFolderName == null){
			throw BuiltinExceptionFactory.createAttributeMissing(this, "rootFolderName");
		}
		if(channelCode == null){
			throw BuiltinExceptionFactory.createAttributeMissing(this, "channelCode");
		}
	}

	@Override
	public void shutdown() {
		// Only stops the polling loop; tasks already queued in the pool still run.
		canRun  = false;
	}

	@Override
	public void run() {
		//启动前先初始化
		logger.log("Csv File Reader Channel 【"+channelCode+"】 Start!");
		try {
			// Initialization must come first, because readFile uses the executor created there.
			initParameters();
			readFile();
		} catch (SQLException | IOException | SAXException e) {
             logger.log(SrmException.getErrorInfoFromException(e) );
		}
	}

	@Override
	public String getChannelCode() {
		return channelCode;
	}

	@Override
	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}

	public String getCsvFileDir() {
		return csvFileDir;
	}

	public void setCsvFileDir(String csvFileDir) {
		this.csvFileDir = csvFileDir;
	}

	public int getConcurrentFileNum() {
		return concurrentFileNum;
	}

	public void setConcurrentFileNum(int concurrentFileNum) {
		this.concurrentFileNum = concurrentFileNum;
	}

	@Override
	public CsvIneterfaceTableMap getInterfaceTableMap() {
		return interfaceTableMap;
	}

	@Override
	public void setInterfaceTableMap(CsvIneterfaceTableMap interfaceTableMap) {
		CsvFileReaderServer.interfaceTableMap = interfaceTableMap;
	}

	public String getRootFolderName() {
		return rootFolderName;
	}

	public void setRootFolderName(String rootFolderName) {
		this.rootFolderName = rootFolderName;
	}

}
