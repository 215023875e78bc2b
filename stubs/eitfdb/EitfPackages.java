/*
 * Stand-in for the Oracle EITF database: the PL/SQL packages that the plugin calls, each procedure a
 * static method that H2 runs on the caller's connection, taking the arguments in the order of the call.
 * An OUT argument (always the first) arrives as null and is the method's return value.
 */
package eitfdb;

import java.io.StringWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EitfPackages {

	private static int update(Connection conn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	private static long nextval(Connection conn, String sequence) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select " + sequence + ".nextval from dual")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	// eitf_csv_core_pkg: a row per CSV file read

	public static long createCsvFile(Connection conn, Long csvFileId, String csvFileName, String csvProcessId,
			String handleType, String filePath, String handleMessages, Long userId) throws SQLException {
		long id = nextval(conn, "eitf_csv_files_s");
		update(conn, "insert into eitf_csv_files(csv_file_id, csv_file_name, csv_process_id, handle_type, file_path,"
				+ " handle_messages, status, created_by, creation_date) values (?, ?, ?, ?, ?, ?, 'NEW', ?, sysdate)",
				id, csvFileName, csvProcessId, handleType, filePath, handleMessages, userId);
		return id;
	}

	public static void successFile(Connection conn, Long csvFileId, String filePath, String handleMessages, Long userId)
			throws SQLException {
		endFile(conn, csvFileId, "SUCCESS", filePath, handleMessages, userId);
	}

	public static void errorFile(Connection conn, Long csvFileId, String filePath, String errorMessage, Long userId)
			throws SQLException {
		endFile(conn, csvFileId, "ERROR", filePath, errorMessage, userId);
	}

	private static void endFile(Connection conn, Long csvFileId, String status, String filePath, String message,
			Long userId) throws SQLException {
		update(conn, "update eitf_csv_files set status = ?, file_path = ?, handle_messages = ?, last_updated_by = ?,"
				+ " last_update_date = sysdate where csv_file_id = ?", status, filePath, message, userId, csvFileId);
	}

	// eitf_instance_pkg and eitf_core_pkg: the instance of an imported file

	public static long createEitfInstances(Connection conn, Long eitfInstanceId, String businessGroup,
			String externalSystemCode, String interfaceCategoryCode, String interfaceCode, String batchNum,
			String segNum, String totalSegCount, Timestamp fetchedDate, String needSendFlag, String historyFlag,
			String comments, Long userId) throws SQLException {
		long id = nextval(conn, "eitf_instances_s");
		update(conn, "insert into eitf_instances(eitf_instance_id, business_group, external_system_code,"
				+ " interface_category_code, interface_code, batch_num, seg_num, total_seg_count, fetched_date,"
				+ " need_send_flag, history_flag, comments, status, created_by, creation_date)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'NEW', ?, sysdate)", id, businessGroup,
				externalSystemCode, interfaceCategoryCode, interfaceCode, batchNum, segNum, totalSegCount, fetchedDate,
				needSendFlag, historyFlag, comments, userId);
		return id;
	}

	public static void eitfImportRun(Connection conn, Long eitfInstanceId, Long userId) throws SQLException {
		update(conn, "update eitf_instances set status = 'IMPORTED', last_updated_by = ?, last_update_date = sysdate"
				+ " where eitf_instance_id = ?", userId, eitfInstanceId);
	}

	// itf_channel_pkg

	public static void startChannel(Connection conn, String channelCode) throws SQLException {
		setChannel(conn, channelCode, null, "RUNNING");
	}

	public static void stopChannel(Connection conn, String channelCode) throws SQLException {
		setChannel(conn, channelCode, null, "STOPPED");
	}

	public static void errorChannel(Connection conn, String channelCode, String message) throws SQLException {
		setChannel(conn, channelCode, message, "ERROR");
	}

	private static void setChannel(Connection conn, String channelCode, String message, String status)
			throws SQLException {
		update(conn, "merge into itf_channels key(channel_code) values (?, ?, ?)", channelCode, status, message);
	}

	// itf_instance_pkg

	public static long getUserId(Connection conn, Long userId, String userName, String password) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("select user_id from sys_user where user_name = ? and password = ?")) {
			ps.setString(1, userName);
			ps.setString(2, password);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new SQLException("No user matches the user name " + userName + " and its password");
			}
			return rs.getLong(1);
		}
	}

	/** Locks the instance row for the caller's transaction: 'Y', or 'N' when there is no such row. */
	public static String lockInstance(Connection conn, Long itfInstanceId) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("select itf_instance_id from itf_instances where itf_instance_id = ? for update")) {
			ps.setLong(1, itfInstanceId);
			return ps.executeQuery().next() ? "Y" : "N";
		}
	}

	private static void updateInstance(Connection conn, Long itfInstanceId, Long userId, String set, Object... values)
			throws SQLException {
		Object[] args = Arrays.copyOf(values, values.length + 2);
		args[values.length] = userId;
		args[values.length + 1] = itfInstanceId;
		update(conn, "update itf_instances set " + set + ", last_updated_by = ?, last_update_date = sysdate"
				+ " where itf_instance_id = ?", args);
	}

	public static void itfInstanceRunning(Connection conn, Long itfInstanceId, Long userId) throws SQLException {
		updateInstance(conn, itfInstanceId, userId, "status = 'RUNNING'");
	}

	public static void itfInstancePackEnd(Connection conn, Long itfInstanceId, String filePath, Long userId)
			throws SQLException {
		updateInstance(conn, itfInstanceId, userId, "pack_flag = 'Y', file_path = ?, status = 'WAITING'", filePath);
	}

	public static void itfInstanceSendEnd(Connection conn, Long itfInstanceId, String filePath, Long userId)
			throws SQLException {
		updateInstance(conn, itfInstanceId, userId, "send_flag = 'Y', file_path = ?, status = 'DONE'", filePath);
	}

	public static void itfInstanceErr(Connection conn, Long itfInstanceId, String errMsg, Long userId)
			throws SQLException {
		updateInstance(conn, itfInstanceId, userId, "status = 'ERROR', error_message = ?", errMsg);
	}

	public static void itfInstanceSetFilePath(Connection conn, Long itfInstanceId, String filePath, Long userId)
			throws SQLException {
		updateInstance(conn, itfInstanceId, userId, "file_path = ?", filePath);
	}

	public static void itfInstanceRepack(Connection conn, Long itfInstanceId, Long userId) throws SQLException {
		updateInstance(conn, itfInstanceId, userId, "pack_flag = 'N', status = 'WAITING'");
	}

	// itf_interface_pkg

	/**
	 * The interface configuration as XML: for the reader an element per table code with eitf_table_name and
	 * eitf_table_pk_name; for the writer an element per interface code with a table child per table.
	 */
	public static Clob getInterfaceTablesXml(Connection conn, Clob xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) doc.appendChild(doc.createElement("interface_tables"));
		try (Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery("select table_code, eitf_table_name, eitf_table_pk_name from eitf_interface_tables");
			while (rs.next()) {
				Element table = (Element) root.appendChild(doc.createElement(rs.getString(1)));
				table.setAttribute("eitf_table_name", rs.getString(2));
				table.setAttribute("eitf_table_pk_name", rs.getString(3));
			}
			rs = st.executeQuery("select * from itf_interface_tables order by interface_code, table_code");
			ResultSetMetaData md = rs.getMetaData();
			Element itf = null;
			while (rs.next()) {
				if (itf == null || !itf.getTagName().equals(rs.getString("interface_code"))) {
					itf = (Element) root.appendChild(doc.createElement(rs.getString("interface_code")));
				}
				Element table = (Element) itf.appendChild(doc.createElement("table"));
				for (int i = 2; i <= md.getColumnCount(); i++) {
					if (rs.getString(i) != null) {
						table.setAttribute(md.getColumnName(i).toLowerCase(), rs.getString(i));
					}
				}
			}
		}
		StringWriter text = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(text));
		xml = conn.createClob();
		xml.setString(1, text.toString());
		return xml;
	}
}
