/*
 * A Runnable contract that holds a CsvIneterfaceTableMap and a channel code through getter and
 * setter pairs, plus a no-argument shutdown.
 */
package aurora.plugin.hcloud.csv;

public interface ICsvFileServer extends Runnable {
/**
 * 准备服务端参数值
 * @return
 */
  public CsvIneterfaceTableMap getInterfaceTableMap();	  
  
  public void setInterfaceTableMap(CsvIneterfaceTableMap interfaceTableMap);
	
  public String getChannelCode();

  public void setChannelCode(String channelCode); 

  public void shutdown();
}
