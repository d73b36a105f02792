/*
 * Fetches identifiers from a server with a POST carrying the wanted count, and reads one id per
 * response line. obtainNewId either requests a single id directly or, in performance mode, takes
 * one from a static queue that a daemon thread running bgproc refills. The queue, threaded,
 * bgready and cacheSize are static, so every instance shares them, and changes to them are made
 * while synchronized on queue. cacheSize grows by one, up to 10, each time a caller finds the
 * queue empty after the filler had gone idle.
 */
package com.alterix.direct;

import com.alterix.net.NetworkClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

public class IdGenerator extends NetworkClient {

  public IdGenerator() {
    super("http", "gateway.example", 1401, "/gw/sas/getid3.1");
  }

  IdGenerator(String protocol, String server, int port) {
    super(protocol, server, port, "/gw/sas/getid3.1");
  }

  /**
   * The same value is used as both the connect timeout and the read timeout of each request.
   */
  int the_request_timeout_ms = 25000;

  public void setTimeout_ms(int ms) {
    the_request_timeout_ms = ms;
  }

  public static class IdGeneratorException extends Exception {
    IdGeneratorException(String msg) {
      super(msg);
    }
  }

  static boolean bgready = false;
  static boolean threaded = false;
  static LinkedList queue = new LinkedList();
  static int cacheSize = 1;

  /**
   * Enabling starts one daemon filler thread. Disabling clears threaded under the queue lock and
   * wakes the filler so it leaves its loop. Repeating the current setting does nothing.
   */
  public void setPerformanceMode(boolean enable) {
    if (!threaded && enable) {
      // create thread
      Thread t = new Thread(bgproc);
      threaded = true;
      t.setDaemon(true);
      t.start();
    } else if (threaded && !enable) {
      // kill thread
      synchronized (queue) {
        threaded = false;
        queue.notify();
      }
    }
  }

  protected int obtainNewIds(String[] store, int count) throws IdGeneratorException {
    HttpURLConnection conn = null;
    try {
      URL url = getURL();
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(the_request_timeout_ms);
      conn.setReadTimeout(the_request_timeout_ms);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Host", url.getHost() + ":" + url.getPort());
      conn.setRequestProperty("User-Agent", "V3Client 3.1.1");
      conn.setDoOutput(true);
      conn.connect();
      OutputStream out = conn.getOutputStream();
      out.write(String.valueOf(count).getBytes());
      out.flush();
      BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      int statuscode = conn.getResponseCode();
      String statusmessage = conn.getResponseMessage();
      int n = 0;
      String line = "<none>";
      if (statuscode != 200) {
        throw new IdGeneratorException("Server error: " + statuscode + " " + statusmessage);
      } else {
        while (n < count) {
          line = reader.readLine();
          if (line == null)
            break;
          store[n] = line.trim();
          n++;
        }
      }
      if (n > 0)
        return n;
      throw new IdGeneratorException("Invalid response: " + line);
    } catch (IOException e) {
      throw new IdGeneratorException(e.getMessage());
    } finally {
      if (conn != null)
        conn.disconnect();
    }
  }

  /**
   * With performance mode off, every call makes a direct request for one id.
   */
  public String obtainNewId() throws IdGeneratorException {
    if (threaded) {
      synchronized (queue) {
        // Waking the filler whenever the queue is below target lets it refill in the background
        // while this call goes on.
        int s = queue.size();
        if (s < cacheSize)
          queue.notify();
        if (s > 0) {
          return (String) queue.removeFirst();
        } else if (bgready && cacheSize < 10) {
          bgready = false;
          cacheSize++;
        }
      }
    }
    String[] store = new String[1];
    obtainNewIds(store, 1);
    return store[0];
  }

  Runnable bgproc = new Runnable() {
    public void run() {
      while (threaded) {
        int cacheSize;
        synchronized (queue) {
          try {
            // The filler waits while the queue holds at least the target, and bgready records that
            // it went idle with a full queue.
            while (threaded && queue.size() >= IdGenerator.cacheSize) {
              IdGenerator.bgready = true;
              queue.wait();
            }
          } catch (InterruptedException e) {
          }
          // The target is copied under the lock, so the network request runs outside the lock with
          // a fixed batch size.
          cacheSize = IdGenerator.cacheSize;
        }
        if (!threaded)
          break;
        String[] store = new String[cacheSize];
        try {
          int n = obtainNewIds(store, cacheSize);
          synchronized (queue) {
            // Ids are queued from the last stored to the first, so removeFirst does not hand them
            // out in response order.
            while (n-- > 0) {
              queue.addLast(store[n]);
            }
          }
        } catch (IdGeneratorException e) {
          System.err.println("IdGenerator: " + e.getMessage());
          // Waits a second, or until a caller needs ids or disabling wakes it, before retrying.
          synchronized (queue) {
            try {
              queue.wait(1000);
            } catch (InterruptedException e2) {
            }
          }
        }
      }
    }
  };
}
