/*
 * Runs the program end to end against a local HttpServer started once for the class, using three
 * fixed URLs: one that works, one that answers 404 and one whose port refuses connections. Each
 * test writes its input into a temporary folder, runs CheckLinks or CheckLinksCore, and then reads
 * back the files or the writer. Output lines are compared as sets because worker threads can
 * finish in any order.
 */
package CheckLinks9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs through the program's own classes, against a server on 127.0.0.1 that answers 200 on
 * /ok and 404 elsewhere, a port with nothing listening and a malformed URL.
 */
public class CheckLinksTest {

  /**
   * Computed once, in the same yyyyMMdd form that CheckURL.setUrl stamps on each result.
   */
  static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
  static HttpServer server;
  static String ok;
  static String missing;
  static String refused;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port. A backlog of 0 takes the default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only /ok has a handler; HttpServer answers 404 for any path with no context, which gives the
    // missing URL.
    server.createContext("/ok", exchange -> {
      // A length of -1 sends the 200 with no body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    ok = "http://127.0.0.1:" + server.getAddress().getPort() + "/ok";
    missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
    // The socket takes a free port on the same address and is closed at once, so a later
    // connection there is refused and yields code 1.
    try (ServerSocket s = new ServerSocket(0, 1, server.getAddress().getAddress())) {
      refused = "http://127.0.0.1:" + s.getLocalPort() + "/";
    }
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  /** Runs the program on args as main does, but flushes through the core instead of exiting. */
  static void run(String... args) throws Exception {
    CheckLinks cl = new CheckLinks();
    cl.check(args);
    cl.clc.finish();
  }

  static Set<String> lines(File f) throws Exception {
    return new HashSet<>(Files.readAllLines(f.toPath()));
  }

  /**
   * Comparing as sets ignores order, and duplicate lines collapse into one.
   */
  static Set<String> set(String... lines) {
    return new HashSet<>(Arrays.asList(lines));
  }

  File write(String name, String... lines) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), Arrays.asList(lines));
    return f;
  }

  @Test
  public void checksEachLineOfAFileIntoAFile() throws Exception {
    File in = write("urls.txt", "a1|" + ok, "a2|" + missing, "a3|" + refused, "a4|notaurl",
                    "no-url");
    File out = new File(tmp.getRoot(), "results.txt");

    // The expected results are 0 for the working URL, the HTTP status 404, 1 for a refused
    // connection and 4 for a malformed URL. The line with no id separator gives no result.
    run("in:seq=" + in, "threads=2", "progress=0", "out:seq=" + out);

    assertEquals(set("a1|" + ok + "|" + TODAY + "|0", "a2|" + missing + "|" + TODAY + "|404",
                     "a3|" + refused + "|" + TODAY + "|1", "a4|notaurl|" + TODAY + "|4"),
                 lines(out));
  }

  @Test
  public void readsParametersFromAFileAndReportsWrongOnes() throws Exception {
    File in = write("urls.txt", "a1;" + ok);
    File out = new File(tmp.getRoot(), "results.txt");
    // Blanks around a parameter and empty lines are ignored, and delimiter=; sets the separator
    // for both the input and the output.
    File param = write("param.txt", "in:seq=" + in, "  progress=0 ", "", "delimiter=;",
                       "out:seq=" + out);

    run("param=" + param);
    assertEquals(set("a1;" + ok + ";" + TODAY + ";0"), lines(out));

    CheckLinks cl = new CheckLinks();
    assertEquals("out:seq=x should be in:{seq|db} or param",
                 cl.parseParameters(new String[] {"out:seq=x"}));
    assertEquals("wrong value of threads parameter",
                 cl.parseParameters(new String[] {"in:seq=a", "threads=two", "out:seq=b"}));
    assertEquals("out:seq=b should be in:pft",
                 new CheckLinks().parseParameters(new String[] {"in:db=a", "out:seq=b"}));
    assertEquals("absent value of param parameter", new CheckLinks().readParameters(""));
  }

  @Test
  public void coreChecksFromAReaderToAWriter() throws Exception {
    StringWriter out = new StringWriter();
    // The blank line between the two entries yields no result, so only two lines are expected.
    CheckLinksCore core = new CheckLinksCore(
        new CheckLinksInputReader(new StringReader("b1|" + ok + "\n\nb2|" + missing + "\n")),
        new CheckLinksOutputWriter(out), 2);

    core.checkURLs();
    core.finish();

    assertEquals(set("b1|" + ok + "|" + TODAY + "|0", "b2|" + missing + "|" + TODAY + "|404"),
                 set(out.toString().split("\n")));
  }

  @Test
  public void databaseKeepsTheNewestResultsOfEachId() throws Exception {
    File db = new File(tmp.getRoot(), "hist");
    String[] urls = {ok, missing, refused};

    // Three runs with out:maxocc=2 keep only the two newest results for each id, newest first. For
    // c1 that is refused then missing; the ok result is dropped.
    for (String url : urls) {
      File in = write("urls.txt", "c1|" + url, "c2|notaurl");
      run("in:seq=" + in, "progress=0", "out:db=" + db, "out:maxocc=2");
    }
    // This writer is opened without maxocc, so its result for c2 goes first and both earlier
    // notaurl occurrences stay.
    CheckLinksOutputDb clo = new CheckLinksOutputDb(db.getPath());
    clo.write("c2", "http://example.invalid/", "20260101", 3);
    clo.finish();

    // The stand-in's records, in the order the results came: one a line, fields tab-separated.
    assertEquals(set(
        "1=c1\t2=^u" + refused + "^d" + TODAY + "^s1\t2=^u" + missing + "^d" + TODAY + "^s404",
        "1=c2\t2=^uhttp://example.invalid/^d20260101^s3\t2=^unotaurl^d" + TODAY + "^s4"
            + "\t2=^unotaurl^d" + TODAY + "^s4"),
        lines(new File(db + ".rec")));
  }

  @Test
  public void databaseTakesAQuoteInAUrlButNotBothQuotes() throws Exception {
    CheckLinksOutputDb clo = new CheckLinksOutputDb(new File(tmp.getRoot(), "q").getPath());

    clo.write("d1", "http://h/it's", "20260101", 0);
    // A URL holding both quote characters is rejected with a CheckLinkException, and no record is
    // written for d2.
    assertThrows(CheckLinkException.class, () -> clo.write("d2", "http://h/'`", "20260101", 0));
    clo.finish();

    assertEquals(Arrays.asList("1=d1\t2=^uhttp://h/it's^d20260101^s0"),
                 Files.readAllLines(new File(tmp.getRoot(), "q.rec").toPath()));
  }

  @Test
  public void checksTheUrlsOfADatabaseThroughAFormat() throws Exception {
    File db = new File(tmp.getRoot(), "sites");
    // The second record has no field 1, so it gives no result. The format prints each URL, then '
    // | ', then the id.
    write("sites.rec", "1=site-a\t2=^u" + ok, "2=^u" + refused, "1=site-b\t2=^u" + missing);
    File out = new File(tmp.getRoot(), "results.txt");

    run("in:db=" + db, "in:pft=v2^u,' | ',v1/", "threads=2", "progress=0", "out:seq=" + out);

    assertEquals(set("site-a|" + ok + "|" + TODAY + "|0",
                     "site-b|" + missing + "|" + TODAY + "|404"), lines(out));
    CheckLinkException e = assertThrows(CheckLinkException.class,
        () -> new CheckLinks().check(new String[] {"in:db=" + new File(tmp.getRoot(), "none"),
                                                   "in:pft=v1", "out:seq=" + out}));
    // With no .rec file, opening the master file gives -209, and that code ends the exception
    // message.
    assertTrue(e.getMessage().endsWith("IsisSpaMf - r = -209"));
  }

  @Test
  public void diagnosticProgramTellsWorkingMissingAndRefused() throws Exception {
    // testHttpURLConnection is in the unnamed package, which this package cannot name.
    Class<?> test = Class.forName("testHttpURLConnection");
    // The diagnostic check gives the same codes as CheckURL: 0 for working, the status 404, and 1
    // for refused.
    for (Object[] expected : new Object[][] {{ok, 0}, {missing, 404}, {refused, 1}})
      assertEquals(expected[1], test.getMethod("check", String.class).invoke(null, expected[0]));
  }
}
