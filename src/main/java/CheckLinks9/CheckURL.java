package CheckLinks9;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import javax.net.ssl.SSLException;

/**
 * A worker thread of CheckLinksCore: it waits for a URL from setUrl, checks it and goes free
 * again, keeping the result in its UrlElement until the next setUrl.
 */
public class CheckURL extends Thread {

  static final int CONNECTION_REFUSED = 1;
  static final int CONNECTION_TIMED_OUT = 2;
  static final int UNKNOWN_HOST_EXCEPTION = 3;
  static final int MALFORMED_URL = 4;
  static final int SSL_EXCEPTION = 5;
  static final int NO_ROUTE_TO_HOST_EXCEPTION = 6;
  static final int SOCKET_EXCEPTION = 7;
  static final int FILE_NOT_FOUND_EXCEPTION = 8;
  static final int IO_EXCEPTION = 9;
  static final int CONNECTION_RESET_BY_PEER = 10;
  static final int UNKNOWN = 100;

  /**
   * The result of one check: status is true when the URL works, otherwise error holds the HTTP
   * status or one of the codes above; date is the day of the check, yyyyMMdd.
   */
  public static class UrlElement {
    String id;
    String url;
    String date;
    boolean status;
    int error;
  }

  CheckLinksCore core;
  volatile UrlElement ue;
  volatile boolean free;
  volatile boolean finishing;
  volatile boolean finished;

  public CheckURL(CheckLinksCore core) {
    this.core = core;
    ue = new UrlElement();
    free = true;
  }

  /**
   * Hands the worker its next URL; id, url and date are set before it returns, and the worker is
   * busy from then until the result is complete.
   */
  public synchronized void setUrl(String url, String id) {
    UrlElement e = new UrlElement();

    e.id = id;
    e.url = url;
    e.date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    ue = e;
    free = false;
    notifyAll();
  }

  public UrlElement getUrlElement() {
    return ue;
  }

  public boolean isFree() {
    return free;
  }

  public boolean isFinished() {
    return finished;
  }

  /**
   * Ends the thread once its current check, if any, is over.
   */
  public synchronized void finish() {
    finishing = true;
    notifyAll();
  }

  public void run() {
    try {
      while (true) {
        synchronized (this) {
          while (free && !finishing)
            wait();
        }
        if (finishing)
          break;
        // The lock is not held here, so setUrl and finish never wait for a check.
        try {
          check(ue);
        } catch (OutOfMemoryError e) {
          ue.error = UNKNOWN;
          core.setShouldWait();
        }
        free = true;
      }
    } catch (InterruptedException e) {
    } finally {
      finished = true;
    }
  }

  /**
   * Opens the URL: HTTP 200, or a non-HTTP URL that connects, works; the connection is released
   * after.
   */
  void check(UrlElement e) {
    URLConnection uc = null;

    try {
      uc = new URL(e.url).openConnection();
      if (uc instanceof HttpURLConnection) {
        e.error = ((HttpURLConnection)uc).getResponseCode();
        e.status = (e.error == 200);
      }
      else {
        uc.connect();
        uc.getInputStream().close();
        e.status = true;
      }
    } catch (Exception x) {
      e.error = errorCode(x);
    } finally {
      if (uc instanceof HttpURLConnection)
        ((HttpURLConnection)uc).disconnect();
    }
  }

  /**
   * The code of a failed check, the same as testHttpURLConnection gives.
   */
  static int errorCode(Exception x) {
    String message = String.valueOf(x.getMessage());

    if (x instanceof ConnectException)
      return message.contains("Connection refused") ? CONNECTION_REFUSED : CONNECTION_TIMED_OUT;
    if (x instanceof UnknownHostException)
      return UNKNOWN_HOST_EXCEPTION;
    if (x instanceof MalformedURLException)
      return MALFORMED_URL;
    if (x instanceof SSLException)
      return SSL_EXCEPTION;
    if (x instanceof NoRouteToHostException)
      return NO_ROUTE_TO_HOST_EXCEPTION;
    if (x instanceof SocketException)
      return message.startsWith("Connection reset by peer") ? CONNECTION_RESET_BY_PEER
                                                            : SOCKET_EXCEPTION;
    if (x instanceof FileNotFoundException)
      return FILE_NOT_FOUND_EXCEPTION;
    if (x instanceof IOException)
      return IO_EXCEPTION;
    return UNKNOWN;
  }
}
