/*
 * Loads the interface-table configuration as XML from a stored procedure and keeps it as a
 * CompositeMap for the CSV writers. init first checks that a DataSource and the procedure name are
 * present, then calls the procedure, reads its single CLOB out parameter and parses it. It returns
 * false on SQL, I/O or XML errors and true once the map is loaded.
 */
package aurora.plugin.hcloud.csv;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

import org.xml.sax.SAXException;

import uncertain.composite.CompositeLoader;
import uncertain.composite.CompositeMap;
import uncertain.exception.BuiltinExceptionFactory;
import uncertain.logging.ILogger;
import uncertain.logging.LoggingContext;
import uncertain.ocm.AbstractLocatableObject;
import uncertain.ocm.IObjectRegistry;

/**
 * 接口取表对应关联关系服务
 * 实现接口表关联关系的加载
 */
public class CsvIneterfaceTableMap extends AbstractLocatableObject{
	/**
	 * The logger category is taken from CsvFileServerManager's name, not this class.
	 */
	public static final String PLUGIN = CsvFileServerManager.class
			.getCanonicalName();

	/**
	 * Root of the parsed XML; CsvFileWriterServer.setInterfaceTableMap walks two levels of
	 * children under it.
	 */
	private CompositeMap interfaceTables;
	private DataSource dataSource;
	/**
	 * Procedure name, wrapped as {call name(?)}; its one parameter must be an OUT CLOB.
	 */
	private String getXmlProcedure; 
	private ILogger logger;
	public CsvIneterfaceTableMap(IObjectRegistry iRegistry){
		this.dataSource = (DataSource) iRegistry.getInstanceOfType(DataSource.class);
		this.logger = LoggingContext.getLogger(PLUGIN, iRegistry);
		System.out.println("CsvIneterfaceTableMap created!");
	}
	
	/**
	 * 初始化配置参数,检查配置参数
	 */
	private void initParameters(){
		
		//dataSource
		if (dataSource == null) {
			// These checks throw unchecked exceptions that init does not catch, unlike load
			// failures, which make init return false.
			throw BuiltinExceptionFactory.createInstanceNotFoundException(this,
					DataSource.class, this.getClass().getCanonicalName());
		}
		if (getXmlProcedure==null) {
			throw BuiltinExceptionFactory.createAttributeMissing(
					this, "getXmlProcedure");}
}
	
	/**
	 * 调用存储过程读取接口表配置XML并解析
	 */
	private void initInterfaceTable()throws SQLException, IOException, SAXException{
		 
		CallableStatement cstm = null;
		String sql = getXmlProcedure+"(?)";
		Connection conn = null;
		try{
			conn = dataSource.getConnection();
			//调用存储过程,以CLOB返回接口表XML
			cstm = conn.prepareCall("{call " + sql + "}");
			cstm.registerOutParameter(1,Types.CLOB);
			cstm.execute();
			//解析接口表XML
			CompositeLoader cl = new CompositeLoader();
			// The CLOB is read with getString and parsed as UTF-8 text; the result replaces any
			// map set earlier.
			interfaceTables=cl.loadFromString(cstm.getString(1),"UTF-8");
		
		}catch(SQLException e){
			logger.log(SrmException.getErrorInfoFromException(e));
			// Logged here and again by init before it returns false.
			throw e;
		}finally{
			try {
				if(cstm!=null){
					cstm.close();
				}
				if (conn!=null && !conn.isClosed()) {
					conn.close();
				}
				
			} catch (SQLException e) {
				logger.log(SrmException.getErrorInfoFromException(e));
				throw e;
			}
			
		}

	}
	
	/**
	 * 初始化过程,检查配置参数是否完整,加载接口表的配置
	 */
	public boolean init(){
		
		//初始化参数
		initParameters();
		//加载接口表结构
		try {
			initInterfaceTable();
		} catch (SQLException e) {
			logger.log(SrmException.getErrorInfoFromException(e));
			return false;
		} catch (IOException e) {
			logger.log(SrmException.getErrorInfoFromException(e));
			return false;
		} catch (SAXException e) {
			logger.log(SrmException.getErrorInfoFromException(e));
			return false;
		}
		System.out.println("CsvIneterfaceTableMap is inited!");
		return true;
	}



	/**
	 * @return the interfaceTables
	 */
	public CompositeMap getInterfaceTables() {
		return interfaceTables;
	}

	/**
	 * @param interfaceTables the interfaceTables to set
	 */
	public void setInterfaceTables(CompositeMap interfaceTables) {
		this.interfaceTables = interfaceTables;
	}

	/**
	 * @return the dataSource
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return the getXmlProcedure
	 */
	public String getGetXmlProcedure() {
		return getXmlProcedure;
	}

	/**
	 * @param getXmlProcedure the getXmlProcedure to set
	 */
	public void setGetXmlProcedure(String getXmlProcedure) {
		this.getXmlProcedure = getXmlProcedure;
	}

	
}
