/*
 * Stand-in for the SFTP server, for tests and tries on this machine only: Apache MINA SSHD serves
 * one local folder (home "/") over SFTP on localhost, with password login for one user. The host
 * key is kept in the file <folder>.hostkey, so it stays the same from start to start.
 */
package stubs;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpServerStub {

	public static SshServer start(final int port, final String user, final String password, final Path folder)
			throws Exception {
		final SshServer server = SshServer.setUpDefaultServer();
		server.setHost("localhost");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(folder + ".hostkey")));
		server.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password.equals(p));
		server.setFileSystemFactory(new VirtualFileSystemFactory(folder.toAbsolutePath()));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.start();
		return server;
	}

	/** Arguments: port, user, password, folder. */
	public static void main(final String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
		Thread.sleep(Long.MAX_VALUE);
	}
}
