/*
 * Checks that each retriever class, run in background mode with an e-mail address, writes its
 * results page to disk and sends exactly one mail whose text points to that page. A daemon thread
 * accepts connections on a loopback socket at a free port and plays a minimal SMTP dialogue,
 * storing the recipients and the message text in the shared messages list. System properties point
 * the mail library at that port before any thread runs.
 */
package net.branera.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Background queries write their page and e-mail its address, here to an SMTP sink on this machine.
 */
public class MailTest
{
  static ServerSocket server;
  /**
   * Guarded by its own monitor, because the sink thread adds entries while the test thread reads
   * them; each entry holds the joined RCPT TO arguments and the DATA lines separated by newlines.
   */
  static final List<String[]> messages = new ArrayList<String[]>();   // {recipients, text}

  @BeforeClass
  public static void startSink() throws Exception
  {
    // Port 0 asks the OS for any free port; the socket is bound to loopback only, with a backlog
    // of 5.
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    System.setProperty("mail.smtp.port", String.valueOf(server.getLocalPort()));
    System.setProperty("mail.smtp.localhost", "localhost");
    Thread sink = new Thread()
    {
      public void run()
      {
        try
        {
          // Serves one connection at a time; once stopSink closes the socket, accept throws and
          // the empty catch ends the loop.
          while (true)
          {
            Socket s = server.accept();
            serve(new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII")),
                  new PrintWriter(s.getOutputStream(), true));
            s.close();
          }
        }
        catch (Exception e) {}
      }
    };
    sink.setDaemon(true);
    sink.start();
  }

  /** A plain SMTP dialogue, offering no AUTH. */
  static void serve(BufferedReader in, PrintWriter out) throws Exception
  {
    out.print("220 sink\r\n"); out.flush();
    StringBuffer recipients = new StringBuffer();
    for (String line; (line = in.readLine()) != null; )
    {
      String command = line.toUpperCase();
      if (command.startsWith("RCPT TO:")) recipients.append(line.substring(8).trim());
      if (command.startsWith("DATA"))
      {
        out.print("354 go on\r\n"); out.flush();
        StringBuffer text = new StringBuffer();
        // Reads up to the lone dot terminator; if the stream ends first, readLine returns null,
        // equals throws, and the connection ends.
        for (String data; !(data = in.readLine()).equals("."); ) text.append(data).append('\n');
        synchronized (messages) { messages.add(new String[] {recipients.toString(), text.toString()}); }
        // Clearing the recipients lets a second message on the same connection be recorded
        // separately.
        recipients.setLength(0);
      }
      out.print(command.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
      out.flush();
      if (command.startsWith("QUIT")) return;
    }
  }

  @AfterClass
  public static void stopSink() throws Exception
  {
    server.close();
  }

  @Test
  public void everyThreadClassMailsItsResultsPage() throws Exception
  {
    Runnable[] threads = new Runnable[11];
    // Indices 0 to 8 cover the seven 6dF classes plus the RAVE and generic threads; slots 9 and 10
    // add two more classes.
    for (int i = 0; i < 9; i++) threads[i] = SixDFThreadsTest.make(i);
    threads[9] = new SQLRetrieverThread(Archive.info());
    threads[10] = new SQLRetrieverThread6dF_DR2(Archive.info());
    ((GenericSQLRetrieverThread) threads[8]).setFromAddress("archive@archive.example");
    ((GenericSQLRetrieverThread) threads[8]).setSubject("Your results");
    for (Runnable t : threads)
    {
      String name = t.getClass().getSimpleName();
      Archive.call(t, "setMightBeBackground", Boolean.TRUE);
      Archive.call(t, "setEmailAddress", "user@example.org");
      // Cleared before each run, so the size check counts only this thread's mail.
      messages.clear();
      Archive.run(t, "SELECT targetname, RA FROM Spectra WHERE RA < 200 ORDER BY specid");
      synchronized (messages)
      {
        assertEquals(name, 1, messages.size());
        assertTrue(name, messages.get(0)[0].contains("<user@example.org>"));
        Matcher m = Pattern.compile(Pattern.quote(Archive.URL) + "(results[0-9_]+\\.html)").matcher(messages.get(0)[1]);
        assertTrue(name, m.find());
        String page = new String(java.nio.file.Files.readAllBytes(new File(Archive.OUT + m.group(1)).toPath()), "UTF-8");
        assertTrue(name, page.startsWith("<html>"));
        assertTrue(name, page.contains("g0001235-201600</td>"));
        // The page must not echo the query text; here that is checked through its WHERE clause.
        assertFalse(name, page.contains("RA < 200"));
      }
    }
  }
}
