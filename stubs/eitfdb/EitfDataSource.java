/*
 * Stand-in for the Oracle EITF database: an H2 database in Oracle mode holding the EITF tables,
 * with the PL/SQL packages the plugin calls as H2 schemas of aliases to EitfPackages.
 */
package eitfdb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Opens a DataSource over an H2 URL. Its connections pass everything through to H2 except prepareCall, where
 * Oracle's named-argument marks ("p_user_id => ?") are dropped and "{call commit}" becomes a commit.
 * The schema is created on open when absent.
 */
public class EitfDataSource {

	static final String SCHEMA = """
			create table if not exists sys_user(user_id bigint primary key, user_name varchar2(100), password varchar2(100));
			create sequence if not exists eitf_csv_files_s;
			create table if not exists eitf_csv_files(csv_file_id bigint primary key, csv_file_name varchar2(400),
				csv_process_id varchar2(100), handle_type varchar2(30), file_path varchar2(1000), handle_messages clob,
				status varchar2(30), created_by bigint, creation_date date, last_updated_by bigint, last_update_date date);
			create sequence if not exists eitf_instances_s;
			create table if not exists eitf_instances(eitf_instance_id bigint primary key, business_group varchar2(100),
				external_system_code varchar2(100), interface_category_code varchar2(100), interface_code varchar2(100),
				batch_num varchar2(100), seg_num varchar2(100), total_seg_count varchar2(100), fetched_date date,
				need_send_flag varchar2(1), history_flag varchar2(1), comments varchar2(1000), status varchar2(30),
				created_by bigint, creation_date date, last_updated_by bigint, last_update_date date);
			create table if not exists eitf_interface_tables(table_code varchar2(100) primary key,
				eitf_table_name varchar2(100), eitf_table_pk_name varchar2(100));
			create table if not exists itf_channels(channel_code varchar2(100) primary key, status varchar2(30), message clob);
			create table if not exists itf_interface_configs(interface_category_code varchar2(100),
				interface_code varchar2(100), channel_code varchar2(100));
			create table if not exists itf_interface_tables(interface_code varchar2(100), table_code varchar2(100),
				materialized_view varchar2(100), header_key_col1 varchar2(100), header_key_col2 varchar2(100),
				header_key_col3 varchar2(100), varchar2_key1 varchar2(100), varchar2_key2 varchar2(100),
				varchar2_key3 varchar2(100), query_context varchar2(4000));
			create table if not exists itf_global_config(sftp_host varchar2(100), sftp_port varchar2(10),
				sftp_username varchar2(100), sftp_password varchar2(100), sftp_upload_path varchar2(400),
				business_group varchar2(100), system_code varchar2(100), webservice_user varchar2(100),
				webservice_password varchar2(100), ip_address varchar2(100), comments varchar2(1000),
				enabled_flag varchar2(1) default 'Y', collect_quantity number(10));
			create table if not exists itf_instances(itf_instance_id bigint primary key, interface_category_code varchar2(100),
				interface_code varchar2(100), batch_num varchar2(100), seg_num varchar2(100),
				status varchar2(30) default 'WAITING', total_seg_count varchar2(100), need_send_flag varchar2(1) default 'Y',
				need_pack_flag varchar2(1) default 'Y', pack_flag varchar2(1) default 'N', send_flag varchar2(1) default 'N',
				data_count varchar2(100), file_path varchar2(1000), history_flag varchar2(1) default 'N', error_message clob,
				created_by bigint default 1, creation_date date default sysdate, last_updated_by bigint, last_update_date date);
			create table if not exists itf_commons(itf_instance_id bigint, number_key1 number(38), number_key2 number(38),
				number_key3 number(38), varchar2_key1 varchar2(400), varchar2_key2 varchar2(400), varchar2_key3 varchar2(400))
			""";

	/** Each package procedure and the EitfPackages method that it runs. */
	static final String[][] PROCEDURES = {
			{ "eitf_csv_core_pkg.create_csv_file", "createCsvFile" },
			{ "eitf_csv_core_pkg.success_file", "successFile" },
			{ "eitf_csv_core_pkg.error_file", "errorFile" },
			{ "eitf_instance_pkg.create_eitf_instances", "createEitfInstances" },
			{ "eitf_core_pkg.eitf_import_run", "eitfImportRun" },
			{ "itf_channel_pkg.start_channel", "startChannel" },
			{ "itf_channel_pkg.stop_channel", "stopChannel" },
			{ "itf_channel_pkg.error_channel", "errorChannel" },
			{ "itf_instance_pkg.get_user_id", "getUserId" },
			{ "itf_instance_pkg.itf_instance_running", "itfInstanceRunning" },
			{ "itf_instance_pkg.lock_instance", "lockInstance" },
			{ "itf_instance_pkg.itf_instance_pack_end", "itfInstancePackEnd" },
			{ "itf_instance_pkg.itf_instance_send_end", "itfInstanceSendEnd" },
			{ "itf_instance_pkg.itf_instance_err", "itfInstanceErr" },
			{ "itf_instance_pkg.itf_instance_set_file_path", "itfInstanceSetFilePath" },
			{ "itf_instance_pkg.itf_instance_repack", "itfInstanceRepack" },
			{ "itf_interface_pkg.get_interface_tables_xml", "getInterfaceTablesXml" } };

	/** Opens the DataSource over an H2 URL, creating the schema when it is absent. */
	public static DataSource open(String url) throws SQLException {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL(url);
		try (Connection conn = h2.getConnection(); Statement st = conn.createStatement()) {
			for (String sql : SCHEMA.split(";")) {
				st.execute(sql);
			}
			for (String[] procedure : PROCEDURES) {
				st.execute("create schema if not exists " + procedure[0].split("\\.")[0]);
				st.execute("create alias if not exists " + procedure[0] + " for '"
						+ EitfPackages.class.getName() + "." + procedure[1] + "'");
			}
		}
		return (DataSource) oracleCalls(h2, DataSource.class);
	}

	/** The Oracle call syntax that H2 lacks, turned into H2's: nothing else is rewritten. */
	static String toH2Call(String sql) {
		if (sql.replace(" ", "").equalsIgnoreCase("{callcommit}")) {
			return "commit";
		}
		// Oracle binds a "name => ?" argument to the parameter of that name wherever it appears in
		// the list; once the names are removed here, H2 binds each argument by position. Every
		// call must therefore list its arguments in the order of the EitfPackages method.
		return sql.replaceAll("\\w+\\s*=>\\s*", "");
	}

	/** Passes every call through to the H2 object, rewriting prepareCall's SQL and wrapping each connection. */
	private static Object oracleCalls(Object h2, Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("prepareCall")) {
				args[0] = toH2Call((String) args[0]);
			}
			try {
				Object result = method.invoke(h2, args);
				return result instanceof Connection ? oracleCalls(result, Connection.class) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}
}
