/*
 * Checks how CsvFile reads a locked CSV file and moves it, with no database involved. lockOne
 * writes one file under csvfiles/waitingRead/EBS1 and locks it through
 * CsvFileTools.getLockCsvFile, which renames it with the readtemp suffix. It then parses the file
 * with readFile. Each test checks the read status and parsed content, then calls successFile or
 * errorFile and asserts where the file ended up under the temporary root.
 */
package aurora.plugin.hcloud.csv;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 不经数据库读取CSV接口文件: CsvFileTools.getLockCsvFile 与 CsvFile
 */
public class CsvFileTest {

	/**
	 * A fresh folder per test, deleted afterwards, so every test starts from an empty csvfiles
	 * tree.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private CsvFile lockOne(String content) throws Exception {
		File dir = temp.newFolder("csvfiles", "waitingRead", "EBS1");
		Files.write(new File(dir, "a.csv").toPath(), content.getBytes(StandardCharsets.UTF_8));
		// The lock call gets the waitingRead folder and the root folder name, and still finds
		// a.csv one level down in EBS1; the asserts show that locking means renaming a.csv to
		// a.csv.readtemp.
		CsvFile[] files = CsvFileTools.getLockCsvFile(dir.getParentFile().getPath(), "csvfiles", "csv", "readtemp", 10);
		assertEquals(1, files.length);
		assertFalse(new File(dir, "a.csv").exists());
		assertTrue(new File(dir, "a.csv.readtemp").isFile());
		files[0].readFile();
		return files[0];
	}

	@Test
	public void readsHeaderAndTablesAndMovesTheFileToSuccess() throws Exception {
		CsvFile csvFile = lockOne("$HEADER$\nUSER_NAME,admin\nINTERFACE_CODE,PO_IMPORT\n$HEADER_END$\n"
				+ ReaderChannelTest.TABLES);

		assertEquals(CsvFile.successStatus, csvFile.getReadStatus());
		assertEquals("admin", csvFile.getHeaderMap().get("USER_NAME"));
		assertEquals("PO_IMPORT", csvFile.getHeaderMap().get("INTERFACE_CODE"));
		CsvObject[] tables = csvFile.getCsvObjectArray();
		assertEquals("PO_HEADER", tables[0].getTableCode());
		assertEquals(Arrays.asList("PO_NUMBER", "AMOUNT"), Arrays.asList(tables[0].getFieldNames()));
		// Row 1 is the second PO_HEADER row: its leading row number is not kept as a value, and
		// the quoted "1,300" stays one value, comma included.
		assertEquals(Arrays.asList("PO-101", "1,300"), Arrays.asList(tables[0].getValueStringArray().get(1)));
		assertEquals("PO_LINE", tables[1].getTableCode());
		assertEquals(Arrays.asList("PO-100", "Bolt"), Arrays.asList(tables[1].getValueStringArray().get(0)));

		csvFile.successFile();
		// On success, "success" is inserted right after the root folder name, the rest of the path
		// is kept, and the readtemp suffix is gone: waitingRead/EBS1/a.csv.readtemp becomes
		// csvfiles/success/waitingRead/EBS1/a.csv.
		assertEquals(new File(temp.getRoot(), "csvfiles/success/waitingRead/EBS1/a.csv"), csvFile.getCurrentFile());
		assertTrue(csvFile.getCurrentFile().isFile());
	}

	@Test
	public void rowShorterThanItsLineTagFailsTheReadAndMovesTheFileToError() throws Exception {
		// The PO_HEADER line tag names two fields, but row "1,PO-100" carries only one value after
		// its row number, so the read fails.
		CsvFile csvFile = lockOne("$HEADER$\nUSER_NAME,admin\n$HEADER_END$\n$LINETAG$,PO_HEADER,PO_NUMBER,AMOUNT\n1,PO-100\n");

		assertEquals(CsvFile.failedStatus, csvFile.getReadStatus());
		assertTrue(csvFile.getError().contains("fieldNames.length\uff1a2value.length\uff1a1"));
		csvFile.errorFile();
		assertEquals(new File(temp.getRoot(), "csvfiles/error/waitingRead/EBS1/a.csv"), csvFile.getCurrentFile());
		assertTrue(csvFile.getCurrentFile().isFile());
	}
}
