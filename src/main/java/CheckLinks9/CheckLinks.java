/*
 * Command-line driver for the link checker: it turns arguments, or the lines of a parameter file,
 * into an input source, an output sink and a thread count, then runs a CheckLinksCore over them.
 * main calls check, which parses the arguments into the fields, builds the input and output
 * objects from whichever fields are set, and starts checking. finish then releases the core and
 * ends the JVM. The fields carry the parsed options from parseParameters to the object building in
 * check, so parsing has to come first.
 */
package CheckLinks9;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Vector;

public class CheckLinks {

  /**
   * Kept after check so that finish can release the workers, the input and the output; it stays
   * null when check returns early on a parameter error.
   */
  CheckLinksCore clc = null;
  String param = null;
  String infile = null;
  String indb = null;
  String inpft = null;
  /**
   * Zero means not given, which makes check use the two-argument core constructor and so the
   * core's default thread count.
   */
  int threads = 0;
  /**
   * Only a progress= value starting with 1 keeps this true once the option is given; any other
   * value turns progress output off.
   */
  boolean progress = true;
  String delimiter = null;
  String outfile = null;
  String outdb = null;
  String outfst = null;
  /**
   * Passed to the database output as it is, so 0 is forwarded when out:maxocc is absent.
   */
  int maxocc = 0;

  String usage() {
    StringBuffer sb = new StringBuffer();

    sb.append("usage: CheckLinks {{ in [control] out } | param=<filename>}\n\n");
    sb.append("in:\n  in:seq=<filename>\n\n");
    sb.append("control:\n    [threads=<1,2,...>] [progress=<0,1>] " +
              "[delimiter=<char>]\n\n");
    sb.append("out:\n  out:seq=<filename>");
    return sb.toString();
  }

  /**
   * Reads a parameter file in which each non-empty line, after trimming, becomes one argument in
   * file order, echoing each to standard output, and then parses them like a command line. Returns
   * null on success or an error text; a read failure is returned as the exception's text rather
   * than thrown.
   */
  String readParameters(String param) {
    BufferedReader br = null;
    String l = "";
    Vector v = null;
    int size = 0;
    String args[] = null;

    if (param == null || param.trim().length() == 0)
      return "absent value of param parameter";
    try {
      br = new BufferedReader(new FileReader(param));
      v = new Vector();
      while (l != null) {
        l = br.readLine();
        if (l != null) {
          l = l.trim();
          if (l.length() > 0) {
            System.out.println(l);
            v.add(l);
          }
        }
      }
      br.close();
      size = v.size();
      if (size == 0)
        return "absent value of parameters";
      args = new String[size];
      for (int i = 0; i < size; i++)
        args[i] = (String)v.elementAt(i);
    } catch(Exception e) {
      return e.toString();
    }
    return parseParameters(args);
  }

  /**
   * Walks the arguments in a fixed order: an in: source (plus in:pft for a database), optional
   * control options, one out: sink, and for a database sink optional out:fst and out:maxocc.
   * Returns null when all were accepted, otherwise a message; for example in:seq=a.txt threads=8
   * out:seq=b.txt sets infile, threads to 8 and outfile, and returns null.
   */
  String parseParameters(String args[]) {
    int i = 0;
    int last = 0;
    
    if (args == null || args.length == 0)
      return usage();
    last = args.length - 1;
    // A leading param= takes over: only the file name is stored and the remaining arguments are
    // ignored, leaving check to read the file.
    if (args[i].startsWith("param=")) {
      try {
        param = args[i++].substring(6);
        return null;
      } catch (Exception e) {}
      return "absent value of param parameter";
    }
    if (args[i].startsWith("in:") == false)
      return args[i] + " should be in:{seq|db} or param";
     
    if (args[i].startsWith("in:seq=")) {
      try {
        infile = args[i++].substring(7);
      } catch (Exception e) {
        return "absent value of in:seq parameter";
      }
    }
    else if (args[i].startsWith("in:db=")) {
      try {
        indb = args[i++].substring(6);
      } catch (Exception e) {
        return "absent value of in:db parameter";
      }
    }
    else {
      return args[i] + " should be in:seq or in:db";
    }
    if (indb != null) {
      if (i > last)
        return "missing in:pft parameter";
      if (args[i].startsWith("in:pft=") == false)
        return args[i] + " should be in:pft";
      try {
        inpft = args[i++].substring(7);
      } catch (Exception e) {
        return "absent value of in:pft parameter";
      }
    }
    // Stops before the last argument, so the out: option has to come last or be followed only by
    // database output options; a control option in last position is rejected by the out: check
    // below.
    while (i < last && args[i].startsWith("out:") == false) { 
      if (args[i].startsWith("threads=")) {
        try {
          threads = Integer.parseInt(args[i++].substring(8));
        } catch (Exception e) {
          return "wrong value of threads parameter";
        }
      } 
      else if (args[i].startsWith("progress=")) {
        try {
          progress = args[i++].substring(9).startsWith("1");
        } catch (Exception e) {
          return "absent value of progress parameter";
        }
      }
      else if (args[i].startsWith("delimiter=")) {
        try {
          delimiter = args[i++].substring(10);
        } catch (Exception e) {
          return "absent value of delimiter parameter";
        }
      }
      else
        return args[i] + " should be threads or progress or delimiter";
    }
      
    if (i > last) 
      return "missing out: parameter";
    if (args[i].startsWith("out:seq=")) {
      try {
        outfile = args[i++].substring(8);
      } catch (Exception e) {
        return "absent value of out:seq parameter";
      }
    }
    else if (args[i].startsWith("out:db=")) {
      try {
        outdb = args[i++].substring(7);
      } catch (Exception e) {
        return "absent value of out:db parameter";
      }
    }
    else {
      return args[i] + " should be out:seq or out:db";
    }
    // Only a database sink reads further arguments; after out:seq any extra arguments are left
    // unread and null is still returned.
    if (outdb != null) {
      while (i <= last) {
        if (args[i].startsWith("out:fst=")) {
          try {
            outfst = args[i++].substring(8);
          } catch (Exception e) {
            return "absent value of out:fst parameter";
          }
        }
        else if (args[i].startsWith("out:maxocc=")) {
          try {
            maxocc = Integer.parseInt(args[i++].substring(11));
          } catch (Exception e) {
            return "wrong value of out:maxocc parameter";
          }
        }
        else {
          return args[i] + " should be out:fst or out:maxocc";
        }
      }
    }
    return null;
  }

  /**
   * Parameter errors are printed to standard error and make check return without building a core,
   * so clc stays null for finish.
   */
  public void check(String args[]) throws CheckLinkException {
    CheckLinksInput cli = null;
    CheckLinksOutput clo = null;
    String errorParm = null;

    errorParm = parseParameters(args);
    if (errorParm != null) {
      System.err.println(errorParm);
      return;
    }
    if (param != null)
      errorParm = readParameters(param);
    if (errorParm != null) {
      System.err.println(errorParm);
      return;
    }
    // The source and sink are chosen by which field the parse filled; the else-if branches in
    // parseParameters let only one of infile and indb, and one of outfile and outdb, be set.
    if (infile != null) {
      cli = new CheckLinksInputFile(infile);
    }

    if (indb != null) {
      cli = new CheckLinksInputDb(indb, inpft);
    }

    if (outfile != null) {
      clo = new CheckLinksOutputFile(outfile);
    }

    if (outdb != null) {
      CheckLinksOutputDb clodb = new CheckLinksOutputDb(outdb);
      if (outfst != null)
        clodb.setFst(outfst);
      clodb.setMaxOcc(maxocc);
      clo = clodb;
    }

    // The same delimiter goes to both ends, so input is split and output written with one
    // separator.
    if (delimiter != null) {
      cli.setDelimiter(delimiter); 
      clo.setDelimiter(delimiter); 
    }
    if (threads > 0)
      clc = new CheckLinksCore(cli, clo, threads);
    else
      clc = new CheckLinksCore(cli, clo);
    System.out.println("Threads : " + clc.getMaxThreads());
    clc.setOutputProgress(progress);
    clc.checkURLs();
  }

  /**
   * Ends the JVM with status 0, even after an error in check; a failure to release the output
   * is thrown instead.
   */
  public void finish() throws CheckLinkException {
    if (clc != null) {
      clc.finish();
      clc = null;
    }
    System.exit(0);
  }

  public static void main(String args[]) throws CheckLinkException {
    CheckLinks cl = new CheckLinks();
    long time0 = 0;
    long time1 = 0;

    // Elapsed time is printed in whole seconds by integer division, so 1999 ms shows as 1; it is
    // printed even when check failed.
    time0 = Calendar.getInstance().getTimeInMillis();
    try {
      cl.check(args);
    } catch (CheckLinkException e) {
      e.printStackTrace();
    }
    time1 = Calendar.getInstance().getTimeInMillis();
    System.out.println("\nElapsedTime = " + ((time1 - time0) / 1000) + " seconds");
    cl.finish();
  }
}
