import net.branera.sql.SQLRetrieverThread;
import net.branera.sql.SQLServerInfoJDBC;

/**
 * Runs one SSA query as a servlet of the front end does, and prints the HTML.
 *
 * Arguments: database name, SQL query, output format (none, csv, fits, vot),
 * compression (none, zip, gzip). The file is written to target/results/.
 */
public class RunQuery
{
  public static void main(String[] args) throws Exception
  {
    SQLServerInfoJDBC serverInfo = new SQLServerInfoJDBC("localhost", args[0], "guest", "");
    SQLRetrieverThread retriever = new SQLRetrieverThread(serverInfo);
    retriever.setSQLQuery(args[1]);
    // indexOf gives -1 for an unknown name. The list order must match the format codes none=0,
    // csv=1, fits=2, vot=3.
    retriever.setOutputFormat(java.util.Arrays.asList("none", "csv", "fits", "vot").indexOf(args[2]));
    // Compression codes are none=0, zip=1, gzip=2, in this order.
    retriever.setOutputCompression(java.util.Arrays.asList("none", "zip", "gzip").indexOf(args[3]));
    // The file goes to base dir plus appendage, target/results/, so that folder must exist first.
    new java.io.File("target/results").mkdirs();
    retriever.setOutputBaseDIR("target/");
    retriever.setOutputAppendage("results/");
    retriever.setOutputBaseURL("http://localhost/ssa/");

    // The retriever runs on its own thread. The page is read only once isQueryProcessing turns
    // false.
    new Thread(retriever).start();
    while (retriever.isQueryProcessing()) Thread.sleep(100);
    System.out.println(retriever.getResultsHTML());
  }
}
