/*
 * Runs a polling loop for one channel that turns waiting interface instances into CSV writer tasks
 * on a fixed thread pool. run first checks configuration and reads global settings through
 * initGlobalParam, marks the channel started in the database, then repeatedly selects up to
 * maxInstanceNum WAITING rows for the channel, locks each one through runningInstance and queues
 * the locked ones on the pool. The loop ends when canRun becomes false, which shutdown sets before
 * marking the channel stopped; an SQL error or an interrupt also ends it and records the error on
 * the channel. setInterfaceTableMap rewrites each table entry's query_context so the instance id
 * is bound as a ? placeholder, then stores the map in a static field.
 */
package aurora.plugin.hcloud.csv;

import aurora.service.exception.IExceptionDescriptor;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import uncertain.composite.CompositeMap;
import uncertain.exception.BuiltinExceptionFactory;
import uncertain.logging.ILogger;
import uncertain.logging.LoggingContext;
import uncertain.ocm.AbstractLocatableObject;
import uncertain.ocm.IObjectRegistry;

public class CsvFileWriterServer extends AbstractLocatableObject implements ICsvFileServer{
	public static final String PLUGIN = CsvFileWriterServer.class
			.getCanonicalName();
	/**
	 * Upper bound on rows fetched per poll, bound to the row_n filter in instanceSql.
	 */
	private int        maxInstanceNum = 20;
	/**
	 * Created in initGlobalParam with concurrentFileNum threads, so changing concurrentFileNum
	 * after run has started does not resize the running pool.
	 */
	private ExecutorService executorService; //定义一个线程池
	public static final String suffix = "csv";
	/*
	 * 通道
	 */
	private String   channelCode;
	/*
	 * 并发数,用于控制导出文件的数量
	 */
	private int  concurrentFileNum=4;
	/**
	 * Looked up from the registry in the constructor and handed to every instance before it is
	 * queued.
	 */
	DataSource dataSource;
	private ILogger logger;
	IExceptionDescriptor exceptionDescriptor;

	/*
	 * Sftp配置参数
	 */
	private String   sftpHost;
	private String   sftpPort;
	private String   sftpUsername;
	private String   sftpPassword;
	private String   sftpUploadPath;
	/*
	 * 共通配置参数
	 */
	private String   business_group;
	/**
	 * These four are overwritten from columns 6 to 9 of the first enabled itf_global_config row
	 * when initGlobalParam runs, so values given through the setters are replaced whenever such a
	 * row exists.
	 */
	private String   system_code;
	private String   user_name;
	private String   password;
	private String   csvFileDir;
	/*
	 * 接口表映射
	 */
	public static CsvIneterfaceTableMap interfaceTableMap;
	
	/*
	 * 运行标志,默认是继续运行
	 */
	private boolean   canRun = true;
	/*
	 * 作业实例查询
	 */
	String instanceSql =
		   " select * from (SELECT rownum row_n, t.* FROM (SELECT i.itf_instance_id, i.created_by, i.interface_category_code,  i.interface_code,  i.batch_num,  "+
		   "i.seg_num, i.status, i.total_seg_count,  "+
		   "        i.need_send_flag,  "+
		   "        i.need_pack_flag,  "+
		   "        i.pack_flag,  "+
		   "        i.send_flag,  "+
		   "        i.data_count,  "+
		   "        i.file_path,   "+ 
		   "        i.history_flag"+
			   "     FROM itf_instances i,itf_interface_configs f"+
			   "     WHERE i.status = 'WAITING'"+
			   "       AND i.need_pack_flag = 'Y'"+
			   "       AND i.send_flag = 'N'"+
			   "       AND i.interface_code = f.interface_code"+
			   "       AND i.interface_category_code = f.interface_category_code"+
			   "       AND f.channel_code = ?"+
			   "     ORDER BY itf_instance_id ASC) t)"+ 
			   "  WHERE row_n <= ?" ;

	/**
	 * Only the first row is read, and from it only business_group, system_code, webservice_user
	 * and webservice_password (positions 6 to 9).
	 */
	String globalParamSql="SELECT sftp_host,  "+
			   "sftp_port,   "+
			   "sftp_username,   "+
			   "sftp_password,   "+
			   "sftp_upload_path,   "+
			   "business_group,    "+ 
			   "system_code,    "+ 
			   "webservice_user,   "+
			   "webservice_password,   "+
			   "ip_address,   "+
			   "comments,   "+
			   "enabled_flag,   "+
			   "collect_quantity "+
			   "FROM itf_global_config "+
			   " WHERE enabled_flag = 'Y'";
	/**
	 * Other settings arrive through the setters and are checked only when run calls
	 * initGlobalParam.
	 */
	public CsvFileWriterServer(IObjectRegistry iRegistry) {
		this.dataSource = (DataSource) iRegistry.getInstanceOfType(DataSource.class);
		this.logger = LoggingContext.getLogger(PLUGIN, iRegistry);
	}
	/**
	 * 初始化参数
	 * @throws SQLException 
	 * */
	private void initGlobalParam() throws SQLException {
		// The exception thrown here is unchecked and is not caught by run, so the channel is
		// neither started nor marked in error.
		File csvDir = new File(csvFileDir);
		if (!csvDir.exists()) {
			logger.log("csvDir is  not exists ");
			throw BuiltinExceptionFactory.createRequiredFileNotFound(csvFileDir);
		}

		// Pool size fixes how many instances run at once; further queued instances wait in the
		// pool's unbounded queue.
		executorService = Executors.newFixedThreadPool(concurrentFileNum);
		//创建定长的线程池。（创建并返回一个线程池,该 线程池重用指定数量的工作线程线程）
		
		
		if (channelCode==null) {
			// Each required attribute is checked only for null, so an empty string passes.
			logger.log("channelCode is null ");
			throw BuiltinExceptionFactory.createAttributeMissing(
					this, "channelCode");}
		if (sftpHost==null) {
			logger.log("sftpHost is null ");
			throw BuiltinExceptionFactory.createAttributeMissing(
					this, "sftpHost");}
		if (sftpPort==null) {
			logger.log("sftpPort is null ");
			throw BuiltinExceptionFactory.createAttributeMissing(
					this, "sftpPort");}
		if (sftpUsername==null) {
			logger.log("sftpUsername is null ");
			throw BuiltinExceptionFactory.createAttributeMissing(
					this, "sftpUsername");}
		if (sftpPassword==null) {
			logger.log("sftpPassword is null ");
			throw BuiltinExceptionFactory.createAttributeMissing(
					this, "sftpPassword");}
		if (sftpUploadPath==null) {
			logger.log("sftpUploadPath is null ");
			throw BuiltinExceptionFactory.createAttributeMissing(
					this, "sftpUploadPath");}


		PreparedStatement pstm = null;
		Connection  currentConn =null;
		try {
			
			currentConn = dataSource.getConnection();
			pstm = currentConn.prepareStatement(globalParamSql);
			// 读取全局配置
			ResultSet rs = pstm.executeQuery();
			// Only the first enabled row is used; with no enabled row the four fields keep their
			// setter values.
			if(rs.next()){
				business_group=rs.getString(6);
				system_code =rs.getString(7);
				user_name=rs.getString(8);
				password=rs.getString(9);
			}
		}finally {
			if (pstm != null) {
				pstm.close();
			}
			if (currentConn != null && !currentConn.isClosed()) {
				currentConn.close();
			}
		}
		
	}
	/**
	 * Calls the channel start procedure for channelCode on its own connection; an SQLException is
	 * rethrown so run reports it through errorChannel.
	 */
	private void startChannel() throws SQLException  {

		CallableStatement cstm = null;
		String sql = "itf_channel_pkg.start_channel(p_channel_code     => ?)";
		Connection currentConn = dataSource.getConnection();
		try {
			cstm = currentConn.prepareCall("{call " + sql + "}");
			cstm.setString(1, channelCode);
	
			cstm.execute();
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (cstm != null) {
					cstm.close();
				}
				if (currentConn!=null && !currentConn.isClosed()) {
					currentConn.close();
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}

		}
	}
	/**
	 * Unlike startChannel, failures are only printed, so shutdown always returns after clearing
	 * canRun.
	 */
	private void stopChannel() {

		CallableStatement cstm = null;
		String sql = "itf_channel_pkg.stop_channel(p_channel_code     => ?)";
		Connection currentConn = null;
		try {
			currentConn = dataSource.getConnection();
			cstm = currentConn.prepareCall("{call " + sql + "}");
			cstm.setString(1, channelCode);
			cstm.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (cstm != null) {
					cstm.close();
				}
				if (currentConn != null && !currentConn.isClosed()) {
					currentConn.close();
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Records message against the channel; its own SQL errors are printed and swallowed, since it
	 * runs inside run's exception handlers.
	 */
	private void errorChannel(String message) {

		CallableStatement cstm = null;
		String sql = "itf_channel_pkg.error_channel(p_channel_code     => ?, p_message => ?)";
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			cstm = conn.prepareCall("{call " + sql + "}");
			cstm.setString(1, channelCode);
			cstm.setString(2, message);
			cstm.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (cstm != null) {
					cstm.close();
				}
				if (conn!=null && !conn.isClosed()) {
					conn.close();
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * 实例锁定,将作业实例置为运行状态,失败时返回false
	 */
	private static boolean runningInstance(Long itf_instance_id,
			Long user_id,Connection conn) {
		CallableStatement cstm = null;
		String sql = "itf_instance_pkg.itf_instance_running(p_itf_instance_id     => ?, p_user_id => ?)";
		try {
			cstm = conn.prepareCall("{call " + sql + "}");
			cstm.setLong(1, itf_instance_id);
			// A null user id is sent as 1; the call in getInstances passes null.
			cstm.setLong(2,user_id==null?1:user_id);

			cstm.execute();
			// A false result makes getInstances skip the row.
			return true;
		} catch (SQLException e) {
			return false;
		} finally {
			try {
				if (cstm != null) {
					cstm.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// A return in finally overrides the earlier true, so a failed close reports false
				// even after the procedure ran.
				return false;
			}

		}
	}

	/**
	 * Uses the caller's connection for both the select and the per-row lock calls, so run's single
	 * commit covers them. Result indexes are shifted by one because column 1 is row_n from the
	 * outer query: index 2 is itf_instance_id, 3 is created_by, and so on.
	 */
	private List<CsvFileWriterInstance> getInstances(Connection conn) throws SQLException{
		List<CsvFileWriterInstance> instanceList = new LinkedList<CsvFileWriterInstance>();
		PreparedStatement pstm = null;
		pstm = conn.prepareStatement(instanceSql);
		pstm.setString(1, channelCode);
		// Bound as the row_n ceiling: with the default 20, at most the 20 lowest waiting instance
		// ids are returned.
		pstm.setLong(2, maxInstanceNum );
		// 获取所有未处理的实例
		ResultSet rs = pstm.executeQuery();
		while (rs.next()) {
			// Rows whose lock call fails are dropped, so the list can be shorter than the rows
			// fetched.
			if(!runningInstance(rs.getLong(2),null,conn)) 
				continue;
			// The status column (index 8) is not read; the instance is built with the running
			// status instead, matching the lock just taken.
			instanceList.add(new CsvFileWriterInstance(this,
				rs.getLong(2),
				rs.getLong(3),
				rs.getString(4),
				rs.getString(5),
				rs.getString(6),
				rs.getString(7),
				CsvFileWriterInstance.runningStatus ,//status
				rs.getString(9),//totalSegCount
				rs.getString(10),//needSend
				rs.getString(11),//needPack
				rs.getString(12),//packFlag,pack后置为Y
				rs.getString(13),//sendFlag,send后置为Y
				rs.getString(14),//dataCount
				rs.getString(15),//filePath
				rs.getString(16) //historyFlag Y/N
			));
		}
		return instanceList;
	}
	
	@Override
	public void run(){
		try {
			this.initGlobalParam();
			//启动通道
			startChannel();
			logger.log(new StringBuilder("Channel ").append(channelCode)
					.append(" Started!").toString());
			//检查通道状态,以决定是否继续
			while(canRun){
				List<CsvFileWriterInstance> instanceList = null;
				Connection conn=null ;
				//获得可执行的作业实例
				try{
					conn = dataSource.getConnection();
					instanceList = getInstances(conn);
					// Commits the lock calls made on this connection before the instances are
					// queued.
					conn.commit();
				}finally {
					try {
						if (conn!=null&&!conn.isClosed()) {
							conn.close();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}

				}
				// With nothing to do the loop sleeps one second; after queuing it polls again at
				// once, and queued instances are not picked up again because the query selects
				// only WAITING rows.
				if (instanceList.size()==0){
					Thread.sleep(1000);
				}
				else{
					logger.log(new StringBuilder("instanceList.size() ").append(instanceList.size()).toString());
					// 执行作业实例，此处用线程池,并发数由concurrentFileNum控制
					for(CsvFileWriterInstance instance:instanceList){
						// execute returns immediately, so the loop does not wait for files to be
						// written.
						instance.setDataSource(dataSource);
						executorService.execute(instance);
					}
				}
			}
		} catch (SQLException e) {
			// SQL errors from init, start or polling, and interrupts while sleeping, end the loop
			// and mark the channel in error.
			e.printStackTrace();
			errorChannel(SrmException.getErrorInfoFromException(e));
		} catch (InterruptedException e) {
			e.printStackTrace();
			errorChannel(SrmException.getErrorInfoFromException(e));
		}
	}
	public static void main(String[] args) {
	}
	/**
	 * @return the interfaceTableMap
	 */
	@Override
	public CsvIneterfaceTableMap getInterfaceTableMap() {
		return interfaceTableMap;
	}
	/**
	 * @param interfaceTableMap the interfaceTableMap to set
	 */
	@Override
	public void setInterfaceTableMap(
			CsvIneterfaceTableMap interfaceTableMap) {
		// Walks two levels below the root of the loaded table XML and rewrites query_context in
		// place before storing the map.
		List<CompositeMap> interfaceTableArray = interfaceTableMap.getInterfaceTables().getChilds();
		for(CompositeMap tb:interfaceTableArray){
			List<CompositeMap> ttbList = tb.getChilds();
			for(CompositeMap ttb: ttbList){
				String queryContext = ttb.getString("query_context");
				// With no custom query, one is built joining itf_commons to the materialized view
				// on the instance id plus one equality per non-empty key column. Example:
				// materialized_view V with header_key_col1 H1 and varchar2_key1 K1 gives "select
				// t.* from itf_commons c, V t where c.itf_instance_id = ? and (c.number_key1 =
				// t.H1) and (c.varchar2_key1 = t.K1)".
				if(null==queryContext || queryContext.equals("")){
					String tableName = ttb.getString("materialized_view");
					String header_key_col1 =ttb.getString("header_key_col1");
					String header_key_col2 =ttb.getString("header_key_col2");
					String header_key_col3 =ttb.getString("header_key_col3");
					String varchar2_key1   =ttb.getString("varchar2_key1");
					String varchar2_key2   =ttb.getString("varchar2_key2");
					String varchar2_key3   =ttb.getString("varchar2_key3");
					queryContext="select t.* from itf_commons c, "+tableName+" t where c.itf_instance_id = ? ";
					if(header_key_col1!=null&&!header_key_col1.equals("")){
						queryContext+=" and (c.number_key1 = t."+header_key_col1+")";
					}
					if(header_key_col2!=null&&!header_key_col2.equals("")){
						queryContext+=" and (c.number_key2 = t."+header_key_col2+")";
					}
					if(header_key_col3!=null&&!header_key_col3.equals("")){
						queryContext+=" and (c.number_key3 = t."+header_key_col3+")";
					}
					if(varchar2_key1!=null&&!varchar2_key1.equals("")){
						queryContext+=" and (c.varchar2_key1 = t."+varchar2_key1+")";
					}
					if(varchar2_key2!=null&&!varchar2_key2.equals("")){
						queryContext+=" and (c.varchar2_key2 = t."+varchar2_key2+")";
					}
					if(varchar2_key3!=null&&!varchar2_key3.equals("")){
						queryContext+=" and (c.varchar2_key3 = t."+varchar2_key3+")";
					}
				}
				else{
					// A custom query keeps its text, with each ${@itf_instance_id} token turned
					// into a ? placeholder.
					queryContext = queryContext.replace("${@itf_instance_id}", "?");
				}
				ttb.put("query_context", queryContext);
			}
		}
		// Static field, so the last map set is shared by every CsvFileWriterServer in the JVM.
		CsvFileWriterServer.interfaceTableMap = interfaceTableMap;
	}
	/**
	 * @return the channelCode
	 */
	@Override
	public String getChannelCode() {
		return channelCode;
	}
	/**
	 * @param channelCode the channelCode to set
	 */
	@Override
	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}
	/* (non-Javadoc)
	 * @see aurora.plugin.hcloud.csv.ICsvFileServer#shutdown()
	 */
	@Override
	public void shutdown() {
		// Clearing the flag stops only new polls; instances already queued in the pool still run.
		this.canRun=false;
		stopChannel();
		
	}

	public int getMaxInstanceNum() {
		return maxInstanceNum;
	}
	public void setMaxInstanceNum(int maxInstanceNum) {
		this.maxInstanceNum = maxInstanceNum;
	}
	public int getConcurrentFileNum() {
		return concurrentFileNum;
	}
	public void setConcurrentFileNum(int concurrentFileNum) {
		this.concurrentFileNum = concurrentFileNum;
	}
	public String getSftpHost() {
		return sftpHost;
	}
	public void setSftpHost(String sftpHost) {
		this.sftpHost = sftpHost;
	}
	public String getSftpPort() {
		return sftpPort;
	}
	public void setSftpPort(String sftpPort) {
		this.sftpPort = sftpPort;
	}
	public String getSftpUsername() {
		return sftpUsername;
	}
	public void setSftpUsername(String sftpUsername) {
		this.sftpUsername = sftpUsername;
	}
	public String getSftpPassword() {
		return sftpPassword;
	}
	public void setSftpPassword(String sftpPassword) {
		this.sftpPassword = sftpPassword;
	}
	public String getSftpUploadPath() {
		return sftpUploadPath;
	}
	public void setSftpUploadPath(String sftpUploadPath) {
		this.sftpUploadPath = sftpUploadPath;
	}
	public String getBusiness_group() {
		return business_group;
	}
	public void setBusiness_group(String business_group) {
		this.business_group = business_group;
	}
	public String getSystem_code() {
		return system_code;
	}
	public void setSystem_code(String system_code) { 
		this.system_code = system_code;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getCsvFileDir() {
		return csvFileDir;
	}
	public void setCsvFileDir(String csvFileDir) {
		this.csvFileDir = csvFileDir;
	}
	public boolean isCanRun() {
		return canRun;
	}
	public void setCanRun(boolean canRun) {
		// Setting false stops the loop as shutdown does, but without calling stopChannel.
		this.canRun = canRun;
	}
	
}
