package gov.va.ccrs.helpers;

import java.io.FileWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;

public class DBUtil {
    /**
     * get the Sql connection 
     * @return
     */
    public static Connection getSQLConnection() throws Exception 
    {   
        // User and password are placed inside the URL string itself. A property that is not set is
        // formatted as the text "null".
        final String connectionURL = String.format("jdbc:sqlserver://%s;user=%s;password=%s;databaseName=%s",
                   PropertiesHelper.getProperty("sql.servername"),
                   PropertiesHelper.getProperty("sql.username"),
                   PropertiesHelper.getProperty("sql.passowrd"),
                   PropertiesHelper.getProperty("sql.databaseName"));
       
        return DriverManager.getConnection(connectionURL);
    }

   /**
    * return the value of the for field if the value is null return empty
    * @param rec
    * @param fieldName
    * @return
    * @throws Exception
    */
   public static String getDBValue(final ResultSet rec, final String fieldName) throws Exception
   {
       // A SQL NULL comes back as "", so NULL and an empty string look the same in the CSV output.
       return rec.getString(fieldName) != null ? rec.getString(fieldName) : "";
   }
   
   /**
    * create the header based on the query result set
    * @param rsmd
    * @return
    * @throws Exception
    */
   public static String createHeader(final ResultSetMetaData rsmd) throws Exception
   {
       final StringBuilder sBuffer = new StringBuilder();
       final int ColumnCount= rsmd.getColumnCount();
       // JDBC column indexes start at 1, so the loop runs from 1 to ColumnCount inclusive. Every
       // name gets a trailing comma, so columns A and B give "A,B,".
       for (int i =1; i <= ColumnCount; i++)
       {
        sBuffer.append(rsmd.getColumnName(i)).append(",");
       
       }
       return sBuffer.toString();
   }
   
   /**
    * this is going to build the csv file.
    * @param rsmd
    * @param rec
    * @return
    * @throws Exception
    */
   public static String addDetailLines(final ResultSetMetaData rsmd, final ResultSet rec) throws Exception
   {
       final StringBuilder sBuffer = new StringBuilder();
       
       
       final int ColumnCount= rsmd.getColumnCount();
       for (int i =1; i <= ColumnCount; i++)
       {
        final  String ColumnName = rsmd.getColumnName(i);
        // The value is looked up by column name, so the fields line up with the header order.
        // Under JDBC rules, a duplicated name resolves to the first matching column. A value with
        // a comma, quote or line break is quoted, its quotes doubled.
        final  String value = getDBValue(rec,ColumnName);
        sBuffer.append(value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value).append(",");
        
       
       }
       
       return sBuffer.toString();
   }
   
   /**
    * builds the path of the csv file
    * @param fileName
    * @return
    * @throws Exception
    */
   public static String buildFileName(final String fileName) throws Exception
   {
        // The stamp is eight digits with no separators. Two runs on the same day build the same
        // path.
        final  String dateStamp = new SimpleDateFormat("MMddyyyy").format(new Date());
        return String.format("%s/%s", PropertiesHelper.getProperty("filePath"),
                                                    PropertiesHelper.getProperty(fileName) + dateStamp + ".csv" ) ;
   }

   /**
    * this is going to get the data based on the store proc that pass in
    * @param storedProcName
    * @return
    * @throws Exception
    */
   public static ResultSet getData(final String storedProcName) throws Exception {
        Connection connect = null;
        CallableStatement callableStatement = null;
                        
        //get the connection of the DB
        connect = DBUtil.getSQLConnection();
        try
        {
        // The name is wrapped in the JDBC call escape inside [dbo].[...], so it is always resolved
        // in the dbo schema.
        final  String storedProcCallSql = "{call [dbo].[" + storedProcName + "]}";
        
        //hit the store proc
        callableStatement = connect.prepareCall(storedProcCallSql);
        // execute() returns false when the first result is an update count or there is none. Then
        // the connection is closed, null is returned and getReport writes no file. A returned
        // result set keeps its statement and connection open; getReport closes them.
        if (callableStatement.execute())
        {       
           return callableStatement.getResultSet();
        }
        }
        catch (final Exception e)
        {
            connect.close();
            throw e;
        }
        connect.close();
       return null;
   }
    
   public static void getReport(final String storedProcName, final String fileName) {
       try {   
                
           final ResultSet rec = getData(storedProcName);
           if (rec != null)
           {
               final ResultSetMetaData rsmd = rec.getMetaData();
               // Passing false makes the writer overwrite an existing file of the same name. The
               // writer, result set, statement and connection are closed in that order.
               try(Connection connect = rec.getStatement().getConnection(); Statement statement = rec.getStatement(); rec;
                   FileWriter writer = new FileWriter(buildFileName(fileName), false)) 
               {
                   
               //build the header
               writer.append(createHeader(rsmd));
               // Lines end with CRLF, after the header and after every data row.
               writer.write("\r\n");
               
               while (rec != null &&  rec.next())
               {
                   writer.append(addDetailLines(rsmd,rec));
                   writer.write("\r\n");
               }
               
                
               }
             
           
           }}
           catch (
                   final Exception e)
        {
       	                       
           // Every failure is logged and kept here, so the caller cannot tell whether a file was
           // written.
           LogHelper.Log(Level.ERROR, e);
        }
    }
    
}
