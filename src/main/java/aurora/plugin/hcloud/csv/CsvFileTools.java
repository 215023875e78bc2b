/*
 * Finds CSV files under a folder tree and locks each one by renaming it to its name plus a
 * temporary suffix, so a claimed file no longer matches the suffix filter on the next scan.
 * getLockCsvFile lists matching files recursively through getListFiles and listFile. It then
 * renames files up to a limit with renameFile, which creates missing parent folders through
 * makeDir, and wraps each renamed file in a CsvFile built by reflection. getDesignatedFile maps a
 * file's path below a named root folder to the same sub-path under a chosen folder inside that
 * root.
 */
package aurora.plugin.hcloud.csv;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * CSV文件的加锁（重命名）、列举、移动与删除工具
 */
public class CsvFileTools {
	/**
	 * Creates missing ancestors first, top-down, through recursion; the mkdir result is not
	 * checked.
	 */
	public static void makeDir(File dir) {
		if (!dir.getParentFile().exists()) {
			makeDir(dir.getParentFile());
		}
		dir.mkdir();
	}

	public static boolean renameFile(String oldName, String newName)
			throws IOException {
		File oldFile = new File(oldName);
		File newFile = new File(newName);
		return renameFile(oldFile, newFile);
	}

	public static boolean renameFile(File f, String newName) throws IOException {
		return renameFile(f, (new File(newName)));
	}

	public static boolean renameFile(File f, File newFile) throws IOException {
		if (!newFile.getParentFile().exists()) {
			makeDir(newFile.getParentFile());
		}
		// An existing target is deleted first, so the rename can take its place.
		if (newFile.exists()) {
			newFile.delete();
		}
		if (f.renameTo(newFile)) {
			return true;
		}
		return false;
	}

	public static List<File> listFile(File f, String suffix, boolean isdepth) {
		List<File> fileList = new ArrayList<File>();
		// With isdepth true, directories are only descended into and never returned themselves;
		// with isdepth false a directory is treated like any file.
		if (f.isDirectory() && isdepth) {
			File[] t = f.listFiles();
			for (int i = 0; i < t.length; i++) {
				fileList.addAll(listFile(t[i], suffix, isdepth));
			}
			return fileList;
		}
		String filePath = f.getAbsolutePath();
		if (suffix != null) {
			// The suffix is the text after the last dot and is compared case-sensitively: "a.csv"
			// matches "csv", "a.CSV" does not, and a locked "a.csv.readtemp" yields "readtemp" and
			// is skipped.
			int begIndex = filePath.lastIndexOf(".");
			String tempsuffix = "";
			if (begIndex != -1) {
				tempsuffix = filePath
						.substring(begIndex + 1, filePath.length());
			}
			if (tempsuffix.equals(suffix)) {
				fileList.add(f);
			}
		} else {
			fileList.add(f);
		}

		return fileList;
	}

	public static List<File> getListFiles(String path, String suffix,
			boolean isdepth, int maxFileNum) {
		File file = new File(path);
		return listFile(file, suffix, isdepth);
	}

	/**
	 * Locks up to perReadFiles files under path by renaming them with
	 * tempSuffix, and wraps each locked file in an instance of csvFileClass.
	 */
	public static CsvFile[] getLockCsvFile(String path,
			String rootFolderName, String suffix, String tempSuffix,
			int perReadFiles, Class csvFileClass) {
		List<CsvFile> lockedFiles = new LinkedList<CsvFile>();
		int lockFiles = 0;
		List<File> allFiles = getListFiles(path, suffix, true,
				perReadFiles * 4);
		for (File f : allFiles) {
			if (lockFiles >= perReadFiles) {
				break;
			}
			// For example, with tempSuffix "readtemp", a.csv is renamed to a.csv.readtemp; a
			// failed rename leaves the file for a later pass.
			File tempFile = new File(f.getAbsolutePath() + "." + tempSuffix);
			try {
				if (renameFile(f, tempFile)) {
					lockFiles++;
					// csvFileClass must expose a public (File, String) constructor. It receives
					// the original file path, not the renamed one, which is attached afterwards
					// through setTempFile.
					Constructor constructor = csvFileClass.getConstructor(
							new Class[] { File.class, String.class });
					CsvFile cf = (CsvFile) constructor.newInstance(new Object[] {
							f, rootFolderName });
					cf.setTempFile(tempFile);
					lockedFiles.add(cf);
				} else {
					System.out.println("重命名失败:" + f.getName());
				}
			} catch (Exception e) {
				System.out.println("重命名失败:" + f.getName());
			}

		}
		return lockedFiles.toArray(new CsvFile[0]);
	}

	/**
	 * Synchronized on the CsvFileTools class, so callers of this overload lock files one at a
	 * time; it defaults the wrapper type to CsvFile.
	 */
	public synchronized static CsvFile[] getLockCsvFile(String path,
			String rootFolderName, String suffix, String tempSuffix,
			int perReadFiles) {
		return getLockCsvFile(path, rootFolderName, suffix, tempSuffix,
				perReadFiles, CsvFile.class);
	}

	/**
	 * Manual run: locks up to 10 csv files under a local folder and reads each one.
	 */
	public static void main(String[] args) {
		String filePath = "E:\\workspace\\aurora\\EITF\\CODE\\webRoot\\csvfiles\\";
		String fileName = "124_972.csv";
		String path = "E:\\workspace\\aurora\\S_CLOUD\\CODE\\webRoot\\csvfiles\\waitingRead";
		String suffix = "csv";
		String tempSuffix = "readtemp";
		int perReadFiles = 10;
		try {
			CsvFile[] csFiles = getLockCsvFile(path, "csvfiles", suffix,
					tempSuffix, perReadFiles, CsvFile.class);
			for (CsvFile cs : csFiles) {
				System.out.println(cs.getCurrentFile().getAbsolutePath());
				cs.readFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static File getDesignatedFile(String rootFolder, File currentFile,
			String designatedFolder) {
		String fileName = currentFile.getName();
		File cFile = currentFile;
		List<String> folders = new LinkedList<String>();
		// Walks up to the folder named rootFolder, collecting each parent name, the root's own
		// name included. If no such folder exists, it stops at the filesystem root.
		while (cFile.getParentFile() != null
				&& (!(cFile.getName().equals(rootFolder)))) {
			cFile = cFile.getParentFile();
			folders.add(cFile.getName());
		}
		// 将根文件夹下的子文件夹（如果存在）对应到指定文件夹下的子文件夹
		String dsFilePath = cFile.getAbsolutePath();// 根文件夹的绝对路径
		dsFilePath += "/" + designatedFolder;

		// 给新的文件添加指定文件夹下的子文件夹
		for (int i = folders.size() - 2; i >= 0; i--) {
			dsFilePath += ("/" + folders.get(i));
		}
		// 再增加文件名

		File dsFile = new File(dsFilePath + "/" + fileName);
		return dsFile;
	}

	// 删除已经读取完成的CSV文件
	public static void deleteCsvFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

}
