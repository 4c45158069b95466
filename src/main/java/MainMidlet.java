import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MainMidlet extends MIDlet {
 public boolean musicOn;
 public boolean soundOn;
 public boolean vibrateOn;
 public boolean fullscreenOn;
 // the top scores, best first; each entry is labelled with the level its game reached
 public int levelCount;
 /**
  * levelCount is the loop counter, so it ends as the number of lines read, at most 5; further
  * lines are ignored.
  */
 public String[] levelNames = new String[5];
 public int[] levelValues = new int[5];
 PlayCanvas canvas;
 private Hashtable strings;
 private static Random generator = new Random();

 public MainMidlet() {
  // The table is kept as one line per entry: the score, a space, the label.
  String table = readSetting("scores");
  if (table != null) {
   Vector lines = splitLines(table);
   for (levelCount = 0; levelCount < Math.min(lines.size(), levelValues.length); levelCount++) {
    String line = (String) lines.elementAt(levelCount);
    levelValues[levelCount] = Integer.parseInt(line.substring(0, line.indexOf(' ')));
    levelNames[levelCount] = line.substring(line.indexOf(' ') + 1);
   }
  }
 }

 public void startApp() {
  if (canvas == null) {
   try {
    canvas = new PlayCanvas(this);
   } catch (IOException e) {
    reportError("startApp: " + e);
    return;
   }
   // Only the first call builds the canvas and sets state 7; a restart after pauseApp keeps both
   // as they were.
   canvas.setState(7);
  }
 }

 public void pauseApp() {
 }

 public void destroyApp(boolean unconditional) {
  notifyDestroyed();
 }

 /**
  * The resource is named "/_" and the id in upper-case hex; null where there is none.
  */
 public static byte[] loadResource(int id) {
  InputStream in = MainMidlet.class.getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase());
  if (in == null) {
   return null;
  }
  try {
   return readAll(in);
  } catch (IOException e) {
   return null;
  }
 }

 static byte[] readAll(InputStream in) throws IOException {
  byte[] data = new byte[0];
  byte[] buffer = new byte[1024];
  int n;
  // A read of 0 ends the loop as -1 does; each chunk copies all bytes so far into a new array.
  while ((n = in.read(buffer)) > 0) {
   byte[] grown = new byte[data.length + n];
   System.arraycopy(data, 0, grown, 0, data.length);
   System.arraycopy(buffer, 0, grown, data.length, n);
   data = grown;
  }
  in.close();
  return data;
 }

 static Vector splitLines(String text) {
  Vector lines = new Vector();
  int start = 0;
  while (start < text.length()) {
   int end = text.indexOf('\n', start);
   if (end == -1) {
    end = text.length();
   }
   // Empty lines are dropped, so "a\n\nb\n" gives two lines; a \r stays in its line.
   if (end > start) {
    lines.addElement(text.substring(start, end));
   }
   start = end + 1;
  }
  return lines;
 }

 public static int random(int n) {
  // >>> 1 clears the sign bit, so the result is 0 to n-1; n must be above 0.
  return (generator.nextInt() >>> 1) % n;
 }

 /**
  * The texts are read once from /strings.txt, one "id=text" line each.
  */
 public String getString(int id) {
  if (strings == null) {
   strings = new Hashtable();
   try {
    Vector lines = splitLines(new String(readAll(MainMidlet.class.getResourceAsStream("/strings.txt")), "UTF-8"));
    for (int i = 0; i < lines.size(); i++) {
     String line = (String) lines.elementAt(i);
     // A repeated id keeps its last text. After an IOException the partly filled table stays and
     // is never reloaded.
     strings.put(new Integer(Integer.parseInt(line.substring(0, line.indexOf('=')))), line.substring(line.indexOf('=') + 1));
    }
   } catch (IOException e) {
    reportError("getString: " + e);
   }
  }
  return (String) strings.get(new Integer(id));
 }

 public void reportError(String message) {
  System.out.println(message);
 }

 /**
  * The score goes into the table where it ranks, with the level its game reached; below a full
  * table it is not kept. The top scores screen follows.
  */
 public int submitScore(int score) {
  int rank = 0;
  // A tie goes below the equal scores already there.
  while (rank < levelCount && levelValues[rank] >= score) {
   rank++;
  }
  if (rank < levelValues.length) {
   // Shifts from the last slot down: count 5, rank 1 moves 3 to 4, 2 to 3, 1 to 2, and the old
   // fifth drops off.
   for (int i = Math.min(levelCount, levelValues.length - 1); i > rank; i--) {
    levelValues[i] = levelValues[i - 1];
    levelNames[i] = levelNames[i - 1];
   }
   levelValues[rank] = score;
   levelNames[rank] = "Level " + canvas.level;
   levelCount = Math.min(levelCount + 1, levelValues.length);
   StringBuffer table = new StringBuffer();
   for (int i = 0; i < levelCount; i++) {
    table.append(levelValues[i]).append(' ').append(levelNames[i]).append('\n');
   }
   writeSetting("scores", table.toString(), true);
  }
  // 3 comes back whether or not the score was kept.
  return 3;
 }

 /**
  * Each setting is kept in a record store of its own name, as one UTF-8 record.
  */
 public String readSetting(String name) {
  try {
   RecordStore store = RecordStore.openRecordStore(name, false);
   // Only record 1 is read; an empty store gives null.
   String value = store.getNumRecords() > 0 ? new String(store.getRecord(1), "UTF-8") : null;
   store.closeRecordStore();
   return value;
  } catch (RecordStoreNotFoundException e) {
  } catch (Exception e) {
   reportError("readSetting: " + e);
  }
  return null;
 }

 public void writeSetting(String name, String value, boolean create) {
  try {
   RecordStore store = RecordStore.openRecordStore(name, create);
   byte[] data = value.getBytes("UTF-8");
   // The first addRecord in a new store gets id 1, which readSetting reads back.
   if (store.getNumRecords() > 0) {
    store.setRecord(1, data, 0, data.length);
   } else {
    store.addRecord(data, 0, data.length);
   }
   store.closeRecordStore();
  } catch (Exception e) {
   reportError("writeSetting: " + e);
  }
 }
}
