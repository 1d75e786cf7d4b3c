/*
 * Runs once as a watchdog: it checks whether the local web server accepts a connection, whether
 * the MySQL database can be reached, and whether rows in AM_MONITOR_ERRORS have gone more than an
 * hour without polling, and mails an alert for each failure it finds. main loads settings from
 * system properties and conf files into static fields, then startThread runs the checks on a
 * worker thread and waits at most 360 seconds for it. The worker first sets up the SMTP session
 * and the shared JDBC Statement, because every later query and every alert depends on them. When
 * the checks hang, or more than half the monitors are stale, it can kill and restart the server
 * and its database through shell scripts. All output, including stack traces, is appended to a
 * fatal log file on each run.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendDCStoppedMail 
{
    /**
     * Single Statement shared by every query here, set only by createAndInitializeStmt. A new
     * query on one JDBC Statement closes its previous ResultSet, so queries must run strictly one
     * after another.
     */
    private static Statement stmt=null;
    /** Connection behind stmt, kept so that releaseAllResources can close it. */
    private static Connection con=null;

    /**
     * Template loaded once in main, from conf/fatalerrmail.html or the built-in default. sendEmail
     * fills a new copy each time, so the placeholders stay intact for later alerts.
     */
    private static String htmlMessage = "";

    /**
     * Port that checkUrlConnection probes; main replaces it from am.webserver.port. A value of "0"
     * makes sendEmail switch the link to https and the ssl.port system property.
     */
    private static String webServerPort = "9090";
    /**
     * MySQL host and port start at these defaults. readDatabaseParams replaces each one only when
     * the parsed JDBC URL contains it.
     */
    private static String mySQLPort = "13326";
    private static String webServerHost = "localhost";
    private static String mySQLHost = "localhost";
    /**
     * SMTP settings used both for the session and for the explicit connect in sendMessage. They
     * come from the SMTP.* system properties when SMTP.host is non-empty, otherwise from row ID=1
     * of AM_MAILSETTINGS. They keep these defaults if neither source supplies them.
     */
    private static String mailServerHost = "smtp";
    private static String mailServerPort = "25";
    private static String mailServerUsername = "";
    private static String mailServerPassword = "";


    /**
     * JavaMail session that sendMessage builds and sends messages from; each call to
     * initializeMailServerProps replaces it with a new one.
     */
    private static Session session = null;

    /**
     * True when the SMTP settings came from system properties. It decides whether the session is
     * built before the database connection, so a database failure can still be mailed, or after
     * it, because the settings are then read from the database.
     */
    private static boolean mailServerHostPortArgs = false;
    private static boolean mySQLPortArgs = false;

    private static String workPath = null;

    /**
     * Comma-separated recipient list that sendMessage splits; main replaces it with the to.emailid
     * system property.
     */
    private static String toEmailIds = "alerts@mail.example";
    /**
     * restartAM comes from the restartAM system property. restartMySQL comes from
     * am.mysqlport.check and decides whether a restart also stops the database on Windows or
     * deletes its socket file elsewhere.
     */
    private static boolean restartAM = false;
    private static boolean restartMySQL = true;
    
    private static String fromEmailId = "alerts@mail.example";
    
    /**
     * Set before a restart is launched, so startThread does not launch a second restart after
     * findDCStoppedMonitors already did.
     */
    private static boolean calledAMRestart = false;
    /**
     * Set by the worker when run finishes and by startThread before the hang alert. This makes the
     * hang alert go out at most once, and not at all if the worker has already finished.
     */
    private static boolean threadClosed = false;
    
    /**
     * Starts true and is cleared only when the connection fails, which makes the worker skip the
     * monitor queries that need stmt.
     */
    private static boolean connectedToMySQL = true;

    public static void main(String args[])
    {
        FileOutputStream outStr = null;
        PrintStream printStream = null;
        try
        {
            // args[0] is the working directory. The mail template and database_params.conf are
            // looked up beneath it, while logs and AMServer.properties sit under its parent
            // directory.
            String path = args[0];
            workPath = path;

            // createNewFile does nothing if the log already exists, and the true flag opens it for
            // appending, so each run writes below the previous ones.
            File file = new File(path+File.separator+".." + File.separator + "logs" + File.separator + "fatalLogs.txt");
            file.createNewFile();
            outStr = new FileOutputStream(file,true);
            printStream = new PrintStream(outStr);

            // From here on, every println and printStackTrace in the class, from either thread,
            // goes to the log file instead of the console.
            System.setOut(printStream);
            System.setErr(printStream);

            System.out.println(" ---------------------------------------------------- ");
            System.out.println((new Date())+ " : " + "Inside Main Method ");

            htmlMessage = getHTMLMailTpl(path);

            // SMTP.host and restartAM must be defined as system properties. An empty SMTP.host
            // selects the database mail settings. A missing one throws into the outer catch before
            // any check runs.
            fromEmailId = System.getProperty("from.emailid");
            toEmailIds = System.getProperty("to.emailid");

            if( ! (System.getProperty("SMTP.host")).equals("") )
            {
                mailServerHost = System.getProperty("SMTP.host");
                mailServerPort = System.getProperty("SMTP.port");
                mailServerUsername = System.getProperty("SMTP.username");
                mailServerPassword = System.getProperty("SMTP.password");
                mailServerHostPortArgs = true;
            }
            if((System.getProperty("restartAM")).equals("true"))
            {
                restartAM = true;
            }
            
            // Each conf read is guarded separately, so a failure in one keeps the other's values
            // and the defaults, and the checks still run.
            try
            {
                readAMServerPropsAndInitializeVars(path);        
            }
            catch(Exception e) { e.printStackTrace(); }
            
            try{
	            readDatabaseParams(path);
                }
            catch(Exception e) { e.printStackTrace(); }
            // The worker is a non-static inner class, so startThread needs an instance even though
            // all the state is static.
            SendDCStoppedMail sdc = new SendDCStoppedMail();
            sdc.startThread();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs after startThread returns, that is, after the worker has finished or been
            // interrupted at the 360-second limit.
            try
            {
                System.out.println((new Date())+ " : " + "Releasing all Resources");
                releaseAllResources(printStream,outStr);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private static void checkUrlConnection() 
    {
        try
        {
            // Only opens the connection, with a three-minute connect timeout, and reads no
            // response, so any server accepting the socket counts as up. It always probes
            // localhost, whatever webServerHost holds.
            URL toConnect = new URL("http://localhost:" + webServerPort);
            HttpURLConnection huc = (HttpURLConnection)toConnect.openConnection();
            huc.setConnectTimeout(180 * 1000);
            huc.connect();
        }
        catch(SocketTimeoutException soc)
        {
            // A timeout and any other failure, such as a refused connection, each send their own
            // alert text. Nothing is thrown back to the worker.
            System.out.println((new Date())+ " : " + "Unable to Connect to AppManager URL http://localhost:" + webServerPort + " . It's timed out while trying to connect to AppManager.");
            sendEmail("Unable to Connect to AppManager URL http://localhost:" + webServerPort + " . It's timed out while trying to connect to AppManager.");

            soc.printStackTrace();
        }
        catch(Exception e)
        {
            System.out.println((new Date())+ " : " + "Unable to Connect to AppManager URL http://localhost:" + webServerPort + " . AppManager is not running.");
            sendEmail("Unable to Connect to AppManager URL http://localhost:" + webServerPort + " . AppManager is not running.");

            e.printStackTrace();
        }
    }
	
	private static void readDatabaseParams(String path){
		
		File databaseParamsConf = new File(path+ File.separator+"conf"+File.separator+"database_params.conf");
		// Reset first so that a parse failure still leaves the local host; the port keeps its
		// previous value unless PORT is found.
		mySQLHost = "localhost";
		try{
		  
            com.adventnet.nms.util.DBParamsParser dbpp	=	com.adventnet.nms.util.DBParamsParser.getInstance(databaseParamsConf);
            String mysqlurl		=	dbpp.getURL();
    	    jdbc.CreateWebNmsDB obj		=	new jdbc.CreateWebNmsDB();
    	    // parseURL splits the JDBC URL into properties. Only HOST and PORT are used, and each
    	    // only when present.
    	    java.util.Properties prop  	=	obj.parseURL(mysqlurl);
    	  	String tempProperty		=	null;
    	  		
		  
    	  	if( ( tempProperty = prop.getProperty("HOST")) != null )
    	  	{
    	  	mySQLHost = tempProperty;
    	  	}
    	  	if( ( tempProperty = prop.getProperty("PORT")) != null )
    	  	{
    	  	mySQLPort = tempProperty;
    	  	}
		}
		catch(Exception e){
	        e.printStackTrace();
		}
	}

    private void startThread()
    {
        // Seconds the main thread waits for the worker; join takes milliseconds, so 360 becomes
        // 360000.
        int timeOut = 360;

        DBConnectAndSendMailThread thread = new DBConnectAndSendMailThread();
        thread.start();

        System.out.println((new Date())+ " : " + "New Thread Started ");

        long time = System.currentTimeMillis();
        try
        {
            thread.join(timeOut * 1000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // If the worker is still alive after the join, the checks have hung. Only in that case is
        // it interrupted and the hang alert and optional restart triggered.
        if(thread.isAlive() || System.currentTimeMillis() - time > timeOut)
        {
            boolean calledThreadInterrupt = false;
            try
            {
                if(thread.isAlive())
                {
                    calledThreadInterrupt = true;
                    System.out.println((new Date())+ " : " + "Thread did not return in Time. So calling Thread.Interrupt");
                    // interrupt does not wait for the worker to stop; the alert and restart below
                    // run straight away.
                    thread.interrupt();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                if(calledThreadInterrupt)
                {
                    // Skips the hang alert if the worker finished between the join and here, and
                    // sets the flag so the alert goes out only once.
                    if(!threadClosed)
                    {
                        threadClosed = true;
                        System.out.println((new Date())+ " : " + "Sending Email");
                        sendEmail("Process hanged while getting DC Stopped Monitors. Some fatal Error would have occured in Applications Manager.");
                    }
                    // calledAMRestart is already true if findDCStoppedMonitors launched a restart,
                    // which prevents launching a second one.
                    if(restartAM && !calledAMRestart)
                    {
                        calledAMRestart = true;
                        System.out.println((new Date())+ " : " + "Called Restarting Applications Manager");
                        restartApplicationsManager();
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            thread = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The step order in run matters, because the mail session and stmt are shared statics that
     * later steps need.
     */
    class DBConnectAndSendMailThread extends Thread
    {
        public void run()
        {
            // With SMTP settings from system properties, the session is ready before connecting,
            // so a database failure alert can be mailed. Otherwise the settings live in the
            // database and can only be read once stmt exists.
            if(mailServerHostPortArgs)
            {
                initializeMailServerProps();
            }
            createAndInitializeStmt();
            if(!mailServerHostPortArgs)
            {
                initializeMailServerProps();
            }
            // The URL check runs even when the database is unreachable. It handles its own
            // exceptions, so this catch only guards anything unexpected.
            try
            {
                checkUrlConnection();
            }
            catch(Exception e)
            {
            }
            try
            {
                // Without a connection stmt is null, so the monitor queries are skipped.
                if(connectedToMySQL)
                {
                    findDCStoppedMonitors();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Marks a normal finish so startThread will not send the hang alert.
            threadClosed = true;
        }
    }

    /**
     * Closes the log stream, then its PrintStream wrapper, then the shared Statement and its
     * Connection. Each close is guarded separately so one failure does not skip the rest.
     */
    private static void releaseAllResources(PrintStream printStream,FileOutputStream outStr)
    {
        if(outStr != null) { try { outStr.close(); } catch(Exception e) { e.printStackTrace(); } }
        if(printStream != null) { try { printStream.close(); } catch(Exception e) { e.printStackTrace(); } }
        if(stmt != null) { try { stmt.close(); } catch(Exception e) { e.printStackTrace(); } }
        if(con != null) { try { con.close(); } catch(Exception e) { e.printStackTrace(); } }
    }

    private static void initializeMailServerProps()
    {
        try
        {
            // Reads the database settings only when no system properties gave them; the password
            // is decoded inside the query. If there is no row or the query fails, the current
            // values remain, by default "smtp" and "25".
            if(!mailServerHostPortArgs)
            {
                String query = "select HOST,PORT,USERNAME,decode(PASSWORD,'<decode-key>') from AM_MAILSETTINGS where ID=1";
                ResultSet set = stmt.executeQuery(query);
                if(set.first())
                {
                    mailServerHost = set.getString(1);
                    // The port is read as an int and turned back into text, so a NULL column
                    // becomes "0".
                    mailServerPort = set.getInt(2)+"";
                    mailServerUsername = set.getString(3);
                    mailServerPassword = set.getString(4);
                }
                set.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Properties takes no null, so a setting that is missing (a system property not given or
        // a NULL column) is left out and JavaMail's default applies.
        Properties props = new Properties();
        if(mailServerHost != null) props.put("mail.smtp.host", mailServerHost);
        if(mailServerPort != null) props.put("mail.smtp.port", mailServerPort);
        if(mailServerUsername != null) props.put("mail.smtp.username", mailServerUsername);
        if(mailServerPassword != null) props.put("mail.smtp.password", mailServerPassword);
        props.put("mail.smtp.auth", "false");

        // Authentication is switched on only for a non-empty username; an empty string keeps
        // "false".
        if(mailServerUsername != null && mailServerUsername.length() > 0)
        {
            props.put("mail.smtp.auth", "true");
        }
        // getInstance creates a new Session from these props. Passing null means no Authenticator,
        // which is why sendMessage passes the username and password to connect itself.
        session = Session.getInstance(props, null);

        System.out.println((new Date())+ " : " + "Initialized SMTP Session ");
    }

    private static void createAndInitializeStmt()
    {
        Driver d = null;

        // The driver is loaded by class name and used directly through Driver.connect rather than
        // through DriverManager.
        String driverName = "org.gjt.mm.mysql.Driver";

        System.out.println((new Date())+ " : " + "Connecting to MySQL ...");

        try
        {
            // If loading fails, d stays null and the connect below throws, which is then handled
            // as a failed connection.
            d = (Driver)Class.forName( driverName ).newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String urlName = "jdbc:mysql://"+mySQLHost+":"+mySQLPort+ "/AMDB";
        Properties p1 =  new Properties();
        p1.put("user","root");
        p1.put("password","<db-password>");
        try
        {
            con = d.connect( urlName, p1);
            System.out.println((new Date())+ " : " + "Connected to MySQL Successfully");
            // Every later query runs through this Statement.
            stmt = con.createStatement();
        }
        catch(Exception e)
        {
            // A failure clears connectedToMySQL, so the worker skips the monitor queries, and an
            // alert is mailed with whatever session exists at that point.
            connectedToMySQL = false;
            System.out.println((new Date())+ " : " + "Unable to connect to AppManager MySQL. AppManager MySQL could be down.");
            sendEmail("Unable to connect to AppManager MySQL. AppManager MySQL could be down.");

            e.printStackTrace();
        }
    }

    private static void readAMServerPropsAndInitializeVars(String workingPath) throws Exception
    {
        File serverprop = new File(workingPath+File.separator+".." + File.separator + "conf" + File.separator + "AMServer.properties");
        Properties newprops = new Properties();
        try(FileInputStream in = new FileInputStream(serverprop)) { newprops.load(in); }
        // The web port is assigned before the MySQL flag is read. If am.mysqlport.check is
        // missing, the exception still leaves the new port in place; main logs it and restartMySQL
        // keeps its default true.
        webServerPort = newprops.getProperty("am.webserver.port");
        restartMySQL = newprops.getProperty("am.mysqlport.check").equals("true");
    }

    /**
     * Falls back to the plain-text default only on an IOException, such as a missing
     * conf/fatalerrmail.html.
     */
    private static String getHTMLMailTpl(String workingPath)
    {
        try
        {
            return getContentsAsString(workingPath+File.separator+"conf"+File.separator+"fatalerrmail.html");
        }
        catch(IOException io)
        {
            io.printStackTrace();
            return getDefaultMailTpl();
        }
    }

    /**
     * Plain-text template whose ~host~, ~port~, ~message~, ~rootcause~ and ~userinfo~ placeholders
     * are filled by replaceStdHeaders and sendEmail. It has no ~protocol~ placeholder, so its link
     * is written as http.
     */
    private static String getDefaultMailTpl()
    {
        String defaultInfo =   "\n *************************************************\n " ;
        defaultInfo = defaultInfo + "This alert is generated from Applications Manager running at http://~host~:~port~";
        defaultInfo = defaultInfo + "\n   Details of entities that invoked the action \n\n";
        defaultInfo = defaultInfo + "     Message               : ~message~ \n";
        defaultInfo = defaultInfo + "     Root Cause            : ~rootcause~ \n";
        defaultInfo = defaultInfo  + "     Additional information: ~userinfo~ \n";
        return defaultInfo;
    }

    /**
     * Reads the whole file into one array sized by its length and decodes it with the platform
     * default charset. The finally block closes the file whether reading succeeds or throws.
     */
    private static String getContentsAsString(String fileNameArg) throws IOException
    {
        RandomAccessFile rda =  null;
        try
        {
            rda = new RandomAccessFile(fileNameArg,"r");
            byte bt[] = new byte[(int) rda.length()];
            rda.readFully(bt);
            return (new String(bt));
        }
        finally
        {
            if(rda != null)
            {
                try
                {
                    rda.close();
                }
                catch(Exception ex){}
            }
        }
    }

    private static boolean findDCStoppedMonitors() throws Exception
    {
        int noOfErrMons = 0;
        int totalMons = 0;
        long currenttime = System.currentTimeMillis();
        String resIdList = null;
        // A monitor counts as stopped when its NEXT_POLL is more than an hour (3,600,000 ms) in
        // the past, compared as epoch milliseconds.
        long dcThreshtime = currenttime - 60*60*1000;

        System.out.println((new Date())+ " : " + "Collecting details Wheteher DC Stopped for Monitors");

        // Before counting, error rows of managed objects whose TYPE matches either LIKE pattern
        // are permanently deleted. They are therefore left out of both counts and out of the
        // alert.
        String deleteQuery = "delete "+
            "AM_MONITOR_ERRORS "+
            "from "+
            "AM_MONITOR_ERRORS,AM_ManagedObject "+
            "where "+
            "AM_MONITOR_ERRORS.RESOURCEID=AM_ManagedObject.RESOURCEID "+
            "and ( "+
            "AM_ManagedObject.TYPE like '%OpManager" + "-%' "+
            "OR AM_ManagedObject.TYPE like '%OpStor" + "-%')" ;

        stmt.execute(deleteQuery);

        ResultSet set2 = null;
        try
        {
            // totalMons counts all remaining rows. If this query fails it stays 0, which disables
            // the percentage test below.
            String totalQuery = "select count(*) from  AM_MONITOR_ERRORS";
            set2 = stmt.executeQuery(totalQuery);
            if(set2.next())
            {
                totalMons = set2.getInt(1);
                System.out.println((new Date())+ " : " + "Total Number Of Monitor is " + totalMons);
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        } 
        finally
        {
            set2.close();
        }

        String noOfErrMonQuery = "select count(*) from AM_MONITOR_ERRORS WHERE NEXT_POLL < " + dcThreshtime;
        ResultSet set1 = stmt.executeQuery(noOfErrMonQuery);
        if(set1.next())
        {
           noOfErrMons = set1.getInt(1);
        }
        set1.close();

        System.out.println((new Date())+ " : " + "Data Collection Stopped for " + noOfErrMons + " Monitor(s).");
        if((noOfErrMons > 0) && (totalMons > 0))
        {
           // Integer percentage of stale rows. For example, 6 of 10 gives 60: the summary alert is
           // sent, with an optional restart, and the method returns false. 5 of 10 gives 50, which
           // is not above 50, so the per-monitor list below is mailed instead.
           int errpercent = (noOfErrMons*100)/totalMons;
           String mailMessage = "Data collection stopped for " + noOfErrMons + " monitors in a total of " + totalMons + " monitors";
            if(errpercent > 50)
            {
                sendEmail(mailMessage);
                if(restartAM)
                {
                    System.out.println((new Date())+ " : " + "Going to Restart Applications Manager ");
                    calledAMRestart = true;
                    restartApplicationsManager();
                }
                return false;
            }
        }

       ResultSet set = null;

        // Same stale condition as the count. The ids are joined with commas, for example 12, 15
        // and 20 become "12,15,20", for the IN clause in sendMonitorErrorMail.
        String query= "select RESOURCEID from AM_MONITOR_ERRORS WHERE NEXT_POLL < " + dcThreshtime;
        try
        {
            set = stmt.executeQuery(query);
            while(set.next())
            {
                if(resIdList == null)
                {
                    resIdList = set.getString(1);
                }
                else
                {
                    resIdList = resIdList+","+set.getString(1);
                }
                noOfErrMons++;
            }
            if(resIdList != null)
            {
                System.out.println((new Date())+ " : " + "ResList =====>>>> " + resIdList);
            }
        }catch(Exception e){e.printStackTrace();}
        finally
        {
            set.close();
            try
            {
                // The list alert is sent from the finally block, so ids collected before a read
                // failure are still reported.
                if(resIdList != null)
                {
                    sendMonitorErrorMail(resIdList);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        // The result tells the list path (true) from the summary path (false); the worker ignores
        // it.
        return true;
    }
    
    private static void restartApplicationsManager() throws Exception
    {
        String osName = System.getProperty("os.name");
        // Windows is detected by the os.name prefix. Every script and file path below is relative
        // to the process's current working directory.
        boolean iswindows = (osName.startsWith("Windows") || osName.startsWith("windows"));
        Process p = null;
        if(iswindows)
        {
            if(restartMySQL)
            {
                System.out.println((new Date())+ " : " + "Calling Stop MySQL");
                // cmd /C runs the batch file and exits. The 3-second sleep gives the database time
                // to stop before the lock file is removed and the start script runs.
                String script = "cmd /C ."+File.separator+"bin"+File.separator+"stopMySQL.bat";
                try
                {
                    System.out.println((new Date())+ " : " + "Trying to stop mysql for  auto-restart");
                    Runtime.getRuntime().exec(script);
                    Thread.sleep(3000);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            File amLockFile = new File(".\\am.lock");
            if(amLockFile.exists())
            {
                amLockFile.delete();
            }
            System.out.println((new Date())+ " : " + "Deleted am.lock ");
            System.out.println((new Date())+ " : " + "Calling SatrtApplicationsManager.bat");
            // The start script runs with the sleep_start argument, and its standard output is
            // copied into the log line by line. This call therefore blocks until the script closes
            // its output.
            String script = "cmd /C ."+File.separator+".."+File.separator+"startApplicationsManager.bat sleep_start";
            try
            {
                p = Runtime.getRuntime().exec(script);
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
                String s = "";
                while((s=reader.readLine())!=null)
                {
                    System.out.println((new Date())+ " : " + s);
                }
                reader.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            System.out.println((new Date())+ " : " + "Terminating AM process");
            // sh -c is needed because the command uses backquote substitution and redirection. It
            // force-kills each process whose ps line contains both "working" and the current
            // directory, and writes errors to errorfile2.txt.
            String killCommand = "kill -9 `ps -auxwwwwwww|grep working|grep  \\`pwd\\`|awk '{ print $2 } '` > errorfile2.txt 2>&1";
            p = Runtime.getRuntime().exec( new String[] {"sh", "-c", killCommand });
            try
            {
                if(restartMySQL)
                {
                    // The socket and lock files are removed before starting again; the kill above
                    // is not waited for.
                    File mysqlsockfile = new File("./mysql/mysql.sock");
                    if(mysqlsockfile.exists())
                    {
                        mysqlsockfile.delete();
                    }
                    System.out.println((new Date())+ " : " + "Deleted MySql Sock");
                }
                File amLockFile = new File("./am.lock");
                if(amLockFile.exists())
                {
                     amLockFile.delete();
                }
                System.out.println((new Date())+ " : " + "Deleted am.lock ");
                System.out.println((new Date())+ " : " + "Called Start Applications Manager Script");
                String script = "sh ./../startApplicationsManager.sh sleep_start";
                // Here the start script runs detached: its output is not read and its exit status
                // is not checked.
                Runtime.getRuntime().exec(script);
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
        }
    }

    private static void sendMonitorErrorMail(String resIdList) throws Exception
    {
        String rootCause = null;
        // resIdList is inserted directly into the IN clause, so it must be the comma-separated id
        // list built by findDCStoppedMonitors. Ordering by TYPE groups monitors of the same type
        // together in the alert.
        String query = "select RESOURCENAME,DISPLAYNAME,TYPE,ERROR_MESSAGE from AM_ManagedObject,AM_MONITOR_ERRORS where AM_ManagedObject.RESOURCEID in("+resIdList+") and AM_ManagedObject.RESOURCEID=AM_MONITOR_ERRORS.RESOURCEID order by TYPE";
        int i = 1;
        ResultSet rs =stmt.executeQuery(query);
        while(rs.next())
        {
            // The header is added before the first row only. Each row adds a numbered HTML line,
            // for example "1) Display --> name ( type ) <br>". With no rows, rootCause stays null
            // and nothing is sent.
            if(i==1)
            {
                rootCause = "Data Collection stopped for the following Monitors. <br>";
            }
            rootCause = rootCause+" "+i+") "+rs.getString(2)+" --> "+rs.getString(1)+" ( "+rs.getString(3)+" ) <br>";
            i++;
        }
        if (rootCause!=null)
        {
            System.out.println((new Date())+ " : " + "Error Message "+rootCause);
            sendEmail(rootCause);
        }
    }

    private static void sendEmail(String message)
    {
        try
        {
            //fixed part
            String subject = "Alert from the Applications Manager";
            //variable part
            String rootCause = message;
            // replaceStdHeaders fills the fixed headings. The steps below then insert the root
            // cause, host, protocol and port into that copy.
            String htmlMess = replaceStdHeaders(htmlMessage);
            if(htmlMess != null)
            {
                String protocol="http";
                // A port of "0" switches the link to https and stores the ssl.port system property
                // in the field.
                if (webServerPort.equals("0")) {
                    protocol="https";
                    webServerPort = System.getProperty("ssl.port");
                }
                try
                {
                    // The local host name replaces the current value only when the lookup
                    // succeeds; otherwise the previous value, initially localhost, stays.
                    webServerHost = java.net.InetAddress.getLocalHost().getHostName();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // ~message~ receives the label "Root Cause", while ~rootcause~ receives the actual
                // alert text.
                String messagefilled = findReplace(htmlMess,"~message~","Root Cause");
                String rootcausefilled = findReplace(messagefilled,"~rootcause~",rootCause);
                String hostFilled = findReplace(rootcausefilled,"~host~",webServerHost);
                String protocolFilled = findReplace(hostFilled,"~protocol~",protocol);
                String portFilled = findReplace(protocolFilled,"~port~",webServerPort);
                htmlMess = portFilled;
            }
            // The raw message is passed on as well, to become the plain-text alternative.
            sendMessage(htmlMess, subject, message);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void sendMessage(String htmlMess, String subject, String message) throws Exception
    {
        System.out.println((new Date())+ " : " + "Inside Send Email");
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(fromEmailId));

        // Recipients are split on commas. An address that fails to parse is logged and its slot
        // stays empty; the empty slots are dropped before the recipients are set, so the good
        // addresses still get the mail.
        StringTokenizer toToken = new StringTokenizer(toEmailIds,",");

        InternetAddress addressTo[] = new InternetAddress[toToken.countTokens()];
        int position = 0;
        while (toToken.hasMoreTokens())
        {
            try
            {
               addressTo[position] = new InternetAddress(toToken.nextToken());
            }
           catch (javax.mail.internet.AddressException add)
           {
               System.out.println((new Date())+ " : " + "Invalid character encountered when parsing mail address["+add.getRef()+"] Only comma separated mail addresses allowed");
           }
            position++;
        }
        msg.setRecipients(javax.mail.Message.RecipientType.TO, java.util.Arrays.stream(addressTo).filter(java.util.Objects::nonNull).toArray(InternetAddress[]::new));

        msg.setSubject(subject, "UTF-8");
        msg.setSentDate(new Date());

        // "alternative" tells mail clients that the parts carry the same content and that the last
        // one, HTML when present, is preferred.
        Multipart multipart = new MimeMultipart("alternative");
        BodyPart messageBodyPart = new MimeBodyPart();

        messageBodyPart.setText(message);
        multipart.addBodyPart(messageBodyPart);

        // setContent replaces the text set above, so the plain part carries an explicit UTF-8
        // charset.
        messageBodyPart.setContent(message, "text/plain; charset=UTF-8");
        messageBodyPart.addHeader("Content-Transfer-Encoding", "base64");

        if(htmlMess != null)
        {
            messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(htmlMess, "text/html; charset=UTF-8");
            messageBodyPart.addHeader("Content-Transfer-Encoding", "base64");
            multipart.addBodyPart(messageBodyPart);
        }

        msg.setContent(multipart);
        msg.saveChanges();
        // Transport failures are logged here and not rethrown, so a failed send never stops the
        // remaining checks.
        javax.mail.Transport transport = null;
        try
        {
            transport = session.getTransport("smtp");
            // Host, user and password are passed explicitly because the session has no
            // Authenticator; the port comes from mail.smtp.port in the session properties.
            transport.connect(mailServerHost, mailServerUsername, mailServerPassword);
            transport.sendMessage(msg, msg.getAllRecipients());
            System.out.println((new Date())+ " : " + "Email Sent SuccessFully to "+toEmailIds);
        }
        catch(Exception ex)
        {
            System.out.println((new Date())+ " : " + "Unable to send Email");
            ex.printStackTrace();
        }
        finally
        {
            if(transport != null) { try { transport.close(); } catch(Exception e) { e.printStackTrace(); } }
        }
    }

    /**
     * Fills the template's fixed heading placeholders one after another, each step working on the
     * previous result. Placeholders it does not know are left for sendEmail. ~msg~ takes whatever
     * FormatUtil.getString returns for the key am.webclient.messages.
     */
    private static String replaceStdHeaders(String htmlTpl)
    {
        String topheading = findReplace(htmlTpl,"~topheading~","This is an auto generated e-mail triggered because fatal error has occured in ApplicationsManager.");
        String reasonHead = findReplace(topheading,"~reason~","Reasons");
        String rcHead = findReplace(reasonHead,"~msg~", com.adventnet.appmanager.util.FormatUtil.getString("am.webclient.messages"));
        String addInfoHead = findReplace(rcHead,"~addinfo~","Additional Information");
        String reportHead = findReplace(addInfoHead,"~reportby~","Reported by");
        String myTablehead = findReplace(reportHead,"~mytable~", " ");
        String userinfoStr = "This information has been generated by Applications Manager";
        String userinforpl = findReplace(myTablehead,"~userinfo~",userinfoStr);
        String productname = findReplace(userinforpl, "~product name~","Applications Manager");
        return productname;
    }

    /**
     * Replaces every occurrence from left to right without rescanning inserted text. For example,
     * findReplace("a~x~b~x~", "~x~", "1") builds "a1", then "a1b1", then appends the empty rest. A
     * find string that never occurs returns the input unchanged.
     */
    private static String findReplace(String str, String find, String replace)
   {
       String des = new String();

       while (str.indexOf(find)!=-1)
       {
           des+=str.substring(0,str.indexOf(find));
           des+=replace;

           str = str.substring(str.indexOf(find)+find.length());
       }
       des+=str;
       return des;
   }
}
