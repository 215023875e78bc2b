/*
 * A contract with three no-argument steps, save, errorFile and successFile; unlike ICsvFileReader,
 * it is not Runnable.
 */
package aurora.plugin.hcloud.csv;

public interface ICsvFileReaderDB
{
  
  /**
   * 改动上传接口记录内容到数据库
   */
  public void save();
  
  /**
   * 执行失败的文件处理
   */
  public void errorFile();
  
  /**
   * 执行成功的文件处理
   */
  public void successFile();

}
