/*
 * Runs the job for one interface instance on a worker thread. It takes a connection from the data
 * source and locks the instance through itf_instance_pkg. If the lock succeeds, it writes a CSV
 * file and marks it packed, uploads a packed file over SFTP and marks it sent, or does both in
 * that order. Each state change is a stored-procedure call on the one connection in conn, which
 * run commits once in its finally block. The file moves from a ".writetemp" file to the waitupload
 * folder and then to the success or error location, and currentFile follows each move. Any
 * exception caught in run sends the file to the error location and records the message.
 */
package aurora.plugin.hcloud.csv;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import uncertain.composite.CompositeMap;

/**
 * Each object serves one instance row, identified by itf_instance_id. The constructor fixes every
 * file location, and run drives the work.
 */
public class CsvFileWriterInstance implements Runnable {
	public static final String PLUGIN = CsvFileWriterServer.class.getCanonicalName();

	/**
	 * Status values compared with status; run calls runningInstance only while the instance is
	 * still WAITING.
	 */
	public static final String waitingStatus = "WAITING";
	public static final String runningStatus = "RUNNING";
	/**
	 * Folder names under rootPath/channelCode.
	 */
	public static final String waitUploadFolder = "waitupload";
	public static final String errorFolder = "error";
	public static final String successFolder = "success";
	/**
	 * Appended to the target csv path while the file is being written, so an unfinished file never
	 * carries the final .csv name.
	 */
	public static final String tempSuffix = "writetemp";

	public class interfaceTable {
		public String tableName;
		public String tableCode;
		public String queryContext;
		public String header_key_col1;
		public String header_key_col2;
		public String header_key_col3;
		public String varchar2_key1;
		public String varchar2_key2;
		public String varchar2_key3;
	}

	private CsvFileWriterServer server;

	//CSV文件的控制地址相关变量
	private Long itf_instance_id;//inst实例的id
	private Long userId;//接口创建人id
	private String channelCode;//接口通道域名
	private String interface_category_code;//接口种类代码

	private String interface_code;//接口代码
	private String batch_num;//接口批次号
	private String seg_num;//接口分号
	private String status;//批次处理状态
	private String total_seg_count;//总分号数
	private String need_send_flag;//需要发送CSV文件到指定路径flag
	private String need_pack_flag;//需要生成CSV文件flag
	private String pack_flag;//CSV是否已经生成flag
	private String send_flag;//CSV是否已经发送flag
	private String data_count;
	private String file_path;//若已经打包,则生成的文件路径
	private String history_flag;//是否历史

	//SRM相关变量
	private String business_group;
	private String system_code;
	private String user_name;
	private String password;

	//SRM
	private CompositeMap[] interfaceTables;
	private String rootPath;
	private String csvFileName;
	private File csvFile;//该实例生成的csv文件路径,位于/waitupload路径下
	private File currentFile;//该实例当前所处理的文件路径
	private File successFile;//该实例写完后处理成功后移至该路径
	private File errorFile;//该实例写完后处理失败后移至该路径

	//输出文件所用量
	private int lineNum = 0;
	private int tableNum = 0;
	//数据库连接相关
	private Connection conn;
	private DataSource dataSource;
	//CSVSFTP相关
	private CsvSftpUpload sftpUpload;

	public CsvFileWriterInstance(CsvFileWriterServer server, Long itf_instance_id, Long userId,
			String interface_category_code, String interface_code, String batch_num, String seg_num,
			String status, String total_seg_count, String need_send_flag, String need_pack_flag, String pack_flag,
			String send_flag, String data_count, String file_path, String history_flag) {
		super();
		this.itf_instance_id = itf_instance_id;
		this.userId = userId;
		this.interface_category_code = interface_category_code;
		this.interface_code = interface_code;
		this.batch_num = batch_num;
		this.seg_num = seg_num;
		this.status = status;
		this.total_seg_count = total_seg_count;
		this.need_send_flag = need_send_flag;
		this.need_pack_flag = need_pack_flag;
		this.pack_flag = pack_flag;
		this.send_flag = send_flag;
		this.data_count = data_count;
		this.history_flag = history_flag;

		this.server = server;
		this.rootPath = server.getCsvFileDir();
		this.channelCode = server.getChannelCode();
		this.file_path = file_path;
		this.business_group = server.getBusiness_group();
		this.system_code = server.getSystem_code();
		this.user_name = server.getUser_name();
		this.password = server.getPassword();
		// For example, batch_num "B1" and seg_num "3" give "B1_3.csv" under
		// rootPath/channelCode/waitupload.
		this.csvFileName = batch_num + "_" + seg_num + ".csv";
		this.csvFile = new File(rootPath + "/" + channelCode + "/" + waitUploadFolder + "/" + csvFileName);
		// A file path stored earlier is reused only when the instance is already packed; otherwise
		// writing goes to "<csvFile>.writetemp".
		if (this.file_path != null && !this.file_path.equals("") && this.pack_flag.equals("Y")) {
			this.currentFile = new File(this.file_path);
		} else {
			this.currentFile = new File(csvFile.getAbsolutePath() + "." + tempSuffix);
		}
		// getName keeps only the last path segment, the channel folder name, which
		// getDesignatedFile combines with csvFile and a folder name to derive the success and
		// error paths.
		String rootFolder = new File(rootPath + "/" + channelCode).getName();
		this.successFile = CsvFileTools.getDesignatedFile(rootFolder, csvFile, successFolder);
		this.errorFile = CsvFileTools.getDesignatedFile(rootFolder, csvFile, errorFolder);
	}

	/**
	 * Writes a $HEADER$ line, ten quoted key/value lines built from the fields and the server
	 * settings, then $HEADER_END$, each ending with CRLF.
	 */
	private void writeHeader(BufferedWriter bw) throws IOException {
		String $HEADER$ = csvValue("$HEADER$") + "\r\n";
		String BUSINESS_GROUP = csvValue("BUSINESS_GROUP") + "," + csvValue(this.business_group) + "\r\n";
		String SYSTEM_CODE = csvValue("SYSTEM_CODE") + "," + csvValue(this.system_code) + "\r\n";
		String USER_NAME = csvValue("USER_NAME") + "," + csvValue(this.user_name) + "\r\n";
		String PASSWORD = csvValue("PASSWORD") + "," + csvValue(this.password) + "\r\n";
		String BATCH_NUM = csvValue("BATCH_NUM") + "," + csvValue(this.batch_num) + "\r\n";
		String SEG_NUM = csvValue("SEG_NUM") + "," + csvValue(this.seg_num) + "\r\n";
		String HISTORY_FLAG = csvValue("HISTORY_FLAG") + "," + csvValue(this.history_flag) + "\r\n";
		String TOTAL_SEG_COUNT = csvValue("TOTAL_SEG_COUNT") + "," + csvValue(this.total_seg_count) + "\r\n";
		String INTERFACE_CODE = csvValue("INTERFACE_CODE") + "," + csvValue(this.interface_code) + "\r\n";
		String INTERFACE_CATEGORY_CODE = csvValue("INTERFACE_CATEGORY_CODE") + ","
				+ csvValue(this.interface_category_code) + "\r\n";
		String $HEADER_END$ = csvValue("$HEADER_END$") + "\r\n";
		String header = $HEADER$ + BUSINESS_GROUP + SYSTEM_CODE + USER_NAME + PASSWORD + BATCH_NUM + SEG_NUM
				+ HISTORY_FLAG + TOTAL_SEG_COUNT + INTERFACE_CODE + INTERFACE_CATEGORY_CODE + $HEADER_END$;
		bw.write(header);
	}

	/**
	 * Null and empty both give a pair of quotes. Backslashes are doubled before quotes are
	 * escaped, because the reverse order would double the backslashes added for quotes: a"b\c
	 * becomes a"b\\c, then a\"b\\c, returned as "a\"b\\c".
	 */
	public String csvValue(String csvValue) {
		if (csvValue == null || csvValue.equals("")) {
			return "\"\"";
		}
		csvValue = csvValue.replace("\\", "\\\\");
		csvValue = csvValue.replace("\"", "\\\"");
		return "\"" + csvValue + "\"";
	}

	/**
	 * Runs the table's query with the instance id as its only bind parameter, so each
	 * query_context must have exactly one placeholder.
	 */
	private void writeLines(BufferedWriter bw, CompositeMap interfaceTable) throws SQLException, IOException, SrmException {
		String tableCode = interfaceTable.getString("table_code");
		String queryContext = interfaceTable.getString("query_context");

		PreparedStatement pstm = null;
		try {
			pstm = conn.prepareStatement(queryContext);
			pstm.setLong(1, this.itf_instance_id);
			ResultSet rs = pstm.executeQuery();
			ResultSetMetaData rsm = rs.getMetaData();
			// A table with no rows writes nothing at all and is not counted in tableNum.
			if (rs.next()) {
				// The tag line lists the raw, unquoted column names after the table code and has
				// no trailing comma.
				bw.write(csvValue("$LINETAG$") + "," + csvValue(tableCode));
				for(int i = 1; i <= rsm.getColumnCount(); i++) {
					bw.write("," + rsm.getColumnName(i));
				}
				tableNum++;
				bw.write("\r\n");
				do {
					lineNum++;
					// Each data line starts with the running line number, and every value is
					// followed by a comma, so data lines end with a trailing comma.
					bw.write(csvValue(Integer.toString(lineNum)) + ",");
					for(int i = 1; i <= rsm.getColumnCount(); i++) {
						// Values are read by column name, so two columns with the same name would
						// both yield the first one's value.
						String data = rs.getString(rsm.getColumnName(i));
						bw.write(csvValue(data) + ",");
					}
					bw.write("\r\n");
				} while(rs.next());
			}
		} finally {
			// Closing the statement also closes its ResultSet under JDBC.
			if (pstm != null)
				pstm.close();
		}
	}

	/**
	 * For example, two non-empty tables holding five rows in all give "$END$","2","5".
	 */
	private void writeEnd(BufferedWriter bw) throws IOException {
		String end = csvValue("$END$") + "," + csvValue(Integer.toString(tableNum)) + "," + csvValue(Integer.toString(lineNum)) + "\r\n";
		bw.write(end);
	}

	/**
	 * Stores the file path for the instance: the current path when packed, otherwise an empty
	 * string. A null userId is sent as 1. Errors from the call are only printed; only an error
	 * while closing is rethrown.
	 */
	public void setInstancePath() throws SQLException{
		if (this.itf_instance_id == null ) {
			return;
		}
		String path = "";
		if("Y".equals(this.pack_flag)) {
			path = this.currentFile.getAbsolutePath();
		}
		CallableStatement cstm = null;
		String sql = "itf_instance_pkg.itf_instance_set_file_path("
				+ "p_itf_instance_id     => ?, "
				+ "p_file_path   => ?, "
				+ "p_user_id         => ?"
				+ ")";
		try {
			cstm = conn.prepareCall("{call " + sql + "}");
			cstm.setLong(1, this.itf_instance_id);
			cstm.setString(2, path);
			cstm.setLong(3, this.userId == null ? 1 : this.userId);
			cstm.execute();
		}catch (SQLException e) {
			e.printStackTrace();
		}finally {
			try {
				if (cstm != null)
					cstm.close();
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Moves the file to errorFile first; if the move fails, currentFile keeps its old value. Then,
	 * when an id exists, records the message and the path on the same connection. Every SQL error
	 * is printed rather than thrown, so run's catch blocks finish normally.
	 */
	public void errorInstance(String message){
		//移至错误的路径
		try {
			CsvFileTools.renameFile(currentFile, errorFile);
			currentFile = errorFile;
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		System.out.println("this.itf_instance_id:"+this.itf_instance_id);
		if (this.itf_instance_id == null ) {
			return;
		}
		CallableStatement cstm = null;
		String sql = "itf_instance_pkg.itf_instance_err("
				+ "p_itf_instance_id     => ?, "
				+ "p_err_msg   => ?, "
				+ "p_user_id         => ?"
				+ ")";
		try {
			cstm = conn.prepareCall("{call " + sql + "}");
			cstm.setLong(1, this.itf_instance_id);
			cstm.setString(2, message);
			cstm.setLong(3, this.userId == null ? 1 : this.userId);
			cstm.execute();
			// Runs after itf_instance_err so that the stored path points to the error file when
			// the instance is packed.
			setInstancePath();
		}catch (SQLException e1) {
			e1.printStackTrace();
		}finally {
			try {
				if (cstm != null)
					cstm.close();
			} catch (SQLException e2) {
				e2.printStackTrace();					
			}
		}
	}

	/**
	 * Calls the lock function, which returns a VARCHAR. Only "Y" counts as locked, and any SQL
	 * error gives false, so run then does nothing.
	 */
	public boolean lockInstance(){
		CallableStatement cstm = null;
		String sql = "itf_instance_pkg.lock_instance("
				+ "p_itf_instance_id     => ?"
				+ ")";
		try {
			cstm = conn.prepareCall("{? = call " + sql + "}");
			cstm.registerOutParameter(1, java.sql.Types.VARCHAR);
			cstm.setLong(2, this.itf_instance_id);
			cstm.execute();
			String result = cstm.getString(1);
			if(result.equals("Y")){
				return true;
			}
			return false;
		}catch (SQLException e1) {
			e1.printStackTrace();
			return false;
		}finally {
			try {
				if (cstm != null)
					cstm.close();
			} catch (SQLException e2) {
				e2.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Marks the instance running. SQL errors are rethrown, so run passes them to errorInstance.
	 */
	public void runningInstance() throws IOException, SQLException{
		CallableStatement cstm = null;
		String sql = "itf_instance_pkg.itf_instance_running("
				+ "p_itf_instance_id     => ?, "
				+ "p_user_id => ?"
				+ ")";
		try {
			cstm = conn.prepareCall("{call " + sql + "}");
			cstm.setLong(1, this.itf_instance_id);
			cstm.setLong(2, this.userId == null ? 1 : this.userId);
			cstm.execute();
		}catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}finally {
			try {
				if (cstm != null)
					cstm.close();
			} catch (SQLException e) {
				e.printStackTrace();		
				throw e;		}
		}
	}

	/**
	 * Used by upload when the packed file is missing. Local flags are reset only after the
	 * procedure succeeds, and the file is not rewritten during this run.
	 */
	public void repackInstance() throws IOException, SQLException{
		CallableStatement cstm = null;
		String sql = "itf_instance_pkg.itf_instance_repack("
				+ "p_itf_instance_id     => ?, "
				+ "p_user_id => ?"
				+ ")";
		try {
			cstm = conn.prepareCall("{call " + sql + "}");
			cstm.setLong(1, this.itf_instance_id);
			cstm.setLong(2, this.userId == null ? 1 : this.userId);
			cstm.execute();
			this.pack_flag = "N";
			this.status = waitingStatus;
		}finally {
			try {
				if (cstm != null)
					cstm.close();
			} catch (SQLException e) {
				e.printStackTrace();		
				throw e;
			}
		}
	}

	public void packInstance() throws IOException, SQLException {
		// The rename happens before the database call, so if the call fails the file already has
		// its final .csv name when run moves it to the error location.
		CsvFileTools.renameFile(this.currentFile, this.csvFile);
		this.currentFile = this.csvFile;
		//设置已打包文件
		CallableStatement cstm = null;
		String sql = "itf_instance_pkg.itf_instance_pack_end("
				+ "p_itf_instance_id     => ?, "
				+ "p_file_path => ?, "
				+ "p_user_id => ?"
				+ ")";
		try {
			cstm = conn.prepareCall("{call " + sql + "}");
			cstm.setLong(1, this.itf_instance_id);
			cstm.setString(2, this.currentFile.getAbsolutePath());
			cstm.setLong(3, this.userId == null ? 1 : this.userId);
			cstm.execute();
			// Setting pack_flag here lets run's send step upload the freshly written file in the
			// same run.
			this.pack_flag = "Y";
			this.status = waitingStatus;
		}finally {
			try {
				if (cstm != null)
					cstm.close();
			} catch (SQLException e) {
				throw e;
			}
		}
	}

	/**
	 * Runs only after a successful upload. Depending on a global setting, the file is deleted or
	 * moved to successFile; in the delete case currentFile still names the deleted path.
	 */
	public void sendInstance() throws IOException {
		if (CsvFileServerManager.deleteSuccessFile) {
			CsvFileTools.deleteCsvFile(this.currentFile);
		} else {
			CsvFileTools.renameFile(this.currentFile, this.successFile);
			this.currentFile = this.successFile;
		}
		//设置已上传文件
		CallableStatement cstm = null;
		String sql = "itf_instance_pkg.itf_instance_send_end("
				+ "p_itf_instance_id     => ?, "
				+ "p_file_path   => ?, "
				+ "p_user_id         => ?"
				+ ")";
		try {
			cstm = conn.prepareCall("{call " + sql + "}");
			cstm.setLong(1, this.itf_instance_id);
			// After a delete the file no longer exists, so an empty path is stored.
			cstm.setString(2, this.currentFile.exists()? this.currentFile.getAbsolutePath(): "");
			cstm.setLong(3, this.userId == null ? 1 : this.userId);
			cstm.execute();
		}catch (SQLException e1) {
			e1.printStackTrace();
		}finally {
			try {
				if (cstm != null)
					cstm.close();
			} catch (SQLException e2) {
				e2.printStackTrace();					
			}
		}
	}

	/**
	 * interfaceTables must be set first. Tables are written in array order between the header and
	 * the end record. The writer is closed even on failure, and packInstance runs only after a
	 * complete, closed write.
	 */
	public void write() throws IOException, SQLException, SrmException {
		if (!this.currentFile.getParentFile().exists()) {
			CsvFileTools.makeDir(this.currentFile.getParentFile());
		}
		BufferedWriter bw = new BufferedWriter(
				new OutputStreamWriter(
						new FileOutputStream(this.currentFile.getAbsolutePath()), "UTF-8"));
		try {
			writeHeader(bw);
			//循环汇总数据
			for(CompositeMap interfaceTable:interfaceTables) {
				writeLines(bw, interfaceTable);
			}
			writeEnd(bw);
		} finally {
			bw.close();
		}
		packInstance();
	}

	public void upload() throws Exception {
		// A packed instance whose file has vanished is sent back for repacking instead of failing.
		if(!this.currentFile.exists()){
			repackInstance();
			return;
		}
		// A file resumed from a stored path elsewhere, such as the error folder, is moved back
		// into waitupload before sending.
		if(!this.currentFile.getAbsolutePath().equals(this.csvFile.getAbsolutePath())) {
			CsvFileTools.renameFile(this.currentFile, this.csvFile);
			this.currentFile = this.csvFile;
		}
		try {
			this.sftpUpload = new CsvSftpUpload(
					server.getSftpHost(),
					server.getSftpPort(),
					server.getSftpUsername(),
					server.getSftpPassword(),
					server.getSftpUploadPath()
					);
			this.sftpUpload.connect();
			this.sftpUpload.csvFileUpload(this.currentFile.getAbsolutePath());
		} finally {
			// The connection is released even when connect or the upload throws; sendInstance then
			// never runs.
			if (this.sftpUpload != null)
				this.sftpUpload.disconnect();
		}
		sendInstance();
	}

	public CompositeMap[] getInterfaceTables() {
		return interfaceTables;
	}

	/**
	 * run replaces this value from the server's map, so a value set here matters only to a direct
	 * call of write.
	 */
	public void setInterfaceTables(CompositeMap[] interfaceTables) {
		this.interfaceTables = interfaceTables;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Must be set before run, which takes its connection from here.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public CsvSftpUpload getSftpUpload() {
		return sftpUpload;
	}

	public void setSftpUpload(CsvSftpUpload sftpUpload) {
		this.sftpUpload = sftpUpload;
	}

	public String getInterface_code() {
		return interface_code;
	}

	@Override
	public void run() {
		try {
			conn = dataSource.getConnection();
			conn.setAutoCommit(false);
			// The configuration must have a child for interface_code; getChilds supplies the table
			// definitions in order.
			CompositeMap interfaceCodeTable = CsvFileWriterServer.interfaceTableMap.getInterfaceTables().getChild(this.interface_code);
			List<CompositeMap> interfaceTables = interfaceCodeTable.getChilds();
			this.interfaceTables = interfaceTables.toArray(new CompositeMap[0]);

			// Without the lock, the instance is left untouched and run goes straight to the
			// commit.
			if(lockInstance() == true){
				// Pack step: runs only for instances that need a file and do not have one yet.
				if(this.need_pack_flag.equals("Y")&&this.pack_flag.equals("N")){
					if(this.status.equals(waitingStatus))
						runningInstance();
					write();
				}
				// Send step: also reached in the same run after a successful write, because
				// packInstance sets pack_flag to "Y".
				if(this.need_send_flag.equals("Y")&&this.send_flag.equals("N")&&this.pack_flag.equals("Y")){
					if(this.status.equals(waitingStatus))
						runningInstance();
					upload();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			errorInstance(SrmException.getErrorInfoFromException(e));
		} catch (SQLException e) {
			e.printStackTrace();
			errorInstance(SrmException.getErrorInfoFromException(e));
		} catch (SrmException e) {
			errorInstance(e.getMessage());
		} catch (Exception e) {
			System.out.println("Exception e : this.itf_instance_id:"+this.itf_instance_id);
			e.printStackTrace();
			errorInstance(SrmException.getErrorInfoFromException(e));
		} finally {
			try {
				if (conn != null){
					conn.commit();
					if (!conn.isClosed())
						conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();					
			}
		}
	}
}
