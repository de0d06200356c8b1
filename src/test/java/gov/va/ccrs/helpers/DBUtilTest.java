/*
 * Runs DBUtil.getReport against an H2 TCP server in SQL Server mode, configured from the same
 * config.properties keys. The fixture holds a [dbo].[visits] table and a [dbo].[report] alias
 * returning its rows. Each test deletes the dated CSV, calls the helper, then checks the file and
 * that no extra server session is left open.
 */
package gov.va.ccrs.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBUtilTest {
	/**
	 * Expected file: the filePath folder, then the report.fileName value plus today's date as
	 * MMddyyyy and .csv, fixed when the class loads.
	 */
	private static final Path CSV = Paths.get(PropertiesHelper.getProperty("filePath"),
			PropertiesHelper.getProperty("report.fileName") + new SimpleDateFormat("MMddyyyy").format(new Date()) + ".csv");
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		final String host = PropertiesHelper.getProperty("sql.servername");
		// sql.servername must be host:port; only the part after the colon is used as the port, and
		// a value with no colon fails here.
		server = Server.createTcpServer("-tcpPort", host.split(":")[1], "-ifNotExists", "-baseDir", "./target/h2-test")
				.start();
		try (Connection db = open(); Statement st = db.createStatement()) {
			// The base directory keeps data between runs, so the fixture is rebuilt from nothing.
			st.execute("DROP ALL OBJECTS");
			st.execute("CREATE SCHEMA [dbo]");
			st.execute("CREATE TABLE [dbo].[visits](id INT, name VARCHAR(30))");
			try (PreparedStatement insert = db.prepareStatement("INSERT INTO [dbo].[visits] VALUES (?, ?)")) {
				insert.setInt(1, 1);
				insert.setString(2, "Ann");
				insert.executeUpdate();
				insert.setInt(1, 2);
				// A null name is expected back as an empty field.
				insert.setNull(2, Types.VARCHAR);
				insert.executeUpdate();
				insert.setInt(1, 3);
				// A comma, double quotes and CRLF, expected as one quoted field with each quote
				// doubled.
				insert.setString(2, "Lee, \"Jo\"\r\nx");
				insert.executeUpdate();
			}
			st.execute("CREATE ALIAS [dbo].[report] AS $$ ResultSet report(Connection c) throws SQLException {"
					+ " return c.createStatement().executeQuery(\"SELECT * FROM [dbo].[visits] ORDER BY id\"); } $$");
		}
	}

	private static Connection open() throws Exception {
		return DriverManager.getConnection("jdbc:h2:tcp://" + PropertiesHelper.getProperty("sql.servername") + "/"
				+ PropertiesHelper.getProperty("sql.databaseName") + ";MODE=MSSQLServer",
				PropertiesHelper.getProperty("sql.username"), PropertiesHelper.getProperty("sql.passowrd"));
	}

	/** Sessions open on the server besides the one that asks. */
	private static int otherSessions() throws Exception {
		try (Connection db = open();
				ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			// Subtract one for this counting connection itself.
			return rs.getInt(1) - 1;
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void writesProcedureRowsAsDatedCsv() throws Exception {
		Files.deleteIfExists(CSV);
		final int sessions = otherSessions();

		DBUtil.getReport("report", "report.fileName");

		// The header is the upper-case column names; every line ends with a trailing comma and
		// CRLF.
		assertEquals("ID,NAME,\r\n1,Ann,\r\n2,,\r\n3,\"Lee, \"\"Jo\"\"\r\nx\",\r\n", Files.readString(CSV));
		assertEquals(sessions, otherSessions());
	}

	@Test
	public void missingProcedureWritesNoFile() throws Exception {
		Files.deleteIfExists(CSV);
		final int sessions = otherSessions();

		// No routine named missing exists; the test expects no file and no leftover session.
		DBUtil.getReport("missing", "report.fileName");

		assertFalse(Files.exists(CSV));
		assertEquals(sessions, otherSessions());
	}
}
