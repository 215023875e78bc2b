/*
 * Checked exception that carries only a message, plus a helper that turns any exception's stack
 * trace into text.
 */
package aurora.plugin.hcloud.csv;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 插件自身的业务异常,错误信息记录到文件或实例的错误消息中
 */
public class SrmException extends Exception {

	private static final long serialVersionUID = 1L;

	public SrmException(String message) {
		super(message);
	}

	/**
	 * 以文本形式返回异常的堆栈信息
	 */
	public static String getErrorInfoFromException(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// Flushing pushes buffered output into the StringWriter before it is read.
		pw.flush();
		return sw.toString();
	}
}
