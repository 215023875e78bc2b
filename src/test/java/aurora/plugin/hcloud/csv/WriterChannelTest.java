/*
 * Runs the writer channel against a local SFTP server. The class starts the server once with
 * password login, writes its host key into a known_hosts file under a temporary home, and points
 * user.home there until all tests end. Each test inserts WAITING itf_instances rows, starts a
 * CsvFileWriterServer through the manager and waits for the instance status. It then checks the
 * uploaded file, the local copy and the stored path, or, on failure, the error status and the
 * error folder.
 */
package aurora.plugin.hcloud.csv;

import static aurora.plugin.hcloud.csv.PluginTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;

import javax.sql.DataSource;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sftpserver.SftpServerStandIn;

/**
 * 写出通道: WAITING实例生成CSV文件并经SFTP上传
 */
public class WriterChannelTest {

	/**
	 * A class rule, because the SFTP server, its root and the temporary home are shared by all
	 * tests.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static SshServer sftpServer;
	private static File sftpRoot;
	private static String userHome;

	@BeforeClass
	public static void startSftpServer() throws Exception {
		sftpRoot = temp.newFolder("sftp-root");
		// Port 0 lets the server pick a free port, read back later with getPort.
		sftpServer = SftpServerStandIn.start(0, "sftp_user", "sftp_secret", sftpRoot.toPath(),
				new File(temp.getRoot(), "hostkey.ser").toPath());
		KeyPair hostKey = sftpServer.getKeyPairProvider().loadKeys(null).iterator().next();
		File ssh = temp.newFolder("home", ".ssh");
		// known_hosts gives a host on a non-default port as "[host]:port" followed by the public
		// key, so the client can verify this server's key.
		Files.write(new File(ssh, "known_hosts").toPath(), ("[127.0.0.1]:" + sftpServer.getPort() + " "
				+ PublicKeyEntry.toString(hostKey.getPublic()) + "\n").getBytes(StandardCharsets.US_ASCII));
		// user.home is JVM-wide, so the old value is kept and restored after the class.
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", ssh.getParent());
	}

	@AfterClass
	public static void stopSftpServer() throws Exception {
		System.setProperty("user.home", userHome);
		sftpServer.stop();
	}

	private static CsvFileServerManager startWriter(DataSource dataSource, File csvFileDir, String sftpPassword,
			String sftpUploadPath) {
		CsvFileWriterServer writer = new CsvFileWriterServer(registry(dataSource));
		writer.setChannelCode("CSV_WRITE");
		writer.setCsvFileDir(csvFileDir.getPath());
		writer.setSftpHost("127.0.0.1");
		writer.setSftpPort(Integer.toString(sftpServer.getPort()));
		writer.setSftpUsername("sftp_user");
		writer.setSftpPassword(sftpPassword);
		writer.setSftpUploadPath(sftpUploadPath);
		return start(registry(dataSource), "false", writer);
	}

	private static void addInstance(DataSource dataSource, int id, int headerId, String packFlag, String filePath)
			throws Exception {
		// number_key1 is the header key the export reads by; instance 100 with header 10 yields
		// PO-1 and PO-2 from the configuration data, and header 11 yields PO-3.
		query(dataSource, "insert into itf_commons(itf_instance_id, number_key1) values (" + id + ", " + headerId + ")");
		// filePath goes into the SQL as written, so callers pass "null" or a quoted literal;
		// status is left to its default, WAITING.
		query(dataSource, "insert into itf_instances(itf_instance_id, interface_category_code, interface_code,"
				+ " batch_num, seg_num, total_seg_count, pack_flag, file_path) values (" + id + ", 'PO', 'PO_EXPORT', 'B"
				+ id + "', '1', '1', '" + packFlag + "', " + filePath + ")");
	}

	private static String instance(DataSource dataSource, int id) throws Exception {
		// Status, then pack and send flags joined, for example "DONE YY" once packed and sent.
		return query(dataSource, "select status || ' ' || pack_flag || send_flag from itf_instances where itf_instance_id = " + id);
	}

	@Test
	public void waitingInstanceIsWrittenUploadedAndSent() throws Exception {
		DataSource dataSource = openDatabase();
		File csvFileDir = temp.newFolder();
		addInstance(dataSource, 100, 10, "N", "null");
		// 已打包但文件已不存在: 重新打包后发送
		addInstance(dataSource, 101, 11, "Y", "'" + new File(csvFileDir, "gone.csv") + "'");
		CsvFileServerManager manager = startWriter(dataSource, csvFileDir, "sftp_secret", "/");
		try {
			waitUntil(() -> "DONE YY".equals(instance(dataSource, 100)) && "DONE YY".equals(instance(dataSource, 101)));
		} finally {
			manager.shutdown();
		}
		// Shutting the manager down records the channel as STOPPED.
		assertEquals("STOPPED", query(dataSource, "select status from itf_channels where channel_code = 'CSV_WRITE'"));

		// The file name is batch number, underscore and segment number: batch 'B100' and segment
		// '1' give B100_1.csv.
		String uploaded = new String(Files.readAllBytes(new File(sftpRoot, "B100_1.csv").toPath()), StandardCharsets.UTF_8);
		// Every value is quoted and each line ends in CRLF; SYSTEM_CODE SRM comes from the
		// configuration, not from the instance.
		assertTrue(uploaded.startsWith("\"$HEADER$\"\r\n\"BUSINESS_GROUP\",\"BG1\"\r\n\"SYSTEM_CODE\",\"SRM\"\r\n"
				+ "\"USER_NAME\",\"admin\"\r\n\"PASSWORD\",\"admin_pw\"\r\n\"BATCH_NUM\",\"B100\"\r\n"));
		// Field names on the line tag are not quoted, and each data row ends with a trailing
		// comma; the $END$ line "1","2" fits one table with two rows.
		assertTrue(uploaded.endsWith("\"$HEADER_END$\"\r\n\"$LINETAG$\",\"PO_HEADER\",HEADER_ID,PO_NUMBER,AMOUNT\r\n"
				+ "\"1\",\"10\",\"PO-1\",\"5.5\",\r\n\"2\",\"10\",\"PO-2\",\"6\",\r\n\"$END$\",\"1\",\"2\"\r\n"));
		// The local copy stays under CSV_WRITE/success/waitupload, byte for byte the uploaded
		// file, and file_path is updated to its absolute path.
		File local = new File(csvFileDir, "CSV_WRITE/success/waitupload/B100_1.csv");
		assertArrayEquals(uploaded.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(local.toPath()));
		assertEquals(local.getAbsolutePath(), query(dataSource, "select file_path from itf_instances where itf_instance_id = 100"));
		assertTrue(new String(Files.readAllBytes(new File(sftpRoot, "B101_1.csv").toPath()), StandardCharsets.UTF_8)
				.contains("\"1\",\"11\",\"PO-3\",\"7\","));
	}

	@Test
	public void failedUploadMarksTheInstanceErrorAndMovesTheFileToError() throws Exception {
		// 连接失败(密码错误), 上传失败(目录不存在)
		String[][] failures = { { "wrong", "/", "JSchException" }, { "sftp_secret", "/missing/", "SSH_FX_NO_SUCH_FILE" } };
		// Each case gets its own database and folder, so instance 102 starts WAITING and unpacked
		// every time.
		for (String[] failure : failures) {
			DataSource dataSource = openDatabase();
			File csvFileDir = temp.newFolder();
			addInstance(dataSource, 102, 10, "N", "null");
			CsvFileServerManager manager = startWriter(dataSource, csvFileDir, failure[0], failure[1]);
			try {
				waitUntil(() -> instance(dataSource, 102).startsWith("ERROR"));
			} finally {
				manager.shutdown();
			}
			// "ERROR YN": the file was packed but never sent.
			assertEquals("ERROR YN", instance(dataSource, 102));
			assertTrue(query(dataSource, "select error_message from itf_instances").contains(failure[2]));
			assertTrue(new File(csvFileDir, "CSV_WRITE/error/waitupload/B102_1.csv").isFile());
			assertFalse(new File(sftpRoot, "B102_1.csv").exists());
		}
	}
}
