/*
 * Uploads local CSV files to one SFTP directory through JSch, using a password login and strict
 * host-key checking. Callers construct it, call connect, call csvFileUpload for each file and then
 * call disconnect. The sftp channel opened by connect is the state the other two methods rely on.
 * Each file is sent under a temporary name and renamed to its final name only after the transfer
 * finishes. Meanwhile the local file carries the same temporary suffix until the upload ends.
 */
package aurora.plugin.hcloud.csv;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class CsvSftpUpload {
	private ChannelSftp sftp;
	private String host;
	private String port;
	private String username;
	private String password;
	private String directory;

	/**
	 * 初始化sftp配置参数
	 * 
	 * @param host
	 * @param port
	 * @param username
	 * @param password
	 * @param directory
	 */
	public CsvSftpUpload(String host, String port, String username, String password, String directory) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		// Appends a slash unless the path already ends in / or \, so that later concatenation
		// forms valid paths: /data/in becomes /data/in/. An empty directory makes substring throw.
		if ("/".equals(directory.substring(directory.length() - 1, directory.length()))
				|| "\\".equals(directory.substring(directory.length() - 1, directory.length())))
			this.directory = directory;
		else
			this.directory = directory + "/";
	}

	/**
	 * 连接sftp服务器
	 * 
	 * @throws JSchException
	 */
	public void connect() throws JSchException {
		JSch jsch = new JSch();
		File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
		// known_hosts is loaded only when it exists. Because StrictHostKeyChecking is set to yes,
		// a host missing from that file makes sshSession.connect fail.
		if (knownHosts.isFile()) {
			jsch.setKnownHosts(knownHosts.getAbsolutePath());
		}
		jsch.getSession(username, host, new Integer(port));
		Session sshSession = jsch.getSession(username, host, new Integer(port));
		System.out.println("Session created.");
		sshSession.setPassword(password);
		Properties sshConfig = new Properties();
		sshConfig.put("StrictHostKeyChecking", "yes");
		sshSession.setConfig(sshConfig);
		sshSession.connect();
		System.out.println("Session connected.");
		System.out.println("Opening Channel.");
		Channel channel = sshSession.openChannel("sftp");
		channel.connect();
		sftp = (ChannelSftp) channel;
		System.out.println("Connected to " + host + ".");
	}

	/**
	 * 上传csv文件
	 * 
	 * @throws Exception
	 */
	public void csvFileUpload(String uploadFile) throws Exception {
		File oldFile = new File(uploadFile);
		String oldPath = oldFile.getAbsolutePath();
		// For 64_4.csv the temporary name is 64_4.csv.uploadtemp, and it is used both locally and
		// remotely.
		String uploadTempFileName = oldFile.getName() + ".uploadtemp";
		String uploadTempFilePath = oldFile.getParent() + "/" + uploadTempFileName;
		File uploadTempFile = new File(uploadTempFilePath);
		CsvFileTools.renameFile(oldFile, uploadTempFile);
		FileInputStream fileInput = new FileInputStream(uploadTempFile);

		try {
			sftp.cd(directory);
			sftp.put(fileInput, uploadTempFile.getName());
			fileInput.close();
			sftp.rename(directory + uploadTempFileName, directory + oldFile.getName());
		} catch (Exception e) {
			e.printStackTrace();
			fileInput.close();
			// On any failure the local file gets its original name back before the exception is
			// rethrown.
			CsvFileTools.renameFile(uploadTempFile, oldFile);
			throw e;
		}
		// Octal 770 is 504, which gives read, write and execute to owner and group and nothing to
		// others; chmod failures are ignored.
		int chmodInt = Integer.parseInt("770", 8);// 这个是权限
		try {
			sftp.chmod(chmodInt, directory + oldFile.getName());
		} catch (Exception e) {
			// 忽略权限修改失败
		}
		// The upload is already complete at this point, so this exception means only that the
		// local name could not be restored.
		if (!CsvFileTools.renameFile(uploadTempFilePath, oldPath)) {
			System.out.println("\u4e0a\u4f20\u5b8c\u6210\u540e\u672c\u5730\u66f4\u540d\u5931\u8d25\uff01");
			throw new SrmException("\u4e0a\u4f20\u5b8c\u6210\u540e\u672c\u5730\u66f4\u540d\u5931\u8d25\uff01");
		}
	}

	/**
	 * 关闭sftp连接服务器
	 * 
	 * @throws JSchException
	 */
	public void disconnect() throws JSchException {
		if (sftp != null) {
			// Does nothing if connect was never called or the channel is already closed.
			if (!sftp.isClosed()) {
				sftp.getSession().disconnect();
				sftp.disconnect();
				System.out.println("sftp disconnect\uff01");
			}
		}
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		String host = "172.20.0.125";
		String port = "22";
		String username = "sftp_user";
		String password = "<password>";
		String directory = "/u01/cloudtrain/cloudtrain/webRoot/csvfiles/waitingRead/BG000016_EBS1/";
		String uploadFile = "E:/workspace/aurora/S_CLOUD/CODE/webRoot/csvfiles/64_4.csv";

		CsvSftpUpload csvSftp = new CsvSftpUpload(host, port, username, password, directory);
		try {
			csvSftp.connect();// 连接
			csvSftp.csvFileUpload(uploadFile);// 上传文件
			csvSftp.disconnect();// 关闭连接
			System.out.println("result:::: !");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
