/*
 * A Runnable contract that adds three no-argument steps: readFile, errorFile and successFile.
 */
package aurora.plugin.hcloud.csv;

public interface ICsvFileReader extends Runnable
{
  
  /**
   * 初始化配置csv接口文件信息
   */
  public void readFile();
  
  /**
   * 执行失败的文件处理
   */
  public void errorFile();
  
  /**
   * 执行成功的文件处理
   */
  public void successFile();

}
