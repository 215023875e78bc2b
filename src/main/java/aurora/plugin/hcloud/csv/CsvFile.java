/*
 * Loads one CSV export into memory and tracks where that file sits as it is moved between folders.
 * The constructor records the source file and its parent folder name, and works out the error and
 * success destinations through CsvFileTools. readFile then parses either the temp file, if one is
 * set, or the original. It fills headerMap from the header block and groups the rows that follow
 * under CsvObject instances. readStatus and errors record the outcome. errorFile and successFile
 * move currentFile and repoint it, and the temp, success and error setters also repoint it, so the
 * last of these calls decides what getCurrentFilePath returns.
 */
package aurora.plugin.hcloud.csv;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uncertain.composite.CompositeMap;

public class CsvFile {
	
	public static final String successStatus = "SUCCESS";
	public static final String failedStatus = "FAILED";
	public static final String errorFolderName = "error";
	public static final String successFolderName = "success";
	public static final String waitingReadName = "waitingRead";
	
	String			externalSystemFolderName;		// 外系统目录名称
	String			csvFileName;					// csv文件名称
	File			csvFile; 						// csv文件对象
	// 当前处理文件
	/*
	 * 1- 第一次打开，为csv文件本身<br/>
	 * 2- 传入导入失败文件之后变成错误文件<br/>
	 * 3- 传入导入成功文件之后变成正确文件  
	 */
	File 		currentFile; 
	/**
	 * When set, readFile parses this file instead of csvFile.
	 */
	File 		tempFile;
	File		successFile;					// 导入成功文件对象
	File		errorFile;						// 导入失败文件对象
	
	List<CsvObject> csvObjectList;				// 数据
	/**
	 * Stays null until readFile or addError runs.
	 */
	String			readStatus;					// 读取文件的结果状态  SUCCESS 或者是 FAILED
	List<String>	errors;						// 读取文件错误
	/**
	 * Filled from the rows between $HEADER$ and $HEADER_END$, with the first cell as key and the
	 * second as value.
	 */
	CompositeMap headerMap = new CompositeMap(); // 文件头
	
	public CsvFile(File csvFile, String rootFolderName){
		errors = new LinkedList<String>();
		csvObjectList = new LinkedList<CsvObject>();
		
		this.csvFile = csvFile;
		csvFileName = this.csvFile.getName();
		externalSystemFolderName = this.csvFile.getParentFile().getName();
		currentFile = this.csvFile;
		// Both destinations are derived from the original file before any move, so they do not
		// change when currentFile later moves.
		errorFile = CsvFileTools.getDesignatedFile(rootFolderName, currentFile, errorFolderName);
		successFile = CsvFileTools.getDesignatedFile(rootFolderName, currentFile, successFolderName);
		
	}
	
	public void readFile(){
		CSVReader reader = null;
		try{
			String absolutePath;
			// A temp file takes precedence over the original csv file.
			if(tempFile!=null){
				absolutePath = tempFile.getAbsolutePath();
			}else{
				absolutePath = csvFile.getAbsolutePath();
			}
			
			@SuppressWarnings("resource")
			Reader resourceReader = new FileReader(absolutePath);
			/**
			 * 注意，CSV文件导入的时候需要转义的都双引号处理
			 */
			reader = new CSVReader(resourceReader, ',', '"');
			String [] nextLine;
			boolean headerPointer = false;
			CsvObject currentCsvObject = null;
			// 等待读取
			while ((nextLine = reader.readNext()) != null) {
            	// nextLine[] is an array of values from the line
				if(nextLine[0]==null || nextLine.length<=0 || nextLine[0].isEmpty()){
					continue;
				}
								
				// The two marker rows only switch header mode on and off and are not stored
				// anywhere.
				if(nextLine[0].equals("$HEADER$")){
					headerPointer = true;
					continue;
				}
				
				if(nextLine[0].equals("$HEADER_END$")){
					System.out.println("头读取结束！");
					headerPointer = false;
					continue;
				}
				
				if(headerPointer){
					// Only the first two cells of a header row are used; any further cells are
					// ignored.
					headerMap.put(nextLine[0], nextLine[1]);
					continue;
				}
				
				// 处理Line Tag
				if(nextLine[0].equals("$LINETAG$")){
					System.out.println("LINETAG：" + nextLine[1]);
					currentCsvObject = new CsvObject(nextLine[1]);
					
					List<String> fieldNameList = new ArrayList<String>(Arrays.asList(nextLine));
					fieldNameList.remove(0); // 移除 $LINETAG$列
					fieldNameList.remove(0); // 移除 LineTag列
					String [] fieldNameArray = fieldNameList.toArray(new String[0]);
					currentCsvObject.setFieldNames(fieldNameArray);
					csvObjectList.add(currentCsvObject);
					continue;
				}
            	// A data row drops its first cell and adds the rest to the most recent $LINETAG$
            	// group. For example, "D,A1,5" adds [A1, 5].
            	List<String> valuesList = new ArrayList<String>(Arrays.asList(nextLine));
            	valuesList.remove(0); // 移除第一列
				String [] valuesArray = valuesList.toArray(new String[0]);
				currentCsvObject.addValueArray(valuesArray);
            }
			reader.close();
			// Set only when every row was read without an exception.
			readStatus = successStatus;
		}catch(IOException e) {
			e.printStackTrace();
			readStatus = failedStatus;
			errors.add(SrmException.getErrorInfoFromException(e));
			try{
				if(reader!=null){
					reader.close();
				}
			}catch(IOException e1){
				e1.printStackTrace();
				errors.add(SrmException.getErrorInfoFromException(e1));
			}
		}catch(Exception e){
			e.printStackTrace();
			errors.add(SrmException.getErrorInfoFromException(e));
			readStatus = failedStatus;
			try{
				reader.close();
			}catch(IOException e1){
				e1.printStackTrace();
				errors.add(SrmException.getErrorInfoFromException(e1));
			}
		}
	}
	
	/**
	 * 将文件移动到error目录
	 * @throws IOException 
	 */
	public void errorFile() throws IOException{
		// currentFile is repointed only if the move does not throw.
		CsvFileTools.renameFile(currentFile, errorFile);
		currentFile = errorFile;
	}
	
	/**
	 * 将文件移动到success目录
	 * @throws IOException 
	 */
	public void successFile() throws IOException{
		CsvFileTools.renameFile(currentFile, successFile);
		currentFile = successFile;
	}

	public String getExternalSystemFolderName() {
		return externalSystemFolderName;
	}

	public void setExternalSystemFolderName(String externalSystemFolderName) {
		this.externalSystemFolderName = externalSystemFolderName;
	}

	public String getCsvFileName() {
		return csvFileName;
	}

	public void setCsvFileName(String csvFileName) {
		this.csvFileName = csvFileName;
	}

	public File getCsvFile() {
		return csvFile;
	}

	public void setCsvFile(File csvFile) {
		this.csvFile = csvFile;
	}

	public File getCurrentFile() {
		return currentFile;
	}
	
	public String getCurrentFilePath(){
		return currentFile.getAbsolutePath();
	}

	public void setCurrentFile(File currentFile) {
		this.currentFile = currentFile;
	}
	
	public File getTempFile() {
		return tempFile;
	}

	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
		// Also makes the temp file the current one.
		this.currentFile = tempFile;
	}

	public File getSuccessFile() {
		return successFile;
	}

	public void setSuccessFile(File successFile) {
		this.successFile = successFile;
		// Also makes the success file the current one.
		this.currentFile = successFile;
	}

	public File getErrorFile() {
		return errorFile;
	}

	public void setErrorFile(File errorFile) {
		this.errorFile = errorFile;
		// Also makes the error file the current one.
		this.currentFile = errorFile;
	}

	public String getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(String readStatus) {
		this.readStatus = readStatus;
	}

	public List<String> getErrors() {
		return errors;
	}
	
	public String getError() {
		// Joins the messages, each followed by a newline; gives an empty string when there are no
		// errors.
		StringBuffer error = new StringBuffer();
		for(String e:errors.toArray(new String[0])){
			error.append(e + "\n");
		}
		return error.toString();
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}
	
	public void addError(String error){
		// Any added error marks the file as failed, even after a successful read.
		readStatus = failedStatus;
		errors.add(error);
	}
	
	public CsvObject[] getCsvObjectArray() {
		// Returns the groups in the order their $LINETAG$ rows appeared.
		return csvObjectList.toArray(new CsvObject[0]);
	}

	public CompositeMap getHeaderMap() {
		return headerMap;
	}

	public void setHeaderMap(CompositeMap headerMap) {
		this.headerMap = headerMap;
	}

	/**
	 * Demo that reads one fixed file and prints its header, each group's field names and rows,
	 * then the success and error destination paths.
	 */
	public static void main(String[] args) {
		String filePath = "E:\\devroot\\aurora\\EITF\\CODE\\webRoot\\csvfiles\\success\\";
		String fileName = "80_40.csv";
		CsvFile rc = new CsvFile(new File(filePath + fileName), "csvfiles");
		rc.readFile();
		System.out.println("rc.getReadStatus():::" + rc.getReadStatus());
		if(rc.getReadStatus()==failedStatus){
			System.out.println("读取失败");
			return;
		}
		
		System.out.println("HEADER:");
		Map<String, String> headerMap = rc.getHeaderMap();
		for(String key:headerMap.keySet()){
			System.out.println(key + "    " + headerMap.get(key));
		}
		
		for(CsvObject c:rc.getCsvObjectArray()){
			System.out.println(c.getTableCode() + ":" + c.getValueList().size());
			for(String fName:c.getFieldNames()){
				System.out.print(fName + "  ");
			}
			System.out.println();
			for(Map<String, String> values:c.getValueArray()){
				for(String key:values.keySet()){
					System.out.print(key + "=\"" + values.get(key) + "\"  ");
				}
				System.out.println();
			}						
		}
		
		System.out.println(rc.getSuccessFile().getAbsolutePath());
		System.out.println(rc.getErrorFile().getAbsolutePath());
	}

}
