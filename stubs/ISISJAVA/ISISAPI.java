/*
 * Stand-in for the ISIS database library's Java binding (package ISISJAVA), which no registry
 * serves. It is written from the calls that CheckLinksInputDb and CheckLinksOutputDb make, has
 * only those members, and keeps a database <db> in two plain text files of its own:
 *   <db>.rec  the records, one a line (line n is record n), its fields in order separated by
 *             tabs, each tag=value;
 *   <db>.trm  the index, one term<TAB>mfn a line.
 * A write or an index update is on disk when its call returns. Locks do nothing: one program at
 * a time uses a database.
 */
package ISISJAVA;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.ToDoubleBiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ISISAPI {

  /** The code for all else that fails: a format, a field update, a record, a handle, a file. */
  static final int ERROR = -1;
  static final int NO_MASTER_FILE = -209;
  static final int NO_INVERTED_FILE = -207;

  static final Pattern TOKEN = Pattern.compile(
      "\\s*('[^']*'|`[^`]*`|[vV]\\d+(\\^\\w)?|[xX]\\d+|\\d+|[a-zA-Z]+|[(),/<>=])");
  static final Pattern DELETE = Pattern.compile("[dD](\\d+)");
  static final Pattern ADD = Pattern.compile("[hH] *(\\d+) +(\\d+) ");

  /** One occurrence of a field. */
  private record Field(int tag, String value) {}

  /** A record held in a shell, with its mfn. */
  private record Rec(int mfn, List<Field> fields) {}

  /** A format, run on a record at occurrence occ of a repeatable group (0 outside one). */
  private interface Pft {
    String run(List<Field> rec, int occ);
  }

  /** A call that gives ERROR for whatever it throws. */
  private interface Call {
    int run() throws Exception;
  }

  /** A space: one database with its format, its FST, its shells and the postings last read. */
  private static class Spa {
    int app;
    String db;
    List<List<Field>> records;
    TreeMap<String, TreeSet<Integer>> terms;
    Pft pft;
    List<Pft> fst = new ArrayList<>();
    Map<Integer, Rec> shells = new HashMap<>();
    TreeSet<Integer> postings;
  }

  private final List<Spa> spas = new ArrayList<>();
  private int apps;

  public int IsisAppNew() {
    return ++apps;
  }

  public int IsisAppDebug(int app, int flags) {
    return 0;
  }

  public int IsisAppDelete(int app) {
    spas.replaceAll(s -> s != null && s.app == app ? null : s);
    return 0;
  }

  public int IsisSpaNew(int app) {
    Spa s = new Spa();
    s.app = app;
    spas.add(s);
    return spas.size();
  }

  public int IsisSpaMf(int spa, String db) {
    return call(() -> {
      Spa s = spa(spa);
      s.db = db;
      Path path = Path.of(db + ".rec");
      if (!Files.exists(path))
        return NO_MASTER_FILE;
      s.records = new ArrayList<>();
      for (String line : Files.readAllLines(path)) {
        List<Field> rec = new ArrayList<>();
        for (String f : line.split("\t")) {
          int eq = f.indexOf('=');
          if (!f.isEmpty())
            rec.add(new Field(Integer.parseInt(f.substring(0, eq).trim()), f.substring(eq + 1)));
        }
        s.records.add(rec);
      }
      return 0;
    });
  }

  public int IsisSpaMfCreate(int spa) {
    return call(() -> {
      Spa s = spa(spa);
      s.records = new ArrayList<>();
      return writeRecords(s);
    });
  }

  public int IsisSpaIf(int spa, String db) {
    return call(() -> {
      Spa s = spa(spa);
      s.db = db;
      Path path = Path.of(db + ".trm");
      if (!Files.exists(path))
        return NO_INVERTED_FILE;
      s.terms = new TreeMap<>();
      for (String line : Files.readAllLines(path)) {
        int tab = line.lastIndexOf('\t');
        s.terms.computeIfAbsent(line.substring(0, tab), t -> new TreeSet<>())
               .add(Integer.parseInt(line.substring(tab + 1)));
      }
      return 0;
    });
  }

  public int IsisSpaIfCreate(int spa) {
    return call(() -> {
      Spa s = spa(spa);
      s.terms = new TreeMap<>();
      return writeTerms(s);
    });
  }

  public int IsisSpaPft(int spa, String pft) {
    return call(() -> {
      spa(spa).pft = new Compiler(pft).format();
      return 0;
    });
  }

  /**
   * Takes FST lines "id technique format"; with technique 0, the only one, each non-empty line
   * of the format's output is a term.
   */
  public int IsisSpaFst(int spa, String fst) {
    return call(() -> {
      List<Pft> lines = new ArrayList<>();
      for (String line : fst.split("\n")) {
        String[] f = line.trim().split("\\s+", 3);
        if (f[0].isEmpty())
          continue;
        Integer.parseInt(f[0]);
        if (!f[1].equals("0"))
          return ERROR;
        lines.add(new Compiler(f[2]).format());
      }
      spa(spa).fst = lines;
      return 0;
    });
  }

  public int IsisRecControlMap(int spa, IsisRecControl irc) {
    return call(() -> {
      irc.nxtmfn = spa(spa).records.size() + 1;
      return 0;
    });
  }

  public int IsisRecRead(int spa, int shell, int mfn) {
    return call(() -> {
      Spa s = spa(spa);
      s.shells.put(shell, new Rec(mfn, new ArrayList<>(s.records.get(mfn - 1))));
      return 0;
    });
  }

  public int IsisRecReadLock(int spa, int shell, int mfn) {
    return IsisRecRead(spa, shell, mfn);
  }

  /**
   * Adds an empty record and puts it in the shell; gives its mfn.
   */
  public int IsisRecNewLock(int spa, int shell) {
    return call(() -> {
      Spa s = spa(spa);
      s.records.add(new ArrayList<>());
      s.shells.put(shell, new Rec(s.records.size(), new ArrayList<>()));
      return s.records.size();
    });
  }

  public int IsisRecFieldOcc(int spa, int shell, int tag) {
    return call(() -> occurrences(spa(spa).shells.get(shell).fields(), tag, 0).size());
  }

  /**
   * Applies to the record in the shell the commands dTAG (delete every occurrence of TAG) and
   * hTAG LEN value (add an occurrence of the LEN characters after the blank that follows LEN),
   * separated by blanks and line breaks.
   */
  public int IsisRecFieldUpdate(int spa, int shell, String update) {
    return call(() -> {
      List<Field> fields = spa(spa).shells.get(shell).fields();
      List<Field> rec = new ArrayList<>(fields);
      int i = 0;
      while (true) {
        while (i < update.length() && " \r\n".indexOf(update.charAt(i)) >= 0)
          i++;
        if (i == update.length())
          break;
        Matcher m = DELETE.matcher(update).region(i, update.length());
        if (m.lookingAt()) {
          int tag = Integer.parseInt(m.group(1));
          rec.removeIf(f -> f.tag() == tag);
          i = m.end();
          continue;
        }
        m = ADD.matcher(update).region(i, update.length());
        if (!m.lookingAt())
          return ERROR;
        i = m.end() + Integer.parseInt(m.group(2));
        String value = update.substring(m.end(), i);
        // A tab or a line break would split the record's line in <db>.rec.
        if (value.matches("(?s).*[\t\r\n].*"))
          return ERROR;
        rec.add(new Field(Integer.parseInt(m.group(1)), value));
      }
      fields.clear();
      fields.addAll(rec);
      return 0;
    });
  }

  public int IsisRecWriteUnlock(int spa, int shell) {
    return call(() -> {
      Spa s = spa(spa);
      Rec rec = s.shells.get(shell);
      s.records.set(rec.mfn() - 1, new ArrayList<>(rec.fields()));
      return writeRecords(s);
    });
  }

  /**
   * Runs the format of IsisSpaPft on the record in the shell: buffer[0] is its output, cut to
   * max characters, and its length is given.
   */
  public int IsisRecFormat(int spa, int shell, String[] buffer, int max) {
    return call(() -> {
      Spa s = spa(spa);
      String out = s.pft.run(s.shells.get(shell).fields(), 0);
      buffer[0] = out.substring(0, Math.min(out.length(), max));
      return buffer[0].length();
    });
  }

  /**
   * Replaces the index terms of record mfn with those its FST gives now.
   */
  public int IsisRecIfUpdate(int spa, int mfn) {
    return call(() -> {
      Spa s = spa(spa);
      List<Field> rec = s.records.get(mfn - 1);
      s.terms.values().forEach(postings -> postings.remove(mfn));
      s.terms.values().removeIf(TreeSet::isEmpty);
      for (Pft line : s.fst) {
        for (String term : line.run(rec, 0).split("\n")) {
          if (!term.isEmpty())
            s.terms.computeIfAbsent(term, t -> new TreeSet<>()).add(mfn);
        }
      }
      return writeTerms(s);
    });
  }

  /**
   * Reads the postings of trm.key for IsisTrmMfnMap; negative when the key has none.
   */
  public int IsisTrmReadMap(int spa, int shell, IsisTrmRead trm) {
    return call(() -> {
      Spa s = spa(spa);
      s.postings = s.terms.get(trm.key);
      return s.postings == null ? ERROR : 0;
    });
  }

  /**
   * Fills mfns with the postings first, first + 1, ... (from 1) of the term last read, count of
   * them at most; gives how many it filled.
   */
  public int IsisTrmMfnMap(int spa, int shell, int first, int count, IsisTrmMfn[] mfns) {
    return call(() -> {
      Integer[] postings = spa(spa).postings.toArray(new Integer[0]);
      int n = 0;
      for (; n < count && first - 1 + n < postings.length; n++)
        mfns[n].mfn = postings[first - 1 + n];
      return n;
    });
  }

  private Spa spa(int spa) {
    return spas.get(spa - 1);
  }

  private static int call(Call c) {
    try {
      return c.run();
    } catch (Exception e) {
      return ERROR;
    }
  }

  private static int writeRecords(Spa s) throws Exception {
    List<String> lines = new ArrayList<>();
    for (List<Field> rec : s.records) {
      List<String> fields = new ArrayList<>();
      for (Field f : rec)
        fields.add(f.tag() + "=" + f.value());
      lines.add(String.join("\t", fields));
    }
    Files.write(Path.of(s.db + ".rec"), lines);
    return 0;
  }

  private static int writeTerms(Spa s) throws Exception {
    List<String> lines = new ArrayList<>();
    s.terms.forEach((term, postings) -> postings.forEach(mfn -> lines.add(term + "\t" + mfn)));
    Files.write(Path.of(s.db + ".trm"), lines);
    return 0;
  }

  /**
   * The values of the field's occurrences: all of them with occ 0, else occurrence occ alone.
   */
  private static List<String> occurrences(List<Field> rec, int tag, int occ) {
    List<String> values = new ArrayList<>();
    for (Field f : rec) {
      if (f.tag() == tag)
        values.add(f.value());
    }
    if (occ == 0)
      return values;
    return occ <= values.size() ? List.of(values.get(occ - 1)) : List.of();
  }

  /**
   * Compiles a format, case-insensitive: literals '...' and `...`, vTAG and vTAG^x, the
   * separator ",", "/" for a line break, xN for N blanks, repeatable groups ( ... ),
   * if COND then ... [else ...] fi with p(...), iocc, numbers, size(...), "<", ">", "=" and
   * "and", and f(number, width, decimals). It throws on anything else.
   */
  private static class Compiler {
    List<String> tokens = new ArrayList<>();
    int pos;
    /** The tags that the group being compiled refers to. */
    Set<Integer> tags = new HashSet<>();

    Compiler(String format) {
      Matcher m = TOKEN.matcher(format);
      int i = 0;
      while (m.region(i, format.length()).lookingAt()) {
        tokens.add(m.group(1));
        i = m.end();
      }
      if (!format.substring(i).isBlank())
        throw new IllegalArgumentException(format.substring(i));
    }

    Pft format() {
      Pft pft = items();
      if (pos < tokens.size())
        throw new IllegalArgumentException(tokens.get(pos));
      return pft;
    }

    String peek() {
      return pos < tokens.size() ? tokens.get(pos).toLowerCase() : "";
    }

    String next() {
      return tokens.get(pos++).toLowerCase();
    }

    void expect(String token) {
      if (!next().equals(token))
        throw new IllegalArgumentException(tokens.get(pos - 1));
    }

    /** The items up to the end or to one of the stop tokens, their outputs in a row. */
    Pft items(String... stops) {
      List<Pft> items = new ArrayList<>();
      while (!peek().isEmpty() && !List.of(stops).contains(peek()))
        items.add(item());
      return (rec, occ) -> {
        StringBuilder sb = new StringBuilder();
        for (Pft item : items)
          sb.append(item.run(rec, occ));
        return sb.toString();
      };
    }

    Pft item() {
      String token = tokens.get(pos);
      String t = next();
      if (t.startsWith("'") || t.startsWith("`")) {
        String literal = token.substring(1, token.length() - 1);
        return (rec, occ) -> literal;
      }
      if (t.matches("x\\d+")) {
        String blanks = " ".repeat(Integer.parseInt(t.substring(1)));
        return (rec, occ) -> blanks;
      }
      if (t.matches("v\\d+(\\^\\w)?"))
        return field(t);
      switch (t) {
        case ",":
          return (rec, occ) -> "";
        case "/":
          return (rec, occ) -> "\n";
        case "(":
          return group();
        case "if":
          return condition();
        case "f":
          return f();
        default:
          throw new IllegalArgumentException(token);
      }
    }

    Pft field(String t) {
      int hat = t.indexOf('^');
      int tag = Integer.parseInt(t.substring(1, hat < 0 ? t.length() : hat));
      String marker = hat < 0 ? null : t.substring(hat);
      tags.add(tag);
      return (rec, occ) -> {
        StringBuilder sb = new StringBuilder();
        for (String value : occurrences(rec, tag, occ)) {
          if (marker == null) {
            sb.append(value);
            continue;
          }
          int start = value.toLowerCase().indexOf(marker);
          if (start >= 0) {
            int end = value.indexOf('^', start + 2);
            sb.append(value, start + 2, end < 0 ? value.length() : end);
          }
        }
        return sb.toString();
      };
    }

    /** A group runs at occurrence 1, 2, ... while a field in it has that occurrence. */
    Pft group() {
      Set<Integer> outer = tags;
      tags = new HashSet<>();
      Pft body = items(")");
      expect(")");
      Set<Integer> inner = tags;
      outer.addAll(inner);
      tags = outer;
      return (rec, occ) -> {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; hasOccurrence(rec, inner, i); i++)
          sb.append(body.run(rec, i));
        return sb.toString();
      };
    }

    static boolean hasOccurrence(List<Field> rec, Set<Integer> tags, int occ) {
      for (int tag : tags) {
        if (occurrences(rec, tag, 0).size() >= occ)
          return true;
      }
      return false;
    }

    Pft condition() {
      BiPredicate<List<Field>, Integer> cond = relation();
      while (peek().equals("and")) {
        next();
        cond = cond.and(relation());
      }
      expect("then");
      Pft then = items("else", "fi");
      Pft otherwise = (rec, occ) -> "";
      if (peek().equals("else")) {
        next();
        otherwise = items("fi");
      }
      expect("fi");
      BiPredicate<List<Field>, Integer> test = cond;
      Pft orElse = otherwise;
      return (rec, occ) -> test.test(rec, occ) ? then.run(rec, occ) : orElse.run(rec, occ);
    }

    BiPredicate<List<Field>, Integer> relation() {
      if (peek().equals("p")) {
        next();
        expect("(");
        Pft present = items(")");
        expect(")");
        return (rec, occ) -> !present.run(rec, occ).isEmpty();
      }
      ToDoubleBiFunction<List<Field>, Integer> a = number();
      String op = next();
      ToDoubleBiFunction<List<Field>, Integer> b = number();
      switch (op) {
        case "<":
          return (rec, occ) -> a.applyAsDouble(rec, occ) < b.applyAsDouble(rec, occ);
        case ">":
          return (rec, occ) -> a.applyAsDouble(rec, occ) > b.applyAsDouble(rec, occ);
        case "=":
          return (rec, occ) -> a.applyAsDouble(rec, occ) == b.applyAsDouble(rec, occ);
        default:
          throw new IllegalArgumentException(op);
      }
    }

    ToDoubleBiFunction<List<Field>, Integer> number() {
      String t = next();
      if (t.matches("\\d+")) {
        double n = Double.parseDouble(t);
        return (rec, occ) -> n;
      }
      if (t.equals("iocc"))
        return (rec, occ) -> occ;
      if (!t.equals("size"))
        throw new IllegalArgumentException(t);
      expect("(");
      Pft sized = items(")");
      expect(")");
      return (rec, occ) -> sized.run(rec, occ).length();
    }

    /** f(number, width, decimals): the number in at least width characters. */
    Pft f() {
      expect("(");
      ToDoubleBiFunction<List<Field>, Integer> n = number();
      expect(",");
      int width = Integer.parseInt(next());
      expect(",");
      String spec = "%" + width + "." + Integer.parseInt(next()) + "f";
      expect(")");
      return (rec, occ) -> String.format(Locale.ROOT, spec, n.applyAsDouble(rec, occ));
    }
  }
}
