/*
 * Runs the reader channel end to end against the H2 EITF database. Files are moved into
 * csvfiles/waitingRead, and a CsvFileReaderServer started through the manager reads them, loads
 * the rows and moves each file to success or error. startAndWaitFor blocks until every file has a
 * final row in eitf_csv_files and every instance has the expected status. The tests then check
 * messages, loaded rows and folders. tearDown resets the manager's static deleteSuccessFile, which
 * would otherwise carry over into the next test.
 */
package aurora.plugin.hcloud.csv;

import static aurora.plugin.hcloud.csv.PluginTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 读取通道: 文件放入waitingRead后由插件读取入库, 移至success或error
 */
public class ReaderChannelTest {

	/**
	 * Two tables with three data rows in all (two PO_HEADER, one PO_LINE); the quoted "1,300" must
	 * reach the amount column as one value.
	 */
	static final String TABLES = "$LINETAG$,PO_HEADER,PO_NUMBER,AMOUNT\n1,PO-100,12.5\n2,PO-101,\"1,300\"\n"
			+ "$LINETAG$,PO_LINE,PO_NUMBER,ITEM\n1,PO-100,Bolt\n";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private DataSource dataSource;
	private File root;
	private CsvFileServerManager manager;

	@Before
	public void setUp() throws Exception {
		dataSource = openDatabase();
		root = temp.newFolder("csvfiles");
		new File(root, "waitingRead").mkdir();
	}

	@After
	public void tearDown() {
		manager.shutdown();
		CsvFileServerManager.deleteSuccessFile = false;
	}

	/**
	 * The password is the only variable in the header, so a wrong one makes the user lookup fail;
	 * end is the $END$ line, whose last number the reader compares with the rows it read.
	 */
	static String file(String password, String end) {
		return "$HEADER$\nBUSINESS_GROUP,BG1\nSYSTEM_CODE,EBS1\nUSER_NAME,admin\nPASSWORD," + password
				+ "\nINTERFACE_CATEGORY_CODE,PO\nINTERFACE_CODE,PO_IMPORT\nBATCH_NUM,B1\nSEG_NUM,1\n$HEADER_END$\n"
				+ TABLES + end;
	}

	/** 先写在别处再移入, 读取通道不会读到半个文件 */
	private void drop(String name, String content) throws Exception {
		File written = new File(temp.getRoot(), name);
		Files.write(written.toPath(), content.getBytes(StandardCharsets.UTF_8));
		Files.move(written.toPath(), new File(root, "waitingRead/" + name).toPath());
	}

	private void startAndWaitFor(int files, String deleteSuccessFile, String instanceStatus) throws Exception {
		CsvFileReaderServer reader = new CsvFileReaderServer(registry(dataSource));
		reader.setChannelCode("CSV_READ");
		reader.setCsvFileDir(new File(root, "waitingRead").getPath());
		reader.setRootFolderName("csvfiles");
		manager = start(registry(dataSource), deleteSuccessFile, reader);
		// Done when the count of SUCCESS or ERROR rows equals files and no instance has another
		// status, since query gives null when no row matches. With 3 files and "IMPORTED", it
		// waits for "3" and for all instances to be IMPORTED.
		waitUntil(() -> Integer.toString(files).equals(query(dataSource,
				"select count(*) from eitf_csv_files where status in ('SUCCESS', 'ERROR')"))
				&& query(dataSource, "select eitf_instance_id from eitf_instances where status <> '" + instanceStatus + "'") == null);
	}

	private String message(String fileName) throws Exception {
		// Gives "STATUS:handle_messages" for the named file, for example "SUCCESS:读取成功".
		return query(dataSource, "select status || ':' || handle_messages from eitf_csv_files where csv_file_name = '"
				+ fileName + "'");
	}

	@Test
	public void goodFileIsLoadedAndBadFilesGoToErrorWithTheirMessage() throws Exception {
		drop("good.csv", file("admin_pw", "$END$,2,3\n"));
		drop("counts.csv", file("admin_pw", "$END$,2,4\n"));
		drop("user.csv", file("wrong", "$END$,2,3\n"));
		// counts.csv claims 4 rows where 3 are read; user.csv fails at get_user_id, whose
		// exception text is checked below.
		startAndWaitFor(3, "false", "IMPORTED");

		assertTrue(new File(root, "success/waitingRead/good.csv").isFile());
		assertEquals("SUCCESS:读取成功", message("good.csv"));
		// Ordered by po_number, so PO-100 comes first; the amount 1,300 keeps its comma as text.
		assertEquals("PO-100/12.5 PO-101/1,300", query(dataSource, "select listagg(po_number || '/' || amount, ' ')"
				+ " within group (order by po_number) from eitf_po_headers"));
		assertEquals("PO-100/Bolt", query(dataSource, "select po_number || '/' || item from eitf_po_lines"));
		// The instance takes business group, system code and interface code from the good file's
		// header.
		assertEquals("BG1 EBS1 PO_IMPORT IMPORTED", query(dataSource, "select business_group || ' ' ||"
				+ " external_system_code || ' ' || interface_code || ' ' || status from eitf_instances"));

		assertTrue(new File(root, "error/waitingRead/counts.csv").isFile());
		assertEquals("ERROR:文件给定行数为：4,读取到行数为：3,两者有差异，请检查文件！\n", message("counts.csv"));
		assertTrue(new File(root, "error/waitingRead/user.csv").isFile());
		assertTrue(message("user.csv").startsWith("ERROR:"));
		assertTrue(message("user.csv").contains("No user matches the user name admin"));
		// Every dropped file has been moved out, whichever way it ended.
		assertEquals(0, new File(root, "waitingRead").list().length);
	}

	@Test
	public void successFileIsDeletedWhenDeleteSuccessFile() throws Exception {
		drop("good.csv", file("admin_pw", "$END$,2,3\n"));
		startAndWaitFor(1, "true", "IMPORTED");

		assertEquals("SUCCESS:读取成功", message("good.csv"));
		// 3 rows: two PO_HEADER rows plus one PO_LINE row.
		assertEquals("3", query(dataSource, "select (select count(*) from eitf_po_headers) + (select count(*) from eitf_po_lines)"));
		// With deleteSuccessFile "true", the success folder is never even created.
		assertFalse(new File(root, "success").exists());
		assertEquals(0, new File(root, "waitingRead").list().length);
	}

	/** 导入过程失败: 文件未被删除, 移至error */
	@Test
	public void failedImportRunMovesTheFileToErrorEvenWhenDeleteSuccessFile() throws Exception {
		// Dropping the alias makes the import call fail, so the instance stays NEW, which is why
		// the wait below expects "NEW"; the error message names the missing EITF_IMPORT_RUN.
		query(dataSource, "drop alias eitf_core_pkg.eitf_import_run");
		drop("good.csv", file("admin_pw", "$END$,2,3\n"));
		startAndWaitFor(1, "true", "NEW");

		assertTrue(new File(root, "error/waitingRead/good.csv").isFile());
		assertTrue(message("good.csv").startsWith("ERROR:"));
		assertTrue(message("good.csv").contains("EITF_IMPORT_RUN"));
	}
}
