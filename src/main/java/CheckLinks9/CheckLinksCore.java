/*
 * Runs many URL checks at once on a pool of CheckURL worker threads, pulling each URL and its
 * reference from a CheckLinksInput and sending each finished result to a CheckLinksOutput.
 * checkURLs starts the pool and hands every URL to the next free worker, writing that worker's
 * previous result before reusing it, then drains the workers still busy. The cursor pos, the
 * counters workingThreads and total, and the worker array are plain fields shared across these
 * steps without locking. setShouldWait and waiting coordinate only through the object's monitor.
 */
package CheckLinks9;

import java.util.Calendar;

public class CheckLinksCore {

  static final int MAXTHREADS = 200;
  /**
   * Milliseconds, so connects and reads time out after 30 seconds.
   */
  static final long TIMEOUT = 30000;
  static final int NOT_ACCESSIBLE = 0;
  static final int ACCESSIBLE = 1;
  static final int MAX_TRIES = 1000;
  static final int MAX_OCC = 10;
  static final int DEFAULT_ID_TAG_OUT = 1900;
  static final int DEFAULT_URL_TAG_OUT = 1901;
  static final int WAIT_TIME = 5000;

  int maxThreads;
  /**
   * Counts URLs handed out, capped at maxThreads; the drain steps scan only slots below it.
   */
  int workingThreads;
  int total;
  int id_tag_out;
  int url_tag_out;
  int pos;
  CheckURL cla[];
  StringTokenizerEx st;
  StringBuffer sb;
  boolean outputProgress;
  boolean shouldWait;
  CheckLinksInput cli;
  CheckLinksOutput clo;

  public CheckLinksCore(CheckLinksInput cli,
                        CheckLinksOutput clo)
  throws CheckLinkException {
    this(cli, clo, MAXTHREADS);
  }

  public CheckLinksCore(CheckLinksInput cli,
                        CheckLinksOutput clo,
                        int threads) 
  throws CheckLinkException {
    if (cli == null || clo == null)
      throw new CheckLinkException("CheckDbLinks - invalid parameter");
    this.cli = cli;
    this.clo = clo;
    id_tag_out = DEFAULT_ID_TAG_OUT;
    url_tag_out = DEFAULT_URL_TAG_OUT;
    cla = null;
    setMaxThreads(threads);
    workingThreads = 0;
    total = 0;
    this.outputProgress = false;
    st = new StringTokenizerEx("");
    sb = new StringBuffer(256);
    // Outside Windows the JDK-wide default connect and read timeouts are set, which affects every
    // URL connection in the JVM, not only the workers'.
    if (System.getProperty("os.name").startsWith("Windows") == false) {
      System.setProperty("sun.net.client.defaultConnectTimeout", Long.toString(TIMEOUT));
      System.setProperty("sun.net.client.defaultReadTimeout", Long.toString(TIMEOUT));
    }
  }

  public void setMaxThreads(int max) {
    // Zero or a negative value falls back to MAXTHREADS, so 0 gives 200.
    maxThreads = (max <= 0 ? MAXTHREADS : max);
  }

  /**
   * Stops any unfinished workers left from an earlier pool, polling every 100 ms until each
   * reports finished, then starts maxThreads new ones. If starting threads runs out of memory, the
   * pool shrinks to 90% of the threads started so far and the whole step is retried; for example
   * failing when i is 150 gives maxThreads = 135. Any other exception ends the JVM with status -1.
   */
  void createThreads() {
    int size = 0;
    int i = 0;

    while (true) {
      try {
        if (cla != null) {
          size = cla.length;
          for (i = 0; i < size; i++) {
            if (cla[i] != null && !cla[i].isFinished()) {
              cla[i].finish();
              while (!cla[i].isFinished())
                Thread.sleep(100);
              cla[i] = null;
            }
          }
          System.gc();
        }
        cla = new CheckURL[maxThreads];
        for (i = 0; i < maxThreads; i++) {
          cla[i] = new CheckURL(this);
          cla[i].start();
        }
        break;
      } catch (OutOfMemoryError e) {
        maxThreads = (int)(i * 0.9);
        System.out.println("Reduncing threads to " + maxThreads);
      } catch (Exception e) {
        e.printStackTrace();
        System.exit(-1);
      }
    }
  }

  public int getMaxThreads() {
    return maxThreads;
  }

  public void setOutputIdTag(int id_tag_out) {
    if (id_tag_out > 0) {
      this.id_tag_out = id_tag_out;
    }
  }

  public void setOutputUrlTag(int url_tag_out) {
    if (url_tag_out > 0) {
      this.url_tag_out = url_tag_out;
    }
  }

  public void setOutputProgress(boolean b) {
    this.outputProgress = b;
  }

  /**
   * Holds the monitor for about 400 ms while requesting garbage collection, so a caller of waiting
   * blocks for that time; shouldWait is true only inside that window.
   */
  public synchronized void setShouldWait() {
    shouldWait = true;
    try {
      Thread.sleep(400);
      System.gc();
      shouldWait = false;
      notifyAll();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void waiting(){
    // only takes the monitor, so the caller blocks while setShouldWait() runs
    synchronized (this) {
    }
  }

  public boolean getShouldWait() {
    return shouldWait;
  }

  /**
   * Reads until the input returns -1; a return of 0 is skipped and a positive return hands the URL
   * to a worker, after pausing if setShouldWait is running. Results of URLs still running when
   * input ends are written by getLastUrls.
   */
  public void checkURLs() throws CheckLinkException {
    int ret = 0;
    String url[] = new String[1];
    String mfn[] = new String[1];
    
    pos = 0;
    total = 0;
    shouldWait = false;
    createThreads();
    while (ret != -1) {
      ret = getURL(url, mfn);
      if (ret > 0) {
        if (getShouldWait()) 
          waiting();
        customCheck(url[0], mfn[0]);
      }
    }
    getLastUrls();
  }

  /**
   * Any exception from the input is printed and turned into -1, which ends the reading loop as if
   * the input were exhausted.
   */
  int getURL(String[] url, String[] mfn) {
    int ret = -1;

    try {
      ret = cli.getURL(url, mfn);
    } catch (Exception e) {
      ret = -1;
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * A free worker's result is written as it stands, while a still-busy worker's URL is written as
   * failed with error 2; either way the worker is finished and its slot cleared.
   */
  void forceFinishing() throws CheckLinkException {
    pos = 0;
    if (outputProgress) {
      // Progress prints one character per event and a line break before the 51st, 101st and so on;
      // X marks a forced end.
      if (total > 0 && total % 50 == 0)
        System.out.println("");
      total++;
      System.out.print("X");
    }
    
    while (pos < workingThreads) {
      if (cla[pos] == null) {
        pos++;
        continue;
      }
      CheckURL.UrlElement ue = cla[pos].getUrlElement();
      if (cla[pos].isFree()) {
        if (ue.url != null) {
          if (outputProgress) {
            if (total > 0 && total % 50 == 0)
              System.out.println("");
            total++;
            if (ue.status)
              System.out.print("+");
            else
              System.out.print("-");
          }
          writeResult(ue);
        }
      } 
      else {
        if (ue.url != null) {
          if (outputProgress) {
            if (total > 0 && total % 50 == 0)
              System.out.println("");
            total++;
            System.out.print("-");
          }
          ue.status = false;
          ue.error = 2;
          writeResult(ue);
        }
      }
      cla[pos].finish();
      cla[pos] = null;

      pos++;
    }
  }

  /**
   * Waits for the workers still holding slots below workingThreads: it counts them, then scans the
   * slots round-robin, writing each free worker's result and clearing its slot until every counted
   * one is done. Time since the drain began is checked once per full pass; past 500000 ms (500
   * seconds) the rest are forced to finish.
   */
  void getLastUrls() throws CheckLinkException {
    int i = 0;
    int loop = 0;
    int count = 0;
    CheckURL.UrlElement ue = null;
    long t0 = 0;
    long t1 = 0;

    t0 = Calendar.getInstance().getTimeInMillis();
    for (i = 0; i < workingThreads; i++) { 
      if (cla[i] != null) 
        count++;
    }
    
    pos = 0;
    if (outputProgress) {
      if (total > 0 && total % 50 == 0)
        System.out.println("");
      total++;
      // An exclamation mark in the progress line marks the start of draining.
      System.out.print("!");
    }
        
    while (loop < count) {

      if (getShouldWait()) 
        waiting();

      if (pos == workingThreads) {
        pos = 0;
        t1 = Calendar.getInstance().getTimeInMillis();
        if ((t1 - t0) > 500000) {
          forceFinishing();
          return;
        }
      }

      if (cla[pos] != null) {
        if (cla[pos].isFree()) {
          ue = cla[pos].getUrlElement();
          if (ue.url != null) {
            if (outputProgress) {
              if (total > 0 && total % 50 == 0)
                System.out.println("");
              total++;
              if (ue.status)
                System.out.print("+");
              else
                System.out.print("-");
            }
            writeResult(ue);
          }
          cla[pos].finish();
          cla[pos] = null;
          loop++;
        }
      }
      pos++;
    }
  }

  /**
   * Spins over all maxThreads slots from the current pos until a free worker turns up, writes the
   * result it finished last, if any, and gives it the new URL. pos stays on that slot, so the next
   * call tries it first.
   */
  void customCheck(String url, String mfn) 
  throws CheckLinkException {
    CheckURL.UrlElement ue = null;

    if (workingThreads < maxThreads) {
      workingThreads++;
    }
    while (true) {
      if (cla[pos] != null) {
        if (cla[pos].isFree()) {
          ue = cla[pos].getUrlElement();
          if (ue.url != null) {
            if (outputProgress) {
              if (total > 0 && total % 50 == 0)
                System.out.println("");
              total++;
              if (ue.status)
                System.out.print("+");
              else
                System.out.print("-");
            }
            writeResult(ue);
          }
          cla[pos].setUrl(url, mfn);
          break;
        }
      }
      // Wraps to slot 0 after the last slot, so with 200 threads slot 199 is followed by 0.
      if (pos == (maxThreads - 1))
        pos = 0;
      else
        pos++;
    }
  }

  /**
   * A result is dropped without error when there is no output or no element.
   */
  void writeResult(CheckURL.UrlElement ue) 
  throws CheckLinkException {
    if (clo == null)
      return;
    if (ue != null)  
      clo.write(ue);
  }

  /**
   * Finishes remaining workers, then releases the input and the output; the fields are nulled so a
   * second call skips them.
   */
  public void finish() throws CheckLinkException {
    for (int i = 0; i < maxThreads; i++) {
      if (cla[i] != null) {
        if (cla[i].isFinished() == false)
          cla[i].finish();
        cla[i] = null;
      }
    }
    if (cli != null) {
      cli.finish();
      cli = null;
    }
    if (clo != null) {
      clo.finish();
      clo = null;
    }
  }
}
