/*
 * Runs sFTPHelper.getsFTPFiles against a local SFTP stub that serves target/sftp-test as its root,
 * using the configured user and password. Before each test the served in folder holds two zips and
 * a text file, and the local target folder holds a stale zip; the two tests differ only in whether
 * the server's host key is listed in known_hosts.
 */
package gov.va.ccrs.helpers;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SftpServerStub;

public class sFTPHelperTest {
	private static final Path ROOT = Paths.get("target/sftp-test");
	private static final Path TARGET = Paths.get(PropertiesHelper.getProperty("targetFolder"));
	private static final String PORT = PropertiesHelper.getProperty("sftpServerPort");
	private static SshServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// This also creates target, which knownHosts needs for its temporary home folders.
		Files.createDirectories(ROOT);
		server = SftpServerStub.start(Integer.parseInt(PORT), PropertiesHelper.getProperty("sftpUser"),
				PropertiesHelper.getProperty("sftpPassword"), ROOT);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		try (Stream<Path> files = Files.walk(ROOT)) {
			// Only regular files under ROOT are removed; folders stay, and the host key file sits
			// beside ROOT, so the server key is unchanged.
			files.filter(Files::isRegularFile).forEach(f -> f.toFile().delete());
		}
		Files.createDirectories(ROOT.resolve("in"));
		Files.createDirectories(ROOT.resolve("archive"));
		Files.createDirectories(TARGET);
		Files.writeString(ROOT.resolve("in/a.zip"), "alpha");
		Files.writeString(ROOT.resolve("in/b.zip"), "beta");
		Files.writeString(ROOT.resolve("in/notes.txt"), "keep");
		Files.writeString(TARGET.resolve("stale.zip"), "old");
	}

	/** Points user.home at a new folder whose .ssh/known_hosts holds the given lines. */
	private static void knownHosts(final String lines) throws Exception {
		// A new temp folder per call keeps earlier host lines from carrying over.
		final Path home = Files.createTempDirectory(Paths.get("target"), "home");
		Files.createDirectories(home.resolve(".ssh"));
		Files.writeString(home.resolve(".ssh/known_hosts"), lines);
		System.setProperty("user.home", home.toString());
	}

	private static Set<String> names(final Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(f -> f.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	@Test
	public void downloadsMatchingFilesAndArchivesThem() throws Exception {
		// Known_hosts entry in bracketed host:port form for the non-default port, carrying the
		// stub's public key.
		knownHosts("[localhost]:" + PORT + " "
				+ PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");

		sFTPHelper.getsFTPFiles();

		// stale.zip is gone and notes.txt was not fetched.
		assertEquals(Set.of("a.zip", "b.zip"), names(TARGET));
		assertEquals("alpha", Files.readString(TARGET.resolve("a.zip")));
		assertEquals("beta", Files.readString(TARGET.resolve("b.zip")));
		assertEquals(Set.of("a.zip", "b.zip"), names(ROOT.resolve("archive")));
		assertEquals(Set.of("notes.txt"), names(ROOT.resolve("in")));
	}

	@Test
	public void unknownHostKeyDownloadsAndMovesNothing() throws Exception {
		// An empty known_hosts lists no key; the test expects the target emptied yet nothing
		// downloaded or moved on the server.
		knownHosts("");

		sFTPHelper.getsFTPFiles();

		assertEquals(Set.of(), names(TARGET));
		assertEquals(Set.of(), names(ROOT.resolve("archive")));
		assertEquals(Set.of("a.zip", "b.zip", "notes.txt"), names(ROOT.resolve("in")));
	}
}
