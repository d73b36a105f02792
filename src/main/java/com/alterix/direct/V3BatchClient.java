/*
 * Talks to the batch service over HTTP or HTTPS to upload or validate a CSV request, start or stop
 * a batch, poll its status and download its result. Each request method first sets the inherited
 * path to its endpoint with the account id, the batch id where needed and the cached special
 * parameters. It then builds the URL and opens a new HttpURLConnection. URL and IO problems become
 * PreConnectionException, undecodable status replies become PostConnectionException, and a non-200
 * status becomes ServerException.
 */
package com.alterix.direct;

import com.alterix.net.NetworkClient;
import com.alterix.net.PostConnectionException;
import com.alterix.net.PreConnectionException;
import com.alterix.net.ServerException;
import com.alterix.util.InvalidUrlCodeException;
import com.alterix.util.NonUniqueUrlCodeKeyException;
import com.alterix.util.UrlCodec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class V3BatchClient extends NetworkClient {
  static final String USER_AGENT = "V3BatchClient 3.0.4";

  private boolean verbose;

  public V3BatchClient(String server, boolean use_secure_connection, boolean verbose) {
    // The client starts as plain HTTP on port 1401, and secure mode switches it to HTTPS on port
    // 1402.
    super("http", server, 1401, "");
    this.verbose = verbose;
    try {
      if (use_secure_connection) {
        setProtocol("https");
        setPort(1402);
      } else {
        System.err.println("encryption off");
      }
    } catch (MalformedURLException e) {
      // only happens in java installs that don't have jsse (or
      // https) installed
      System.err.println(e);
      System.err
          .println("WARNING: HTTPS not supported by your java environemnt: Reverting to "
              + "unencrypted http");
      System.err
          .println("Please go to http://java.sun.com/ to upgrade to Java 1.4 or newer; or install the JSSE package.");
      // setProtocol throws before setPort runs, so this fallback keeps port 1401 and only resets
      // the protocol to http.
      try {
        setProtocol("http");
      } catch (MalformedURLException e2) {
      }
    }
  }

  private Hashtable special_parameter_hash = new Hashtable();

  /**
   * Holds the encoded form of special_parameter_hash, either empty or starting with &, so request
   * paths can append it directly after their own query.
   */
  private String special_parameters = "";

  public static final String SPECIAL_DYNIP_SEC_CODE = "dynip_sec_code";

  /**
   * Set a request parameter that we'd keep adding to the arguments of the request.
   */
  public void setSpecialParameter(String p, String v) {
    // A null or empty value removes the key, so setting a parameter to empty clears it.
    if (v == null || v.equals("")) {
      special_parameter_hash.remove(p);
    } else {
      special_parameter_hash.put(p, v);
    }
    // encode these once here so each request only has to append them
    special_parameters = UrlCodec.encodeString(special_parameter_hash);
    if (special_parameters.length() > 0)
      special_parameters = "&" + special_parameters;
  }

  /**
   * Tell server to start batch.
   */
  public void doStart(String account_id, String batch_id) throws PreConnectionException,
      PostConnectionException, ServerException {
    doStartStop(true, account_id, batch_id);
  }

  /**
   * Tell server to abort batch.
   */
  public void doStop(String account_id, String batch_id) throws PreConnectionException,
      PostConnectionException, ServerException {
    doStartStop(false, account_id, batch_id);
  }

  /**
   * doStart and doStop both use this method and differ only in the endpoint. The GET response body
   * is never read, and success means a 200 status.
   */
  private void doStartStop(boolean doStart, String account_id, String batch_id)
      throws PreConnectionException, PostConnectionException, ServerException {
    HttpURLConnection conn = null;
    int statuscode = -1;
    String statusmessage;
    try {
      if (doStart) {
        setPath("/gw/sas/directbatch3.0/start?account_id=" + account_id + "&batch_id=" + batch_id
            + special_parameters);
      } else {
        setPath("/gw/sas/directbatch3.0/stop?account_id=" + account_id + "&batch_id=" + batch_id
            + special_parameters);
      }
    } catch (MalformedURLException e) {
      throw new PreConnectionException(e);
    }
    URL url = getURL();
    if (verbose) {
      System.out.println("SENDING to: " + url);
    }
    try {
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Host", url.getHost() + ":" + url.getPort());
      conn.setRequestProperty("User-Agent", USER_AGENT);
      conn.connect();
      // Any IO failure while connecting or reading the status line is reported as
      // PreConnectionException.
      statuscode = conn.getResponseCode();
      statusmessage = conn.getResponseMessage();
      if (verbose)
        System.out.println("doStart: " + statuscode + " " + statusmessage);
    } catch (IOException e) {
      throw new PreConnectionException(e);
    }
    // The status check runs only after a response arrived, and it carries the code and message in
    // the ServerException.
    if (statuscode != 200)
      throw new ServerException("HTTP " + statuscode + " " + statusmessage, "");
  }

  public InputStream doValidate(String account_id, InputStream readstream)
      throws PreConnectionException, PostConnectionException, ServerException {
    // Validation has no use for a batch id, so a throwaway buffer receives the header.
    return doUploadValidate(true, account_id, readstream, new StringBuffer());
  }

  public InputStream doUpload(String account_id, InputStream readstream, StringBuffer batchid)
      throws PreConnectionException, PostConnectionException, ServerException {
    return doUploadValidate(false, account_id, readstream, batchid);
  }

  /**
   * The caller owns readstream and closes it. The returned stream is the response body, which
   * holds the reject lines for an upload.
   */
  private InputStream doUploadValidate(boolean doValidate, String account_id,
      InputStream readstream, StringBuffer batchid) throws PreConnectionException,
      PostConnectionException, ServerException

  {
    OutputStream requoutstream = null;
    BufferedReader readfile = new BufferedReader(new InputStreamReader(readstream));
    try {
      if (doValidate)
        setPath("/gw/sas/directbatch3.0/validate?account_id=" + account_id + special_parameters);
      else
        setPath("/gw/sas/directbatch3.0/upload?account_id=" + account_id + special_parameters);
    } catch (MalformedURLException e) {
      throw new PreConnectionException(e);
    }
    URL url = getURL();
    if (verbose) {
      System.out.println("SENDING to: " + url);
    }
    try {
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Host", url.getHost() + ":" + url.getPort());
      conn.setRequestProperty("User-Agent", USER_AGENT);
      conn.setRequestProperty("Content-Type", "text/comma-separated-values");
      conn.setDoOutput(true);
      conn.connect();
      requoutstream = conn.getOutputStream();
      String line;
      // Lines are re-sent with CRLF endings in the platform default encoding, whatever line
      // endings the input used.
      do {
        line = readfile.readLine();
        if (line != null) {
          requoutstream.write(line.getBytes());
          requoutstream.write("\r\n".getBytes());
        }
      } while (line != null);
      requoutstream.flush();
      int statuscode = conn.getResponseCode();
      String statusmessage = conn.getResponseMessage();
      if (statuscode != 200) {
        throw new ServerException("HTTP " + statuscode + " " + statusmessage, "");
      } else {
        InputStream stream = conn.getInputStream();
        // The id comes from the Batch-ID header and is appended, so callers pass an empty buffer;
        // if the header is absent, the text null is appended.
        batchid.append(conn.getHeaderField("Batch-ID"));
        if (verbose) {
          System.out.println("RECEIVING: HTTP " + statuscode + " " + statusmessage);
          System.out.println("RESPONSE LEN: " + conn.getContentLength());
          System.out.println("Batch ID: " + batchid.toString());
        }
        return stream;
      }
    } catch (IOException e) {
      throw new PreConnectionException(e);
    }
  }

  /**
   * Writes the result into outstream and closes it on success, on a non-200 status and on an IO
   * error alike. A non-200 status writes nothing, so the caller is left with an empty output
   * before ServerException is thrown.
   */
  public void doDownload(String account_id, String batchid, OutputStream outstream)
      throws PreConnectionException, PostConnectionException, ServerException, IOException {
    BufferedWriter outfile = new BufferedWriter(new OutputStreamWriter(outstream));
    HttpURLConnection conn = null;
    int statuscode;
    String statusmessage;
    try {
      setPath("/gw/sas/directbatch3.0/download?account_id=" + account_id + "&batch_id=" + batchid
          + special_parameters);

    } catch (MalformedURLException e) {
      throw new PreConnectionException(e);
    }
    URL url = getURL();
    if (verbose) {
      System.out.println("SENDING to: " + url);
    }
    try {
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Host", url.getHost() + ":" + url.getPort());
      conn.setRequestProperty("User-Agent", USER_AGENT);
      conn.connect();
      try {
        // short pause before reading the response
        Thread.sleep(2000);
      } catch (Exception e) {
      }
      statuscode = conn.getResponseCode();
      statusmessage = conn.getResponseMessage();
      if (statuscode == 200) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        do {
          line = reader.readLine();
          if (line != null) {
            outfile.write(line);
            outfile.write("\r\n");
          }
        } while (line != null);
      }
      outfile.close();
      if (verbose) {
        System.out.println("RECEIVING: HTTP " + statuscode + " " + statusmessage);
        System.out.println("RESPONSE LEN: " + conn.getContentLength());
      }
    } catch (IOException e) {
      outfile.close();
      throw new PreConnectionException(e);
    }
    if (statuscode != 200)
      throw new ServerException("HTTP " + statuscode + " " + statusmessage, "");
  }

  /**
   * Fills the caller's status_container by decoding only the first body line with UrlCodec;
   * BatchAgent reads its status key and compares it with FINISHED. A decoding failure prints a
   * message and becomes PostConnectionException.
   */
  public void getStatus(Hashtable status_container, String account_id, String batch_id)
      throws PreConnectionException, PostConnectionException, ServerException {
    HttpURLConnection conn = null;
    int statuscode;
    String statusmessage;
    try {
      setPath("/gw/sas/directbatch3.0/status?account_id=" + account_id + "&batch_id=" + batch_id
          + special_parameters);
    } catch (MalformedURLException e) {
      throw new PreConnectionException(e);
    }
    URL url = getURL();
    if (verbose) {
      System.out.println("SENDING to: " + url);
    }
    try {
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Host", url.getHost() + ":" + url.getPort());
      conn.setRequestProperty("User-Agent", USER_AGENT);
      conn.connect();
      statuscode = conn.getResponseCode();
      statusmessage = conn.getResponseMessage();
      if (statuscode == 200) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line = reader.readLine();
        UrlCodec.decodeString(line, status_container, true);
        String status = (String) status_container.get("status");
        if (verbose) {
          System.out.println("Response line 1: " + line);
          System.out.println("status is: " + status);
        }
      }
      if (verbose) {
        System.out.println("RECEIVING: HTTP " + statuscode + " " + statusmessage);
        System.out.println("RESPONSE LEN: " + conn.getContentLength());
      }
    } catch (IOException e) {
      throw new PreConnectionException(e);
    } catch (NonUniqueUrlCodeKeyException e) {
      System.err.println("Malformed returnline from status inquiry.");
      throw new PostConnectionException(e);
    } catch (InvalidUrlCodeException e) {
      System.err.println("Malformed returnline from status inquiry.");
      throw new PostConnectionException(e);
    }
    if (statuscode != 200)
      throw new ServerException("HTTP " + statuscode + " " + statusmessage, "");
  }

  /**
   * Runs one full cycle with fixed names: it uploads testreq.csv, prints the first two reject
   * lines, starts the batch, waits five seconds and downloads into testresult.csv. Each of the
   * caught exceptions is only printed.
   */
  public static void main(String[] args) throws Exception {
    V3BatchClient client = new V3BatchClient("gateway.example", true, //use_secure_connection
        true); //verbose
    StringBuffer batchid = new StringBuffer();
    try {
        FileInputStream request = new FileInputStream("testreq.csv");
        BufferedReader rejects = new BufferedReader(new InputStreamReader(client.doUpload(
            "ACCOUNT_ID_PLACEHOLDER", request, batchid)));
        request.close();

        String line1 = rejects.readLine();
        String line2 = rejects.readLine();
        System.out.println("Upload rejects: \n" + line1 + "\n" + line2);
        client.doStart("ACCOUNT_ID_PLACEHOLDER", batchid.toString());
        Thread.sleep(5000);
        FileOutputStream resultfile = new FileOutputStream("testresult.csv");
        client.doDownload("ACCOUNT_ID_PLACEHOLDER", batchid.toString(),
            resultfile);
    } catch (FileNotFoundException e) {
      System.err.println(e);
    } catch (PreConnectionException e) {
      System.err.println(e);
    } catch (PostConnectionException e) {
      System.err.println(e);
    } catch (ServerException e)      {
      System.err.println(e);
    }
  }
}
