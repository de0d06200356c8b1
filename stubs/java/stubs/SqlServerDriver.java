/*
 * Stand-in for SQL Server and its JDBC driver, for tests and tries on this machine only. It takes
 * jdbc:sqlserver://<server>;user=..;password=..;databaseName=.. and opens the H2 database
 * jdbc:h2:tcp://<server>/<databaseName> in its SQL Server mode. H2 needs an argument list in a
 * call escape, so "{call [dbo].[name]}" is handed on as "{call [dbo].[name]()}".
 */
package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class SqlServerDriver implements Driver {
	private static final String PREFIX = "jdbc:sqlserver://";

	static {
		try {
			DriverManager.registerDriver(new SqlServerDriver());
		} catch (final SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(final String url) {
		return url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(final String url, final Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		final String[] parts = url.substring(PREFIX.length()).split(";");
		final Map<String, String> values = new HashMap<>();
		for (int i = 1; i < parts.length; i++) {
			final String[] pair = parts[i].split("=", 2);
			values.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		final Connection h2 = DriverManager.getConnection("jdbc:h2:tcp://" + parts[0] + "/"
				+ values.get("databaseName") + ";MODE=MSSQLServer", values.get("user"), values.get("password"));
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					if (method.getName().equals("prepareCall")) {
						args[0] = ((String) args[0]).replaceFirst("^\\{call ([^(]*)\\}$", "{call $1()}");
					}
					try {
						return method.invoke(h2, args);
					} catch (final InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() {
		return Logger.getGlobal();
	}
}
