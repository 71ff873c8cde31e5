/*
 * Command-line probe that checks one URL a given number of times and prints the status of each
 * attempt, along with free memory before it. check folds the outcome into one integer: 0 when an
 * HTTP request returns 200 or a non-HTTP connection opens, the HTTP status code for any other HTTP
 * response, and one of the constants below for each kind of exception.
 */
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class testHttpURLConnection {

  public static final int CONNECTION_REFUSED = 1;
  public static final int CONNECTION_TIMED_OUT = 2;
  public static final int UNKNOWN_HOST_EXCEPTION = 3;
  public static final int MALFORMED_URL = 4;
  public static final int SSL_EXCEPTION = 5;
  public static final int NO_ROUTE_TO_HOST_EXCEPTION = 6;
  public static final int SOCKET_EXCEPTION = 7;
  public static final int FILE_NOT_FOUND_EXCEPTION = 8;
  public static final int IO_EXCEPTION = 9;
  public static final int CONNECTION_RESET_BY_PEER = 10;
  public static final int UNKNOWN = 100;

  /**
   * Catch order matters because several exceptions extend others: ConnectException and
   * NoRouteToHostException are SocketExceptions, and those, UnknownHostException,
   * MalformedURLException, SSLException and FileNotFoundException are all IOExceptions, so each
   * specific case has to come before its parent.
   */
  public static int check(String url) {
    int result = 0;
    URLConnection connection = null;
    try {
      System.out.println("url = " + url + " freeMem = " + Runtime.getRuntime().freeMemory());
      connection = new URL(url).openConnection();
      // getResponseCode sends the request itself, so the later connect call on an already
      // connected connection is ignored.
      if (connection.getClass().getName().endsWith("HttpURLConnection")) {
        result = ((HttpURLConnection)connection).getResponseCode();
        if (result == 200) {
          result = 0;
          connection.connect();
        }
      }
      else {
        result = 0;
        connection.connect();
      }
    } catch(java.net.ConnectException e) {
      String es = e.toString();
      if (es != null) {
        // The refused/timed-out split depends on the message text; any ConnectException without
        // "Connection refused" counts as a timeout.
        if (es.contains("Connection refused"))
          result = CONNECTION_REFUSED;
        else
          result = CONNECTION_TIMED_OUT;
      }
    } catch(java.net.UnknownHostException e) {
      result = UNKNOWN_HOST_EXCEPTION;
    } catch(java.net.MalformedURLException e) {
      result = MALFORMED_URL;
    } catch(javax.net.ssl.SSLException e) {
      result = SSL_EXCEPTION;
    } catch(java.net.NoRouteToHostException e) {
      result = NO_ROUTE_TO_HOST_EXCEPTION;
    } catch(java.net.SocketException e) {
      System.err.println("\n" + e.getClass().getName() + "\n" +
                       e.getMessage());
      // Matches only when the message begins with the 24 characters of Connection reset by peer.
      if (e.getMessage() != null && e.getMessage().regionMatches(0,"Connection reset by peer",0,24))
        result = CONNECTION_RESET_BY_PEER;
      else
        result = SOCKET_EXCEPTION;
    } catch(java.io.FileNotFoundException e) {
      result = FILE_NOT_FOUND_EXCEPTION;
    } catch(java.io.IOException e) {
      result = IO_EXCEPTION;
    } catch(Exception e) {
      System.err.println("\n" +
                         e.getClass().getName() + "\n" +
                         e.getMessage());
      System.err.println("url = " + url);
      e.printStackTrace();
      result = UNKNOWN;
    } finally {
      // Releases the socket of each check, so repeated checks do not pile connections up.
      if (connection instanceof HttpURLConnection)
        ((HttpURLConnection)connection).disconnect();
    }
    return result;
  } 
  
  public static void usage() {
    System.err.println("usage: testHttpURLConnection <url> <times>");
    System.exit(1);
  }

  public static void main(String args[]) throws Exception {
    String url = null;
    int times = 0;
    int status = 0;
    
    // Fewer than two arguments prints usage and exits with status 1; a non-numeric count throws
    // NumberFormatException out of main.
    if (args.length < 2)
      testHttpURLConnection.usage();
    url = args[0];
    times = Integer.parseInt(args[1]);
    for (int i = 0; i < times; i++) {
      status = testHttpURLConnection.check(url);
      System.out.println(i + " status = " + status);
    }
  }

}
