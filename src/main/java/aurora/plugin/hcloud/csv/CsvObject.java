/*
 * Collects the rows of one CSV table under a table code, either as raw string arrays checked
 * against the field count or as RECORD CompositeMaps keyed by field name. Field names must be set
 * before either add method runs, because both read fieldNames.length and fail on a null array. The
 * two add methods fill separate lists. getValueList and getValueArray see only addValueList rows,
 * and getValueStringArray sees only addValueArray rows.
 */
package aurora.plugin.hcloud.csv;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import uncertain.composite.CompositeMap;

/**
 * 处理csv文件的CSVReader返回值
 * 可进一步参与数据库操作
 */
public class CsvObject {
	//表名
	private String tableCode;
	// 字段名
	private String[] fieldNames;
	// 表中值
	private List<CompositeMap> valueList;
	private List<String[]> valueStringArray;
	public CsvObject(String tableCode){
		this.tableCode = tableCode;
		valueList = new LinkedList<CompositeMap>();
		valueStringArray = new LinkedList<String[]>();
	}
	
	/**
	 * 添加一行字符串数组
	 */
	public void addValueArray(String[] value) throws SrmException{
		if(value == null || value.length == 0){
			throw new SrmException("\u884c\u6570\u636e\u4e3a\u7a7a\uff01");
		}
		// Only rows shorter than the field list are rejected, and longer rows are stored
		// unchanged. With 5 fields, a 3-value row throws while a 7-value row is kept.
		if(value.length < this.fieldNames.length){
			String values = "";
			// The quoted values in the message are capped at ten, so a 12-value row checked
			// against 15 fields lists only its first 10.
			int length = value.length>10 ? 10 : value.length;
			for(int i=0;i<length;i++){
				values += "\"" + value[i] + "\",";
			}
			throw new SrmException("\u884c\u6570\u636e\u8bfb\u53d6\u683c\u5f0f\u9519\u8bef,fieldNames.length\uff1a"+this.fieldNames.length+"value.length\uff1a"+value.length+",\n \u524d\u5341\u5b57\u6bb5\u4e3a:\n" +values);
		}
		valueStringArray.add(value);
	}
	
	/**
	 * 添加一行值数据
	 * @param value
	 */
	public void addValueList(String[] value){
		CompositeMap valueMap = new CompositeMap("RECORD");
		for(int i=0;i < this.fieldNames.length;i++){
			try{
				// Values past the last field name are dropped. A shorter row raises
				// ArrayIndexOutOfBoundsException, which is printed along with both arrays and then
				// rethrown.
				valueMap.put(this.fieldNames[i],value[i]);
			}catch(ArrayIndexOutOfBoundsException e){// this.fieldNames.length > value.length
				System.out.println("this.fieldNames:"+this.getTableCode()+"::"+this.fieldNames.length);
				for(String n:this.fieldNames){
					System.out.print(n+",");
				}
				System.out.println();
				System.out.println("value:"+value.toString()+"::::"+value.length);
				for(String n:value){
					System.out.print(n+",");
				}
				throw e;
			}
		}
		valueList.add(valueMap);
	}
	
	public void setFieldNames(Object[] fieldNames) {
		this.fieldNames = new String[fieldNames.length];
		for(int i = 0; i < fieldNames.length; i++){
			// Each element is cast, so any element that is not a String throws ClassCastException.
			this.fieldNames[i] = (String)fieldNames[i];
		}
	}
	
	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}
	
	public String getTableCode() {
		return tableCode;
	}
	public List<String[]> getValueStringArray() {
		return valueStringArray;
	}
	public void setTableCode(String tableCode) {
		this.tableCode = tableCode;
	}

	public List<CompositeMap> getValueList() {
		return valueList;
	}
	
	/**
	 * 以数组形式返回值列表
	 * @return
	 */
	public CompositeMap[] getValueArray(){
		return valueList.toArray(new CompositeMap[0]);
	}

	public void setValueList(List<CompositeMap> valueList) {
		this.valueList = valueList;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args){
		// Only prints the name and parent of a fixed path; the file is neither read nor required
		// to exist.
		String filePath="E:\\workspace\\aurora\\EITF\\CODE\\webRoot\\csvfiles\\";
		String fileName = "124_972.csv";
		
		File f = new File(filePath+fileName);
		File parent = new File(f.getParent());
		System.out.println("getName:"+f.getName());
		System.out.println("getParent:"+f.getParent());
		System.out.println("parent:"+parent.getName());
	}
	
}
