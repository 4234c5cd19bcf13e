/*
 * Keeps an in-memory debug log and echoes each message to the console with a short timestamp. It
 * also offers a form that shows the log through user-set filters. Static methods append entries to
 * a shared Vector. Creating an instance swaps the current screen for the log form. commandAction
 * then handles dumping, clearing, filter editing and returning to the saved screen. The static
 * filters array is shared by the dump view and the filter editor.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

public final class DebugLog implements CommandListener {
  
  // private stuff
  private static Vector log = new Vector();
  
  // config
  public static String[] filters = new String[0]; 

  public static void logMessage(String msg) {
    System.out.println(formatTime(System.currentTimeMillis()) + "> " + msg);
    // Each entry is a pair of message and capture time, and the dump reads them back by these two
    // positions.
    log.addElement(new Object[] { msg, new Long(System.currentTimeMillis()) });
    // Drops the oldest entry, so the log never holds more than 100.
    if (log.size() > 100) log.removeElementAt(0);
  }

  public static void logException(Throwable e, String msg) {
    String message = formatException(e, msg);
    logMessage(message);
    
    // print stack trace to console
    e.printStackTrace();
  }

  private static String formatException(Throwable e, String msg) {
    String entry = "";
    if (msg != null) entry += msg + "\n";
    if (e.getMessage() != null) entry += e.getMessage() + "\n";
    entry += e.getClass().getName() + "\n";
    return entry;
  }

  private static String formatTime(long timeStamp) {
    String stamp = String.valueOf(timeStamp);
    // Pads to at least 10 digits, then keeps four digits of whole seconds and two of hundredths:
    // 1234567890123 gives 7890.12.
    for (int i = stamp.length(); i < 10; ++i) stamp = "0" + stamp;
    return stamp.substring(stamp.length() - 7, stamp.length() - 3) + "." + stamp.substring(stamp.length() - 3, stamp.length() - 1);
  }
  
  public static void logLevel(int type, String msg, Object o) {
    // see if it's an error
    if (type == 3) {
      logException((Throwable)o, msg);
    }
    else {
      // just append the two strings
      if (o != null) msg += " " + o.toString();
      logMessage(msg);
    }
  }
  
  /**
   * Filters are tried in order and the first decisive one wins. A filter "-x" rejects text
   * starting with x, "?x" accepts text containing x, and a plain x accepts text starting with x.
   * With {"-net", "?img"}, "net img" is rejected and "load img" accepted. "load" is rejected
   * because a positive filter existed and none matched. With only "-" filters, unmatched text is
   * accepted.
   */
  private static boolean matchesFilter(String text) {
    if (filters.length == 0) return true;
    int required = 0;
    for (int i = 0; i < filters.length; ++i) {
      if (filters[i].startsWith("-")) { if (text.startsWith(filters[i].substring(1))) return false; }
      else {
        if (filters[i].startsWith("?")) { if (text.indexOf(filters[i].substring(1)) >= 0) return true; }
        else if (text.startsWith(filters[i])) return true;
        ++required;
      }
    }
    if (required == 0) return true;
    return false;
  }

  // ui stuff
  private Displayable returnScreen;
  private Form logForm;
  private Command filterCommand;
  private Command backCommand, dumpCommand, clearCommand, clearRmsCommand, setFiltersCommand;

  /**
   * Builds the log form with its commands and shows it in place of what was on the display.
   */
  public DebugLog() {
    backCommand = new Command("Back", Command.BACK, 1);
    dumpCommand = new Command("Dump", Command.SCREEN, 2);
    clearCommand = new Command("Clear", Command.SCREEN, 3);
    clearRmsCommand = new Command("Clear RMS", Command.SCREEN, 4);
    setFiltersCommand = new Command("Set filters", Command.SCREEN, 5);
    filterCommand = new Command("OK", Command.OK, 1);
    logForm = new Form("Debug log");
    logForm.addCommand(backCommand);
    logForm.addCommand(dumpCommand);
    logForm.addCommand(clearCommand);
    logForm.addCommand(clearRmsCommand);
    logForm.addCommand(setFiltersCommand);
    logForm.setCommandListener(this);
    Display display = Display.getDisplay(DisplayMetrics.midlet);
    // Saved so the Back command can restore whatever was shown before the log opened.
    returnScreen = display.getCurrent();
    display.setCurrent(logForm);
  }
  
  public final void commandAction(Command c, Displayable s) {
    if (c == backCommand) {
      Display.getDisplay(DisplayMetrics.midlet).setCurrent(returnScreen);
      return;
    }
    while (logForm.size() > 0) logForm.delete(0);
    if (c == dumpCommand) {
      StringBuffer buffer = new StringBuffer();
      int toSkip = 0;
      if (log.size() > 100) toSkip = log.size() - 100;
      for (Enumeration e = log.elements(); e.hasMoreElements(); ) {
        if (toSkip > 0) {
          --toSkip;
        }
        else {
          Object[] entry = (Object[])e.nextElement();
          String message = formatTime(((Long)entry[1]).longValue()) + "> " + entry[0].toString() + "\n";
          // Filters test only the message text, not the timestamp prefix.
          boolean isMatch = matchesFilter(entry[0].toString());
          if (isMatch) buffer.append(message);
        }
      }
      logForm.append(buffer.toString());
      return;
    }
    if (c == clearCommand) {
      logForm.append("Debug log cleared!");
      log = new Vector();
      return;
    }
    if (c == clearRmsCommand) {
      logForm.append("Debug log in RMS cleared!");
      // A failure, such as the store not existing, is ignored, so the confirmation still shows.
      try { RecordStore.deleteRecordStore("debug"); } catch (Exception e) {}
      return;
    }
    if (c == setFiltersCommand) {
      String filterText = "";
      if (filters.length > 0) {
        filterText = filters[0];
        for (int i = 1; i < filters.length; ++i) {
          filterText += ", " + filters[i];
        }
      }
      // The box holds at least 100 characters and never fewer than the current filter text;
      // constraint 0 allows any input.
      TextBox input = new TextBox("Set log filters", filterText, Math.max(100, filterText.length()), 0);
      input.addCommand(filterCommand);
      input.setCommandListener(this);
      Display.getDisplay(DisplayMetrics.midlet).setCurrent(input);
      return;
    }
    if (c == filterCommand) {
      TextBox input = (TextBox)s;
      String value = input.getString().trim();
      if (value.length() < 1) {
        filters = new String[0];
      }
      else {
        // split by ,s 
        Vector result = new Vector();
        // Splits on commas and trims each piece: " -net , ?img" gives {"-net", "?img"}. A trailing
        // comma adds nothing, while adjacent commas yield empty filters, which accept any text by
        // prefix.
        for (int i = 0; i < value.length(); ++i) {
          int first = i;
          i = value.indexOf(',', i);
          if (i == -1) i = value.length();
          result.addElement(value.substring(first, i).trim());
        }
        int index = 0;
        filters = new String[result.size()];
        for (Enumeration e = result.elements(); e.hasMoreElements(); ++index) filters[index] = (String)e.nextElement();
      }
      // Returns to the log form, which stays empty until another command fills it.
      Display.getDisplay(DisplayMetrics.midlet).setCurrent(logForm);
    }
  }

}
