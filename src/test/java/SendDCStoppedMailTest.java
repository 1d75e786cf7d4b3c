/*
 * Runs the SendDCStoppedMail program end to end in a separate JVM and checks what it mails, logs,
 * deletes and restarts. Before each test, setUp empties three database tables, starts a GreenMail
 * SMTP server with a login, copies stubs/home into a home directory for that test, and binds a
 * socket whose port is written as the web server port. Each test then seeds monitor rows or edits
 * config files and calls run, possibly more than once. It asserts on the received messages,
 * fatalLogs.txt, the remaining rows and the files left in home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs the watchdog as its users do: a java process started in working/ of a fresh copy of
 * stubs/home, against the private MariaDB from stubs/db.sh and a GreenMail SMTP server.
 */
public class SendDCStoppedMailTest
{
    /**
     * One hour in milliseconds, 3,600,000, used to set a monitor's next poll time two hours in the
     * past.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Holds the running test's method name, so each test gets its own home directory under
     * target/it.
     */
    @Rule public TestName name = new TestName();

    private GreenMail mail;
    /**
     * Stays open for the whole test, so the program sees the web port as reachable until a test
     * writes closedPort instead.
     */
    private ServerSocket web;
    private Connection db;
    private Path home;

    @Before
    public void setUp() throws Exception
    {
        db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:13326/AMDB?useSSL=false", "root", "<db-password>");
        for (String table : new String[] {"AM_MONITOR_ERRORS", "AM_ManagedObject", "AM_MAILSETTINGS"})
        {
            // Emptied so rows left by an earlier test cannot change the message and row counts
            // asserted here.
            db.createStatement().execute("delete from " + table);
        }
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        // Creates the login that matches the SMTP.username and SMTP.password defaults passed by
        // run.
        mail.setUser("watch@example.com", "watch", "secret");
        mail.start();
        web = new ServerSocket(0);
        home = Paths.get("target", "it", name.getMethodName()).toAbsolutePath();
        // Removes any tree left by an earlier build, so every test starts from an exact copy of
        // the stubs.
        deleteTree(home);
        Files.createDirectories(home.getParent());
        Path stubs = Paths.get("stubs", "home");
        try (Stream<Path> files = Files.walk(stubs))
        {
            // Files.walk lists each directory before its entries, and copying a directory creates
            // it empty, so parents exist before their files are copied.
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Files.copy(p, home.resolve(stubs.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        setWebPort(web.getLocalPort());
    }

    @After
    public void tearDown() throws Exception
    {
        mail.stop();
        web.close();
        db.close();
    }

    @Test
    public void webCheckMailsOnlyWhenThePortIsClosed() throws Exception
    {
        run();
        // With the port open, no mail is expected; only after closedPort is written does one
        // arrive.
        assertEquals(0, mail.getReceivedMessages().length);
        setWebPort(closedPort());
        run();
        assertEquals(1, mail.getReceivedMessages().length);
        assertTrue(text(mail.getReceivedMessages()[0]).endsWith(". AppManager is not running."));
    }

    @Test
    public void unreachableDatabaseIsMailed() throws Exception
    {
        write("working/conf/database_params.conf", "url=jdbc:mysql://localhost:" + closedPort() + "/AMDB\n");
        run();
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("Unable to connect to AppManager MySQL. AppManager MySQL could be down.", text(mail.getReceivedMessages()[0]));
    }

    @Test
    public void halfStaleAfterPurgeMailsTheNumberedList() throws Exception
    {
        long now = System.currentTimeMillis();
        monitor(1, "Orders DB", "MYSQL-DB-server", now - 2 * HOUR);
        monitor(2, "Web", "Apache-server", now);
        // A next poll of 0 is far in the past, yet only monitor 1 is listed and two of the four
        // error rows must remain after the run.
        monitor(3, "Router", "OpManager-Device", 0);
        monitor(4, "Filer", "OpStor-Storage", 0);
        run();
        assertEquals(1, mail.getReceivedMessages().length);
        // Each entry has the form "n) display name --> resource name ( type )", where the resource
        // name is "res" plus the id set by monitor.
        assertEquals("Data Collection stopped for the following Monitors. <br> 1) Orders DB --> res1 ( MYSQL-DB-server ) <br>",
            text(mail.getReceivedMessages()[0]));
        ResultSet left = db.createStatement().executeQuery("select count(*) from AM_MONITOR_ERRORS");
        left.next();
        assertEquals(2, left.getInt(1));
    }

    @Test
    public void moreThanHalfStaleMailsSummaryAndRestarts() throws Exception
    {
        monitor(1, "A", "MYSQL-DB-server", 0);
        // Two of three monitors are stale, more than half, so a one-line summary is expected
        // instead of the numbered list.
        monitor(2, "B", "MYSQL-DB-server", System.currentTimeMillis() - 2 * HOUR);
        monitor(3, "C", "Apache-server", System.currentTimeMillis());
        // Created only so the test can check that the restart path deletes them.
        write("working/am.lock", "");
        write("working/mysql/mysql.sock", "");
        run("-DrestartAM=true");
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("Data collection stopped for 2 monitors in a total of 3 monitors", text(mail.getReceivedMessages()[0]));
        Path started = home.resolve("logs/startApplicationsManager.log");
        // The restart runs in the background, so this polls up to 50 times 100 ms, about five
        // seconds, for its log.
        for (int i = 0; i < 50 && !Files.exists(started); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(read(started).contains("startApplicationsManager.sh sleep_start"));
        assertFalse(Files.exists(home.resolve("working/am.lock")));
        assertFalse(Files.exists(home.resolve("working/mysql/mysql.sock")));
        // Kills every process whose command line contains this test's home, so the started server
        // does not outlive the test.
        new ProcessBuilder("pkill", "-f", home.toString()).start().waitFor();
    }

    @Test
    public void emptySmtpHostTakesSettingsFromTheDatabase() throws Exception
    {
        // ENCODE stores the password encrypted with the given key, so the program must decode it
        // with that same key.
        PreparedStatement ps = db.prepareStatement("insert into AM_MAILSETTINGS values (1, ?, ?, ?, ENCODE(?, ?))");
        ps.setString(1, "127.0.0.1");
        ps.setInt(2, mail.getSmtp().getPort());
        ps.setString(3, "watch");
        ps.setString(4, "secret");
        ps.setString(5, "<decode-key>");
        ps.executeUpdate();
        setWebPort(closedPort());
        // An empty host and a port with no listener mean mail can only arrive if host, port and
        // login are read from AM_MAILSETTINGS.
        run("-DSMTP.host=", "-DSMTP.port=" + closedPort());
        assertEquals(1, mail.getReceivedMessages().length);
        assertTrue(log().contains("Email Sent SuccessFully"));
        // The second run checks that delivery still works when the stored row has no credentials.
        db.createStatement().execute("update AM_MAILSETTINGS set USERNAME = NULL, PASSWORD = NULL");
        run("-DSMTP.host=", "-DSMTP.port=" + closedPort());
        assertEquals(2, mail.getReceivedMessages().length);
    }

    @Test
    public void alertMailFillsTemplateUsesHttpsAndSkipsBadAddress() throws Exception
    {
        setWebPort(0);
        // Three recipients with one malformed address; the two received copies match the two valid
        // ones.
        run("-Dssl.port=8443", "-Dto.emailid=a@example.com,bad@@x,b@example.com");
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length);
        MimeMultipart parts = (MimeMultipart) got[0].getContent();
        assertEquals(2, parts.getCount());
        assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
        String html = (String) parts.getBodyPart(1).getContent();
        // No tilde may remain, so each one in the template must have been replaced.
        assertFalse(html, html.contains("~"));
        assertTrue(html, html.contains("<td>Messages</td>") && html.contains(":8443\">https://"));
        assertTrue(log().contains("parsing mail address[bad@@x]"));
    }

    @Test
    public void missingTemplateFallsBackToBuiltInText() throws Exception
    {
        // Without the template, the HTML part must be built from text inside the program.
        Files.delete(home.resolve("working/conf/fatalerrmail.html"));
        setWebPort(closedPort());
        run();
        MimeMultipart parts = (MimeMultipart) mail.getReceivedMessages()[0].getContent();
        String body = (String) parts.getBodyPart(1).getContent();
        assertTrue(body, body.contains("Root Cause            : Unable to Connect to AppManager URL"));
        assertFalse(body, body.contains("~"));
    }

    @Test
    public void runLogIsAppended() throws Exception
    {
        run();
        run();
        // Splitting on the marker gives one more piece than there are matches, so two runs give 3
        // pieces and a count of 2, which proves the log is appended to.
        assertEquals(2, log().split("Inside Main Method").length - 1);
    }

    /**
     * Uses the test's own JDK and classpath; extra options come after the defaults, and for a
     * repeated -D property the JVM keeps the last value.
     */
    private void run(String... extra) throws Exception
    {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Dfrom.emailid=watchdog@example.com");
        cmd.add("-Dto.emailid=ops@example.com");
        cmd.add("-DSMTP.host=127.0.0.1");
        cmd.add("-DSMTP.port=" + mail.getSmtp().getPort());
        cmd.add("-DSMTP.username=watch");
        cmd.add("-DSMTP.password=secret");
        cmd.add("-DrestartAM=false");
        for (String e : extra)
        {
            cmd.add(e);
        }
        cmd.add("SendDCStoppedMail");
        cmd.add(".");
        Process p = new ProcessBuilder(cmd).directory(home.resolve("working").toFile()).inheritIO().start();
        // The program must exit with 0 even when it sends mail or fails to reach the database.
        assertEquals(0, p.waitFor());
    }

    private void monitor(long id, String displayName, String type, long nextPoll) throws Exception
    {
        // Positional inserts: the values must follow each table's column order.
        PreparedStatement mo = db.prepareStatement("insert into AM_ManagedObject values (?, ?, ?, ?)");
        mo.setLong(1, id);
        mo.setString(2, "res" + id);
        mo.setString(3, displayName);
        mo.setString(4, type);
        mo.executeUpdate();
        PreparedStatement err = db.prepareStatement("insert into AM_MONITOR_ERRORS values (?, ?, ?)");
        err.setLong(1, id);
        err.setLong(2, nextPoll);
        err.setString(3, "no data");
        err.executeUpdate();
    }

    private static String text(MimeMessage m) throws Exception
    {
        // The first part is the plain-text part; the second is HTML.
        return (String) ((MimeMultipart) m.getContent()).getBodyPart(0).getContent();
    }

    private static int closedPort() throws Exception
    {
        // Binds a free port and closes it on return, leaving a port number with nothing listening
        // on it.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private void setWebPort(int port) throws Exception
    {
        // Replaces the whole file each time and always turns on the MySQL port check.
        write("conf/AMServer.properties", "am.webserver.port=" + port + "\nam.mysqlport.check=true\n");
    }

    private void write(String file, String content) throws Exception
    {
        // Parent directories such as working/mysql may not exist in the copied stubs.
        Files.createDirectories(home.resolve(file).getParent());
        Files.write(home.resolve(file), content.getBytes(StandardCharsets.UTF_8));
    }

    private String log() throws Exception
    {
        return read(home.resolve("logs/fatalLogs.txt"));
    }

    private static String read(Path p) throws Exception
    {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void deleteTree(Path p) throws Exception
    {
        if (Files.exists(p))
        {
            try (Stream<Path> files = Files.walk(p))
            {
                // Reverse order puts children before their parents, so each directory is already
                // empty when it is deleted.
                files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
