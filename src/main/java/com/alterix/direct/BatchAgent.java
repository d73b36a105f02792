/*
 * Drives batch jobs on a remote server by watching a drop directory, where file-name suffixes act
 * as a per-job state machine. main loads a properties file and builds the agent. runAgent then
 * calls scanDrop every poll_interval seconds. For base name X, X.in.ready uploads X.in.csv, stores
 * the rejects as X.out.rej and the batch id as the empty file X.batchid.<id>, then creates
 * X.out.ready. A later X.in.ready, once X.out.ready is removed, starts the batch and leaves
 * X.out.stat. X.out.stat is polled until FINISHED, when X.out.csv is downloaded and X.out.ready
 * reappears.
 */
package com.alterix.direct;

import com.alterix.net.PostConnectionException;
import com.alterix.net.PreConnectionException;
import com.alterix.net.ServerException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Properties;

public class BatchAgent {
  /**
   * One client serves every upload, start, poll and download, and it carries the dynip special
   * parameter that is appended to each request.
   */
  private V3BatchClient batchclient;

  private String account_id;

  /**
   * The agent sleeps this many seconds between scans; runAgent multiplies it by 1000 for
   * Thread.sleep.
   */
  private int poll_interval;

  private File drop_directory;

  private boolean verbose;

  /**
   * This starts empty, so the constructor registers no special parameter; main overwrites it and
   * registers the configured value afterwards.
   */
  private String dynip_sec_code = "";

  public BatchAgent(String account_id, int poll_interval, String drop_directory,
      String server,
      boolean use_secure_connection, boolean verbose) {
    this.batchclient = new V3BatchClient(server, use_secure_connection, verbose);
    batchclient.setSpecialParameter(V3BatchClient.SPECIAL_DYNIP_SEC_CODE, dynip_sec_code);
    this.account_id = account_id;
    this.poll_interval = poll_interval;
    this.drop_directory = new File(drop_directory + "/");
    // A missing drop directory ends the whole process with exit status 1 instead of throwing, so
    // no agent is ever returned without its directory.
    if (!this.drop_directory.exists()) {
      System.err
          .println("Drop directory \"" + drop_directory + "\" doesn't exist, please check property file");
      System.exit(1);
    }
    this.verbose = verbose;
  }

  /**
   * Copies text line by line and writes every line ending as CRLF. Closing the buffered writer
   * also closes destination, while source is left open.
   */
  private void copyStream(InputStream source, OutputStream destination) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(source));
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(destination));
    String line;
    do {
      line = in.readLine();
      if (line != null) {
        out.write(line);
        out.write("\r\n");
      }
    } while (line != null);
    out.close();

  }

  /**
   * Looks for a marker named basename.batchid.<id> and returns the text after its last dot; for
   * example, basename orders and entry orders.batchid.4711 give 4711. The dot in the prefix keeps
   * orders from matching ordersB.batchid.1. The first match in listing order wins, and null means
   * no marker was found.
   */
  private String findBatchId(String[] filelist, String basename) {
    for (int i = 0; i < filelist.length; i++) {
      if (filelist[i].startsWith(basename + ".batchid.")) {
        return filelist[i].substring(filelist[i].lastIndexOf('.') + 1);
      }
    }
    return null;
  }

  /**
   * Works on one snapshot of the directory listing, so files created during the pass are seen only
   * on the next scan. Any exception ends the pass, and the remaining entries wait for the next
   * call.
   */
  private void scanDrop() throws ServerException, IOException, FileNotFoundException {
    String[] flist = drop_directory.list();
    String dropdirpath = drop_directory.toString() + '/';
    for (int i = 0; i < flist.length; i++) {
      if (flist[i].endsWith(".in.ready")) {
        // .in.ready and .out.stat are both 9 characters long, so orders.in.ready gives the base
        // name orders.
        String bname = flist[i].substring(0, flist[i].length() - 9);
        String ubname = dropdirpath + bname;
        String uploadpath = ubname + ".in.csv";
        String rejectpath = ubname + ".out.rej";
        File flagfile = new File(dropdirpath + flist[i]);
        File donefile = new File(ubname + ".out.ready");
        File rejectfile = new File(rejectpath);
        // No reject file means this job has not been uploaded yet.
        if (!rejectfile.exists()) {
          if (verbose) {
            System.out.println("Uploading " + uploadpath);
          }
          FileInputStream in = new FileInputStream(uploadpath);
          StringBuffer batchid = new StringBuffer();
          InputStream rejects;
          try {
            // doUpload fills batchid from the response header, and the returned stream holds the
            // reject lines.
            rejects = batchclient.doUpload(account_id, in, batchid);
          } catch (PreConnectionException e) {
            throw new ServerException("connection failed during upload", e.getMessage());
          } catch (PostConnectionException e) {
            throw new ServerException("connection failed during upload", e.getMessage());
          } finally {
            in.close();
          }
          // The reject file is created only once the upload succeeded, and removed again if the
          // rejects can't be read, so a failed upload is retried on the next scan.
          FileOutputStream out = new FileOutputStream(rejectfile);
          try {
            copyStream(rejects, out);
          } catch (IOException e) {
            out.close();
            rejectfile.delete();
            throw e;
          }
          out.close();
          if (verbose) {
            System.out.println("Got batchid " + batchid);
          }
          // The batch id survives only in this empty file's name, which findBatchId reads back in
          // later passes.
          new File(ubname + ".batchid." + batchid).createNewFile();
          // Recreating .out.ready tells the user the rejects can be reviewed; the job then waits
          // for the user to remove it and drop a new .in.ready.
          donefile.delete();
          donefile.createNewFile();
          if (verbose) {
            System.out.println("Deleting " + ubname + ".in.ready");
          }
          // Removing the flag stops the upload from repeating, so starting the batch needs a fresh
          // .in.ready.
          flagfile.delete();
        } else if (!donefile.exists()) {
          String batchid = findBatchId(flist, bname);
          if (batchid != null) {
            if (verbose) {
              System.out.println("Starting batch " + batchid);
            }
            try {
              batchclient.doStart(account_id, batchid);
            } catch (PreConnectionException e) {
              throw new ServerException("connection failed during batch start", e.getMessage());
            } catch (PostConnectionException e) {
              throw new ServerException("connection failed during batch start", e.getMessage());
            }
            // Deleting the flag and reject file keeps this branch from running again, and the
            // empty .out.stat hands the job to the polling branch below.
            flagfile.delete();
            rejectfile.delete();
            new File(ubname + ".out.stat").createNewFile();
            if (verbose) {
              System.out.println("Started ok and cleaned up");
            }
          } else {
            // Without a marker there is no id to start, so the flag is dropped and the job is
            // abandoned, while the reject file stays.
            System.out.println("Cannot find required file " + ubname
                + ".batchid: processing aborted");
            flagfile.delete();
          }
        }
      } else if (flist[i].endsWith(".out.stat")) {
        String bname = flist[i].substring(0, flist[i].length() - 9);
        String ubname = dropdirpath + bname;
        File donefile = new File(ubname + ".out.ready");
        // Polling stops once .out.ready exists, which the finished download creates.
        if (!donefile.exists()) {
          String batchid = findBatchId(flist, bname);
          File statfile = new File(dropdirpath + flist[i]);
          if (batchid != null) {
            if (verbose) {
              System.out.println("Polling batch " + batchid);
            }
            Hashtable statushash = new Hashtable();
            try {
              batchclient.getStatus(statushash, account_id, batchid);
            } catch (PreConnectionException e) {
              throw new ServerException("connection failed during polling", e.getMessage());
            } catch (PostConnectionException e) {
              throw new ServerException("connection failed during polling", e.getMessage());
            }
            String status = (String) statushash.get("status");
            if (verbose) {
              System.out.println("status is " + status);
            }
            // The status is written to a temporary file and renamed over .out.stat instead of
            // being rewritten in place; the content is the Hashtable's toString form.
            File newstatfile = new File(ubname + ".out.stat.tmp");
            newstatfile.createNewFile();
            BufferedWriter out = new BufferedWriter(new FileWriter(newstatfile));
            // write the status
            out.write(statushash.toString());
            out.write("\r\n");
            out.close();
            newstatfile.renameTo(statfile);
            // Any other status, including a missing one, leaves the job for the next poll.
            if (status != null && status.equals("FINISHED")) {
              if (verbose) {
                System.out.println("Batch is finished. Downloading result.");
              }
              // doDownload closes this stream itself. If it throws, the marker stays and
              // .out.ready stays absent, so a later pass polls and downloads again.
              FileOutputStream resultfile = new FileOutputStream(ubname + ".out.csv");
              try {
                batchclient.doDownload(account_id, batchid, resultfile);
              } catch (PreConnectionException e) {
                throw new ServerException("connection failed during download", e.getMessage());
              } catch (PostConnectionException e) {
                throw new ServerException("connection failed during download", e.getMessage());
              }
              // Deleting the marker and creating .out.ready finishes the job; .out.stat keeps the
              // last status.
              new File(ubname + ".batchid." + batchid).delete();
              donefile.createNewFile();
            }
          }
        }
      }
    }
  }

  /**
   * Runs until the thread is interrupted. IO and server errors are printed and scanning continues
   * after the usual pause.
   */
  public void runAgent() {
    // Only IOException and ServerException are caught here; any other exception leaves runAgent.
    while (true) {
      if (verbose) {
        System.out.println("Scanning drop...");
      }
      try {
        scanDrop();
      } catch (IOException e) {
        if (verbose) {
          e.printStackTrace();
        } else {
          System.err.println(e);
        }
      } catch (ServerException e) {
        if (verbose) {
          e.printStackTrace();
        } else {
          System.err.println(e);
        }
      }
      try {
        Thread.sleep(poll_interval * 1000);
      } catch (InterruptedException e) {
        System.err.println("Interrupted");
        return;
      }
    }
  }

  /**
   * Only the first argument, the properties path, is read; a missing or unreadable file prints an
   * error and returns without starting.
   */
  public static void main(String[] args) throws Exception, NumberFormatException {
    // read in the property file
    Properties property_list = new Properties();
    if (args.length > 0) {
      String property_file = args[0];
      try {
        property_list.load(new FileInputStream(property_file));
      } catch (FileNotFoundException e) {
        System.err.println("Error: config file " + property_file + " not be found");
        return;
      } catch (IOException e) {
        System.err.println("Error: config file " + property_file + " not readable");
        return;
      }
    } else {
      System.err.println("You must specify a config filename.");
      return;
    }
    // drop_dir takes priority over dropdir; if both are missing, the empty string aborts below.
    String drop_directory = property_list.getProperty("drop_dir", property_list.getProperty(
        "dropdir", ""));
    // A non-numeric value throws NumberFormatException out of main, while 0 or a missing key
    // becomes 5 seconds.
    int poll_interval = Integer.parseInt(property_list.getProperty("poll_interval", "0"));
    String account_id = property_list.getProperty("account_id", "");
    String server = property_list.getProperty("server", "gateway.example");
    // HTTPS stays on unless the value is exactly false, whereas verbose needs exactly true.
    boolean use_secure_connection = !property_list.getProperty("https", "true").equals("false");
    boolean verbose = property_list.getProperty("verbose", "false").equals("true");
    String dynip_sec_code = property_list.getProperty(V3BatchClient.SPECIAL_DYNIP_SEC_CODE, "");

    if (drop_directory.equals("")) {
      System.err.println("drop_dir parameter missing from config file: aborting");
      return;
    }
    if (poll_interval == 0) {
      System.err
          .println("poll_interval parameter missing or invalid in config file: default is 5 seconds");
      poll_interval = 5;
    }
    if (account_id == null || account_id.equals("")) {
      System.err.println("account_id parameter missing from config file: aborting");
      return;
    }
    if (verbose) {
      System.out.println("    Drop directory: " + drop_directory);
      System.out.println("    Poll frequency: " + poll_interval + " (seconds)");
      System.out.println("        Account ID: " + account_id);
      System.out.println("            Server: " + server);
      System.out.println("        Encryption: " + use_secure_connection);
    }
    BatchAgent ba = new BatchAgent(account_id, poll_interval, drop_directory, server,
        use_secure_connection, verbose);
    // The configured code replaces the empty one from the constructor; an empty value removes the
    // parameter, so no dynip_sec_code is sent.
    ba.dynip_sec_code = dynip_sec_code;
    ba.batchclient.setSpecialParameter(V3BatchClient.SPECIAL_DYNIP_SEC_CODE, ba.dynip_sec_code);
    ba.runAgent();
  }
}
