/*
 * Builds an HTML report of call entries recovered from the backup's call history database. The
 * constructor enables the summary only when that database is listed and present in the backup.
 * getHTMLForSummary decrypts the database to a temporary file when it has a key, then calls
 * writeRecoveredCalls. That method keeps the writer and a fresh list in fields and hands
 * lostCallCB to PDB.genericRecovery. lostCallCB decodes each byte blob and feeds it repeatedly to
 * findNumbersInBlob, which adds one RecoveredCall per service id followed by a number. The
 * collected list is then written as HTML list items.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

public class DeletedCallHistorySummary extends ScavengerHTMLSummary
{
  private MBDB.Record callHistoryDB;
  private MBDB.Record callHistoryDB_wal;
 private BufferedWriter _htmlWriter;

  public DeletedCallHistorySummary(MBDB mbdb, File backupDir)
  {
    if (mbdb != null) {
      callHistoryDB = mbdb.findRecord("HomeDomain","Library/CallHistoryDB/CallHistory.storedata");
      callHistoryDB_wal = mbdb.findRecord("HomeDomain","Library/CallHistoryDB/CallHistory.storedata");
    }
    // With a null mbdb, or a record whose file Util.findRecordInBackup does not find under
    // backupDir, isEnabled is false.
    isEnabled = (callHistoryDB != null) && Util.findRecordInBackup(backupDir, callHistoryDB) != null;
  }

  public String getTitle()
  {
    return "Deleted Call History (alpha)";
  }

  public String getImageName()
  {
    return "phone.png";
  }

  public String getLoadingTitle()
  {
    return "Recovering Call History";
  }

  public String getLoadingMessage()
  {
    return "Scanning for Deleted Call Logs...";
  }

  public String getDefaultSaveName()
  {
    return "recovered_calls.html";
  }

  public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupRoot, String backupName)
    throws IOException
  {
    try
    {
      // Most calls written in trial mode; writeTrialFooter still receives the full count found.
      int trialLimit = 3;

      File callHistoryEntry = File.createTempFile("recovered_calls", ".html");
      callHistoryEntry.deleteOnExit();
      try (BufferedWriter writer = makeWriterAndBootstrapHeader(callHistoryEntry, "Decipher Backup Browser Call History Recovery"))
      {
        writer.write("<br/><br/>");

        File dbFile = new File(backupRoot, callHistoryDB.backupLocation());
        if (callHistoryDB.hasEncryptionKey()) {
          File temp = File.createTempFile("tmp", "sqlite");
          temp.deleteOnExit();
          // decryptFile gets the record and keybag and writes into temp, which then replaces
          // dbFile as the path the recovery reads.
          EncryptionReader.decryptFile(dbFile, callHistoryDB, keybag, temp);
          dbFile = temp;
        }

        int found = writeRecoveredCalls(dbFile.getAbsolutePath(), writer, isTrial, trialLimit);
        writeTrialFooter(writer, trialLimit, "calls", found, backupName, isTrial);

        closeBootstrapHeadersAndWriter(writer);
        return callHistoryEntry;
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    } 
  }

  private static class CallRecovery
  {
    private BufferedWriter _htmlWriter;
    private boolean _isTrial;

    public CallRecovery(BufferedWriter b, boolean isTrial) {
      _htmlWriter = b;
      _isTrial = isTrial;
    }

    /**
     * Prints the row to standard output, then writes its sixth column as escaped HTML followed by
     * a rule. Rows with fewer than six columns, a null sixth column or text of five characters or
     * less are skipped, and write errors are printed rather than thrown.
     */
    public void callRecoveredRow(String[] row)
    {
      System.out.println("UNDARK RECOVERED JAVA SIDE\n");

      for (int i = 0; i < row.length; i++) {
        System.out.print(",");
        System.out.print(row[i]);
      }
      System.out.println("\n");

      try
      {
        if ((row.length < 6) || (row[5] == null)) {
          return;
        }
        String callHis = row[5];

        if (callHis.length() <= 5) {
          return;
        }

        callHis = StringEscapeUtils.escapeHtml4(callHis);
        callHis = callHis.replace("\u2019", "&apos;");

        _htmlWriter.write(callHis);

        _htmlWriter.write("<hr style=\"border-style:solid; border-color:darkgray\"/>");
      }
      catch (IOException e)
      {
        System.out.println(e);
      }
    }
  }

  /**
   * Holds a list only during writeRecoveredCalls and is null otherwise, so findNumbersInBlob works
   * only when reached from inside that call.
   */
  private ArrayList<RecoveredCall> _recoveredCalls;

  private boolean _isTrial = true;

  /**
   * The writer and list are held in fields only while recovery runs, because findNumbersInBlob
   * reaches them from the callback; both are cleared afterwards. Returns how many calls were
   * found; in the trial only the first trialLimit are written.
   */
  private int writeRecoveredCalls(String dbFile, BufferedWriter writer, boolean isTrial, int trialLimit) {
    _isTrial = isTrial;
    _htmlWriter = writer;
    _recoveredCalls = new ArrayList<>();
    try
    {
      _htmlWriter.write("<ul class='list-group'>");

      // Names lostCallCB with the JVM descriptor for a byte array argument and void return; that
      // method is what adds entries to _recoveredCalls.
      PDB.genericRecovery(this, dbFile, "lostCallCB", "([B)V");

      // Example: five calls found in trial mode gives capped true, three items written, and 5
      // returned.
      boolean capped = _isTrial && _recoveredCalls.size() > trialLimit;
      for (RecoveredCall w : capped ? _recoveredCalls.subList(0, trialLimit) : _recoveredCalls)
      {
        _htmlWriter.write("<li class='list-group-item'>");
        _htmlWriter.write(StringEscapeUtils.escapeHtml4(w.guid));
        _htmlWriter.write(" ");
        _htmlWriter.write(StringEscapeUtils.escapeHtml4(w.number));
        _htmlWriter.write("</li>");
      }

      _htmlWriter.write("</ul>");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    int found = _recoveredCalls.size();
    _htmlWriter = null;
    _recoveredCalls = null;
    return found;
  }

  public void lostCallCB(byte[] bytes) {
    CharsetDecoder cd = SqliteJDBC.UTF8_CHARSET.newDecoder();
    cd.onUnmappableCharacter(CodingErrorAction.IGNORE);
    cd.onMalformedInput(CodingErrorAction.IGNORE);
    // UTF-8 decoding yields at most one char per input byte, so bytes.length chars suffice, plus
    // one for the appended NUL.
    CharBuffer cb = CharBuffer.allocate(bytes.length + 1);

    cd.decode(ByteBuffer.wrap(bytes, 0, bytes.length), cb, true);
    cb.append('\000');
    cb.limit(cb.position());
    cb.rewind();

    String s = cb.toString();
    // Each pass returns the text after the last GUID and number, or null once no id is left, which
    // ends the loop.
    while (s != null)
      s = findNumbersInBlob(s);
  }

  public String findNumbersInBlob(String s)
  {
    int telephony = s.indexOf("com.apple.Telephony");
    int ft = s.indexOf("com.apple.FaceTime");
    if ((telephony < 0) && (ft < 0)) {
      System.out.println("Returning null");
      return null;
    }
    // k is the length of the service id; a 36-character GUID follows it, then the number
    int idx;
    int k;
    // The earlier of the two ids is taken.
    if ((telephony >= 0) && ((ft < 0) || (telephony < ft))) {
      idx = telephony;
      k = 19;
    } else {
      idx = ft;
      k = 18;
    }
    // Example: the telephony id at index 10 gives guidStart 29 and guidEnd 65, and the number is
    // read from index 65 on.
    int guidStart = idx + k;
    int guidEnd = idx + k + 36;

    StringBuffer number = new StringBuffer(15);
    // Collects the run of digits, '+', '(', ')', space and '-' right after the GUID; the first
    // other character ends it, and a guidEnd past the text collects nothing.
    for (int j = guidEnd; j < s.length(); j++) {
      char c = s.charAt(j);
      if ((Character.isDigit(c)) || (c == '+') || (c == '(') || (c == ' ') || (c == ')') || (c == '-'))
      {
        number.append(c);
      }
      else break;
    }
    // A GUID with no number after it is dropped, but scanning still resumes past it.
    if (number.length() > 0) {
      RecoveredCall p = new RecoveredCall(number.toString(), s.substring(guidStart, guidEnd));
      _recoveredCalls.add(p);
    }

    // newStart always lies past the matched id, so each call shortens the text and the loop in
    // lostCallCB ends.
    int newStart = guidEnd + number.length();
    if (newStart < s.length()) {
      return s.substring(newStart);
    }
    return null;
  }

  private static class RecoveredCall {
    public String number;
    public String guid;

    public RecoveredCall(String n, String g) {
      number = n;
      guid = g;
    }
  }
}
