/*
 * Imports one CSV interface file into database interface tables. readFile parses the tagged file
 * into headerMap and a list of CsvObject row sets, one per table tag, and checks the trailer
 * counts. save then opens a connection, registers the file (fileId), resolves the user from header
 * credentials (userId), creates an interface instance (instanceId), batch-inserts every row set,
 * commits, runs the import and marks the file successful. Any failure goes to errorFile, which
 * moves the file and records the error. Later steps read ids set by earlier ones, so this order
 * must hold.
 */
package aurora.plugin.hcloud.csv;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import uncertain.composite.CompositeMap;

public class CsvFileDB extends CsvFile implements Runnable {

	/**
	 * Filled in by createDBfile, checkHeader and createInstance during save; errorFile skips its
	 * database call while fileId is still null.
	 */
	private Long fileId;
	private Long userId;
	private Long instanceId;
	
	/**
	 * Opened in save and shared by every database step of one file; each CsvFileDB runs on its own
	 * pool thread with its own connection.
	 */
	private Connection conn;
	private DataSource dataSource;
	/**
	 * Count of data rows across all tables, compared with the $END$ trailer.
	 */
	private int lineNum = 0;
	private int tableNum = 0;
	
	
	/**
	 * Static, so it is shared by all files and threads; the reader server sets it once before any
	 * task runs, and saveLine looks up table codes in it.
	 */
	private static CompositeMap interfaceTables;
	
	private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
	
	/**
	 * Column names are concatenated into the INSERT text, so each must start with a letter and
	 * contain only letters, digits, _, $ or #. For example "QTY" passes and "QTY-1" throws; null
	 * trims to "" and also throws.
	 */
	private static String checkColumnName(String fieldName) throws SrmException {
		String name = fieldName == null ? "" : fieldName.trim();
		if(!COLUMN_NAME_PATTERN.matcher(name).matches()){
			throw new SrmException("字段名不合法："+fieldName);
		}
		return name;
	}
	
	public CsvFileDB(File csvFile, String rootFolderName) {
		super(csvFile, rootFolderName);
	}

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	
	public static CompositeMap getInterfaceTables() {
		return interfaceTables;
	}

	public static void setInterfaceTables(CompositeMap interfaceTables) {
		CsvFileDB.interfaceTables = interfaceTables;
	}

	@Override
	public void readFile() {
		CSVReader reader = null;
		try {
			//read temp file
			String absolutePath;
			// Prefer the renamed working copy when there is one, and otherwise read the original
			// file.
			if(tempFile != null){
				absolutePath = tempFile.getAbsolutePath();
			}else{
				absolutePath = csvFile.getAbsolutePath();
			}
			reader = new CSVReader(new FileReader(absolutePath),',','\"');

			boolean headerPointer = false;
			CsvObject currentCsvObject = null;
			String[] nextLine;
			while((nextLine = reader.readNext()) != null){
				// Rows whose first cell is empty are skipped, so blank lines between sections are
				// harmless.
				if(nextLine[0] == null || nextLine.length <= 0 || nextLine[0].isEmpty()){
					//空行或者无数据的行，不处理
					continue;
				}else{
					if(nextLine[0].equals("$HEADER$")){
						//头表开始标记
						headerPointer = true;
						continue;
					}
					if(nextLine[0].equals("$HEADER_END$")){
						//头表结束标记
						headerPointer = false;
						continue;
					}
					
					// Between $HEADER$ and $HEADER_END$, each row is a key/value pair such as
					// USER_NAME,x; only the first two cells are kept.
					if(headerPointer){
						//头表数据
						headerMap.put(nextLine[0], nextLine[1]);
						continue;
					}
					
					// A tag row "$LINETAG$,PO_LINES,ITEM,QTY" starts table PO_LINES with fields
					// [ITEM, QTY]; the following data rows belong to it until the next tag.
					if(nextLine[0].equals("$LINETAG$")){
						//接口表标记
						currentCsvObject = new CsvObject(nextLine[1]);
						//取表字段名
						List<String> fieldNameList = new ArrayList<>(Arrays.asList(nextLine));
						fieldNameList.remove(0);
						fieldNameList.remove(0);
						String[] fieldNameArray = fieldNameList.toArray(new String[0]);
						currentCsvObject.setFieldNames(fieldNameArray);
						//添加到接口数据列表中
						csvObjectList.add(currentCsvObject);
						tableNum ++;
						continue;
					}
					
					if(nextLine[0].equals("$END$")){
						//文件结束标记,还要读取文件的总表数和总行数进行比对，判断文件是否有问题
						int fileTableNum = Integer.parseInt(nextLine[1]);
						int fileLineNum = Integer.parseInt(nextLine[2]);
						if(fileTableNum != tableNum){
							throw new SrmException("文件给定表数为："+fileTableNum+",读取到表数为："+tableNum+",两者有差异，请检查文件！");
						}
						
						if(fileLineNum != lineNum){
							throw new SrmException("文件给定行数为："+fileLineNum+",读取到行数为："+lineNum+",两者有差异，请检查文件！");
						}
						
						continue;
					}
					
					
					//表数据内容
					List<String> valuesList = new ArrayList<>(Arrays.asList(nextLine));
					valuesList.remove(0);
					String[] valuesArray = valuesList.toArray(new String[0]);
					currentCsvObject.addValueArray(valuesArray);
					lineNum ++;
				}
			}
			reader.close();
			// The status is set to success only after the whole file has been read; any exception
			// leaves it failed, with the message in errors.
			readStatus = successStatus;
			return;
		} catch (SrmException e) {
			readStatus = failedStatus;
			errors.add(e.getMessage());
			try {
				if(reader != null){
					reader.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				errors.add(SrmException.getErrorInfoFromException(e1));
			}
		} catch (IOException e) {
			e.printStackTrace();
			readStatus = failedStatus;
			errors.add(SrmException.getErrorInfoFromException(e));
			try {
				if(reader != null){
					reader.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				errors.add(SrmException.getErrorInfoFromException(e1));
			}
		} catch (Exception e) {
			e.printStackTrace();
			errors.add(SrmException.getErrorInfoFromException(e));
			readStatus = failedStatus;
			try {
				reader.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				errors.add(SrmException.getErrorInfoFromException(e1));
			}
		}
	}

	public void save() {
		// The file is parsed before a connection is taken, so a parse failure still gets a
		// connection for errorFile.
		readFile();
		try {
			try {
				conn = dataSource.getConnection();
			} catch (SQLException e) {
				e.printStackTrace();
				//获取连接失败，去掉临时文件后缀，还原文件等待下次读取
				String path = currentFile.getAbsolutePath();
				// For ".../a.csv.readtemp" the suffix after the last dot is "readtemp", which
				// matches, so the file is renamed back to ".../a.csv" and can be picked up again
				// on a later poll.
				int endIndex = path.lastIndexOf(".");
				String tempSuffix = path.substring(endIndex + 1, path.length());
				if(tempSuffix.equals(CsvFileReaderServer.tempSuffix)){
					CsvFileTools.renameFile(currentFile, new File(path.substring(0, endIndex)));
				}
				return;
			}
			if(getReadStatus()==successStatus){
				//读取书数据成功，接着做后面的数据处理等工作
				createDBfile();
				checkHeader();
				createInstance();
				//循环保存数据
				for(CsvObject csvObject:csvObjectList){
					saveLine(csvObject);
				}
				
				
				// Inserted rows are committed before importRun, and the success record is
				// committed separately afterwards.
				submit();
				importRun();
				successFile();
				submit();
				System.out.println("file "+csvFile.getName()+" read success!");
				submit();
			}else{
				createDBfile();
				//读取数据失败，将文件和错误信息更新到数据库中，等待人工处理
	    		errorFile();
			}
			
		} catch (SrmException e1){
			addError(e1.getMessage());
			//数据出现错误，将文件和错误信息保存到数据库中，等待人工处理，这里也可能抛错，不处理
			try {
				errorFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			addError(SrmException.getErrorInfoFromException(e));
			//读取错误
			try {
				errorFile();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			addError(SrmException.getErrorInfoFromException(e));
			//数据出现错误，将文件和错误信息保存到数据库中，等待人工处理
			try {
				errorFile();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}finally{
			try {
				// Runs after errorFile too, which may already have closed the connection, hence
				// the isClosed check.
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void errorFile() {
		//错误处理
		try {
			// The file is moved to the error location even when there is no fileId to record
			// against.
			if(!CsvFileTools.renameFile(currentFile, errorFile)){
				System.out.println("errorFile renameFile error:"+errorFile.getAbsolutePath());
			}
			currentFile = errorFile;
		} catch (IOException e) {
			addError(SrmException.getErrorInfoFromException(e));
			e.printStackTrace();
		}
		if(fileId == null){
			//创建本地数据文件过程出了异常，无文件ID，不执行后续SQL
			return;
		}
		
		CallableStatement cstm = null;
		String sql = "eitf_csv_core_pkg.error_file(p_csv_file_id     => ?, p_file_path   => ?, p_error_message       => ?, p_user_id         => ?)";
		
		try {
			cstm = conn.prepareCall("{call "+sql+"}");
			cstm.setLong(1, fileId);
			cstm.setString(2, currentFile.getAbsolutePath());
			cstm.setString(3, getError());
			// A missing user id falls back to 1, since checkHeader may not have run when reading
			// failed.
			cstm.setLong(4, userId==null?1L:userId);
			cstm.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			try {
				if(cstm !=null){
					cstm.close();
					if(conn!=null && !conn.isClosed()){
						conn.close();
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void successFile() throws IOException{
		// The configured flag decides whether a successful file is deleted or kept under its
		// success name.
		if(CsvFileServerManager.deleteSuccessFile){
			//直接删除文件
			CsvFileTools.deleteCsvFile(currentFile);
		}else{
			CsvFileTools.renameFile(currentFile, successFile);
			currentFile = successFile;
		}
		
		CallableStatement cstm = null;
		String sql = "eitf_csv_core_pkg.success_file(p_csv_file_id     => ?, p_file_path   => ?, p_handle_messages       => '读取成功', p_user_id         => ?)";
		
		try {
			cstm = conn.prepareCall("{call "+sql+"}");
			cstm.setLong(1, fileId);
			// After a delete the file no longer exists, so an empty path is stored.
			cstm.setString(2, currentFile.exists()?currentFile.getAbsolutePath():"");
			cstm.setLong(3, userId);
			cstm.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			try {
				if(cstm !=null){
					cstm.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void checkHeader() throws SQLException {
		CallableStatement cstm = null;
		String sql = "itf_instance_pkg.get_user_id(x_user_id     => ?, p_user_name   => ?, p_password         => ?)";
		
		try {
			cstm = conn.prepareCall("{call "+sql+"}");
			cstm.registerOutParameter(1, Types.DOUBLE);
			// Credentials come from the USER_NAME and PASSWORD header rows; the procedure returns
			// the user id used by every later call.
			cstm.setString(2, (String) headerMap.get("USER_NAME"));
			cstm.setString(3, (String) headerMap.get("PASSWORD"));
			cstm.execute();
			userId = cstm.getLong(1);
		} finally{
			if(cstm != null){
				cstm.close();
			}
		}
	}
	
	private void createDBfile() throws SQLException {
		CallableStatement cstm = null;
		String sql = "eitf_csv_core_pkg.create_csv_file(x_csv_file_id     => ?, p_csv_file_name   => ?, p_csv_process_id  => ?, p_handle_type     => 'READ', p_file_path       => ?, p_handle_messages => ?, p_user_id         => 1)";
		
		try {
			cstm = conn.prepareCall("{call "+sql+"}");
			// The new file id comes back through an OUT parameter registered as DOUBLE and is read
			// as a long.
			cstm.registerOutParameter(1, Types.DOUBLE);
			cstm.setString(2, csvFileName);
			cstm.setString(3, "1");
			cstm.setString(4, currentFile.getAbsolutePath());
			cstm.setString(5, "新建");
			cstm.execute();
			fileId = cstm.getLong(1);
		} finally{
			if(cstm != null){
				cstm.close();
			}
		}
	}
	
	private void createInstance() throws SQLException{
		CallableStatement cstm = null;
		String sql = "eitf_instance_pkg.create_eitf_instances(o_eitf_instance_id     => ?, p_business_group   => ?, p_external_system_code  => ?, p_interface_category_code  => ?, p_interface_code  => ?, p_batch_num  => ?, p_seg_num  => ?, p_total_seg_count  => ?, p_fetched_date  => sysdate, p_need_send_flag  => 'N', p_history_flag  => ?, p_comments  => '', p_user_id         => ?)";
		
		try {
			cstm = conn.prepareCall("{call "+sql+"}");
			cstm.registerOutParameter(1, Types.DOUBLE);
			// Each instance attribute comes straight from a header key; a missing key is passed as
			// null.
			cstm.setString(2, (String) headerMap.get("BUSINESS_GROUP"));
			cstm.setString(3, (String) headerMap.get("SYSTEM_CODE"));
			cstm.setString(4, (String) headerMap.get("INTERFACE_CATEGORY_CODE"));
			cstm.setString(5, (String) headerMap.get("INTERFACE_CODE"));
			cstm.setString(6, (String) headerMap.get("BATCH_NUM"));
			cstm.setString(7, (String) headerMap.get("SEG_NUM"));
			cstm.setString(8, (String) headerMap.get("TOTAL_SEG_COUNT"));
			cstm.setString(9, (String) headerMap.get("HISTORY_FLAG"));
			cstm.setLong(10, userId);
			cstm.execute();
			instanceId = cstm.getLong(1);
		} finally{
			if(cstm != null){
				cstm.close();
			}
		}
	}
	
	private void submit() throws SQLException{
		CallableStatement cstm = null;
		String sql = "commit";
		
		try {
			// Issues the commit for the whole connection as a callable statement.
			cstm = conn.prepareCall("{call "+sql+"}");
			cstm.execute();
		} finally{
			if(cstm != null){
				cstm.close();
			}
		}
	}
	
	private void saveLine(CsvObject csvObject) throws SQLException, SrmException {
		String tableCode = csvObject.getTableCode();
		// The table code from the $LINETAG$ row must exist as a child of interfaceTables;
		// otherwise the file fails.
		CompositeMap tableAttributes = interfaceTables.getChild(tableCode);
		if(tableAttributes != null){
			String eitf_table_name = (String) tableAttributes.get("eitf_table_name");
			String eitf_table_pk_name = (String) tableAttributes.get("eitf_table_pk_name");

			if(eitf_table_name == null || eitf_table_pk_name == null){
				throw new SrmException("未获取到接口表名或主键名，tableCode为："+tableCode);
			}
			
			StringBuffer insertSql = new StringBuffer();
			StringBuffer valueSql = new StringBuffer();
			// For table T with primary key P and fields [ITEM, QTY] this builds "insert into T( P,
			// eitf_instance_id,ITEM,QTY,creation_date,created_by,last_update_date,last_updated_by)values
			// ( T_s.nextval,<instanceId>,?,?,sysdate,?,sysdate,?)".
			insertSql.append("insert into "+eitf_table_name+"( "+eitf_table_pk_name+", eitf_instance_id,");
			valueSql.append("values ( "+eitf_table_name+"_s.nextval,"+instanceId+",");

			String[] fieldNames = csvObject.getFieldNames();
			for(String fieldName:fieldNames){
				insertSql.append(checkColumnName(fieldName)+",");
				valueSql.append("?,");
			}
			insertSql.append("creation_date,created_by,last_update_date,last_updated_by)");
			valueSql.append("sysdate,?,sysdate,?)");
			
			insertSql.append(valueSql);
			PreparedStatement pstm = null;
			List<String[]> values = csvObject.getValueStringArray();
			try {
				pstm = conn.prepareStatement(insertSql.toString());
				for(String[] value:values){
					// Parameters 1 through n are the row cells in field order, and n+1 and n+2 are
					// the user id. Extra cells are ignored, while a short row throws and is
					// handled by save's generic catch.
					for(int i=0;i<fieldNames.length;i++){
						pstm.setString(i+1, value[i]);
					}
					pstm.setLong(fieldNames.length+1, userId);
					pstm.setLong(fieldNames.length+2, userId);
					pstm.addBatch();
				}
				// All rows of one table are sent in a single batch; a failure prints the SQL and
				// rethrows so save records the error.
				pstm.executeBatch();
			} catch (SQLException e) {
				e.printStackTrace();
				System.out.println(insertSql);
				throw e;
			}finally{
				if(pstm != null){
					pstm.close();
				}
			}
			
		}else{
			throw new SrmException("未获取到接口表代码："+tableCode+",EBS接口物化视图表定义中表代码，必须和EITF的接口关联表中表代码完全一样！");
		}

	}
	
	public void importRun() throws SQLException {
		CallableStatement cstm = null;
		String sql = "eitf_core_pkg.eitf_import_run(p_eitf_instance_id => ?, p_user_id => ?)";
		try {
			cstm = conn.prepareCall("{call "+sql+"}");
			// Runs the import for the instance created in createInstance, after the inserts are
			// committed.
			cstm.setLong(1, instanceId);
			cstm.setLong(2, userId);
			cstm.execute();
		} finally{
			if(cstm != null){
				cstm.close();
			}
		}
	}

	@Override
	public void run() {
		save();
	}
	
}
