package gov.va.ccrs.helpers;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes the helpers' errors through log4j.
 */
public class LogHelper {
	private static final Logger _logger = Logger.getLogger(LogHelper.class);

	/**
	 * Log an exception with its stack trace at the given level.
	 * @param level
	 * @param ex
	 * @return void
	 */
	public static void Log(final Level level, final Exception ex) {
		_logger.log(level, ex.getMessage(), ex);
	}
}
