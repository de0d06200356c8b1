package example;

import gov.va.ccrs.helpers.DBUtil;
import gov.va.ccrs.helpers.sFTPHelper;

/**
 * Calls both helpers as a user's own code does. Arguments: stored procedure name, file-name key.
 */
public class HelpersExample {
	public static void main(final String[] args) {
		sFTPHelper.getsFTPFiles();
		DBUtil.getReport(args[0], args[1]);
	}
}
