package gov.va.ccrs.helpers;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;

/**
 * This is going to create the FTP connection.
 */
public class sFTPHelper {
	private static JSch _jsch = new JSch();
	private static String _sftpServer;
	private static String _sftpUser;
	private static String _sftpPassw;
	private static String _sftpPath;
	private static String _targetFolder;
	private static String _fileExt;
	private static String _sftpPort;
	private static String _sftpArchiveFolder;

	// Static block to load configuration properties globally once per class
	static {
		Properties prop = new Properties();
		InputStream input = null;
		try {
			input = new FileInputStream("config.properties");
			prop.load(input);
			_sftpServer = prop.getProperty("sftpServer");
			_sftpUser = prop.getProperty("sftpUser");
			_sftpPassw = prop.getProperty("sftpPassword");
			_sftpPath = prop.getProperty("sftpPath");
			_targetFolder = prop.getProperty("targetFolder");
			_fileExt = prop.getProperty("CompressfileExt");
			_sftpPort = prop.getProperty("sftpServerPort");
			_sftpArchiveFolder = prop.getProperty("sftpArchiveFolderPath");

		} catch (final IOException ex) {
			LogHelper.Log(Level.ERROR, ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (final IOException e) {
					LogHelper.Log(Level.ERROR, e);
				}
			}
		}
	}


	/**
	 * Close FTP session if it no longer in uses
	 * @param session
	 * @return void
	 */
	private static void closeSession(final Session session) {
		session.disconnect();
	}

	/**
	 * Open FTP channel.
	 * @param session
	 * @return Channel
	 * @throws JSchException
	 */
	private static Channel openChannel( final Session session) throws JSchException {

		final Channel channel = session.openChannel("sftp");
		channel.connect();
		return channel;
	}

	/**
	 * Close FTP channel. it will use it after the connection is finish.
	 * @param channel
	 * @return void
	 * @throws JSchException
	 */
	private static void closeChannel(final Channel channel) throws JSchException {
		channel.disconnect();
	}

	/**
	 * Cut file from remote path on FTP server to the archive folder.
	 * @param fileName
	 * @param sftpChannel
	 * @return void
	 * @throws SftpException
	 */
	private static void archiveFiles(final String fileName, final ChannelSftp sftpChannel) throws SftpException{

		// Archiving is skipped when the archive folder is blank, equals the source path, or is
		// root. This way a file is never renamed onto itself or into "/".
		if (_sftpArchiveFolder.trim().length() > 0 && !_sftpArchiveFolder.equals(_sftpPath) && !_sftpArchiveFolder.equals("/")) {


			final String remoteFolder = sftpChannel.getHome();
			// A slash is added only when the home directory lacks one. Path and file name are
			// joined directly, so _sftpPath and _sftpArchiveFolder need a trailing "/". With home
			// "/home/u", path "in/", archive "arch/" and file "a.zip", the file moves from
			// "/home/u/in/a.zip" to "/home/u/arch/a.zip".
			sftpChannel.cd(remoteFolder + (remoteFolder.endsWith("/") ? "" : "/") + _sftpPath);
			if(sftpChannel.stat(fileName) != null) {
			sftpChannel.rename(remoteFolder + (remoteFolder.endsWith("/") ? "" : "/") + _sftpPath + fileName,
							   remoteFolder + (remoteFolder.endsWith("/") ? "" : "/") + _sftpArchiveFolder + fileName);
			}
		}

	}
	/**
	 * Casts the opened channel to an sftp channel.
	 * @param channel
	 * @return ChannelSftp the channel as an sftp channel.
	 * @throws SftpException
	 */
	private static ChannelSftp opensFTPChannel(final Channel channel) throws SftpException {

		return (ChannelSftp) channel;

	}

	/**
	 * Downloads all matching files to the target folder and archives them on the server.
	 * @param sftpChannel
	 * @return void
	 * @throws SftpException
	 */
	@SuppressWarnings("unchecked")
	private static void getAllsFTPFiles(final ChannelSftp sftpChannel) throws SftpException {

		// When the path is "/", no cd happens and the listing runs in the current remote
		// directory.
		if (!_sftpPath.trim().equals("/")) {

			sftpChannel.cd(_sftpPath);
		}
		// For example, an extension of ".zip" lists "*.zip".
		final Vector<ChannelSftp.LsEntry> list = sftpChannel.ls("*" + _fileExt);
		for (final ChannelSftp.LsEntry entry : list) {
			// The target folder is joined without a separator, so it must end with one.
			sftpChannel.get(entry.getFilename(), _targetFolder + entry.getFilename());
			// Each file is moved right after its download. An SftpException stops the loop, but
			// files handled before it stay archived.
			archiveFiles(entry.getFilename(), sftpChannel);
		}


	}

	/**
	 * Once all the activities is completed it will close the ftp channel 
	 * @param sftpChannel
	 * @return void
	 */
	private static void exitsFTPChannel(final ChannelSftp sftpChannel) {

		sftpChannel.exit();
	}

	/**
	 * Delete all the files from the local target folder, or create the folder if it does not exist.
	 * @return void
	 * @throws IOException
	 */
	private static void removeFilesFromLocalFolder() throws IOException {
		final Path path = Paths.get(_targetFolder);
		if (Files.exists(path)) {
			// Only files are deleted; subdirectories are left in place. createDirectory needs the
			// parent folder to exist.
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}
			});
		} else
			Files.createDirectory(path);
	}


	/**
	 * Open FTP connection.
	 * @return Session
	 * @throws JSchException
	 */
	private static Session openSftpConnection() throws JSchException {
		Session session;
		if ((_sftpUser != null) && (_sftpServer != null) && (_sftpPassw != null) &&
				(_sftpUser.trim().length() > 0) && (_sftpServer.trim().length() > 0) && (_sftpPassw.trim().length() > 0)) {
			final Path knownHosts = Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts");
			// StrictHostKeyChecking is "yes", so a server that is not listed in known_hosts makes
			// connect() fail.
			if (Files.isRegularFile(knownHosts)) {
				_jsch.setKnownHosts(knownHosts.toString());
			}
			session = _jsch.getSession(_sftpUser, _sftpServer);
			session.setPassword(_sftpPassw);
			final Properties config = new Properties();
			config.put("StrictHostKeyChecking", "yes");
			session.setConfig(config);
			// When the port is blank, the JSch default port is used.
			if (_sftpPort.trim().length() > 0) {
				session.setPort(Integer.parseInt(_sftpPort));
			}
			session.connect();
		} else {
			throw new JSchException("The sFTP User, Password or Server name can't Empty");

		}
		return session;
	}

	/**
	 *This is the entry point of the FTP. it will call from other classes.
	 * @return void
	 */ 
	public static void getsFTPFiles() {

		Session session = null;
		try {


			// The local folder is cleared before connecting, so a failed connection leaves it
			// empty.
			removeFilesFromLocalFolder();
			session = openSftpConnection();

			final Channel channel = openChannel(session);
			final ChannelSftp sftpChannel = opensFTPChannel(channel);
			getAllsFTPFiles(sftpChannel);

			exitsFTPChannel(sftpChannel);
			closeChannel(channel);

		} catch (final IOException ex) {
			LogHelper.Log(Level.ERROR, ex);


		} catch (final JSchException ex) {
			LogHelper.Log(Level.ERROR, ex);

		} catch (final SftpException ex) {
			LogHelper.Log(Level.ERROR, ex);
		} finally {
			// The session is closed even after an error; the channel is closed only on the success
			// path.
			if (session != null && session.isConnected()) {
				closeSession(session);
			}
		}

	}

}
