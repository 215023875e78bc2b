/*
 * Stand-in for the SFTP server that the writer channel uploads to: Apache MINA SSHD on 127.0.0.1 with one
 * user and password, a root folder, and a host key kept in a file so that it stays the same between starts.
 */
package sftpserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpServerStandIn {

	/** Starts the server; port 0 takes a free port, which getPort() then tells. */
	public static SshServer start(int port, String user, String password, Path root, Path hostKeyFile)
			throws Exception {
		Files.createDirectories(root);
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKeyFile));
		server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
		server.start();
		return server;
	}

	/** Arguments: port user password rootFolder hostKeyFile. Runs until stopped. */
	public static void main(String[] args) throws Exception {
		SshServer server = start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]), Paths.get(args[4]));
		System.out.println("SFTP stand-in on 127.0.0.1:" + server.getPort() + ", root " + Paths.get(args[3]).toAbsolutePath());
		Thread.currentThread().join();
	}
}
