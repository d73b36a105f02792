package com.alterix.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gateway.Gateway;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class IdGeneratorTest {
  IdGenerator generator = new IdGenerator("http", "localhost", 1401);

  @Test
  public void eachCallGetsNewId() throws Exception {
    Gateway gateway = new Gateway(null);
    gateway.start();
    try {
      assertNotEquals(generator.obtainNewId(), generator.obtainNewId());
    } finally {
      gateway.stop();
    }
  }

  static Thread worker() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement e : t.getStackTrace()) {
        if (e.getClassName().equals("com.alterix.direct.IdGenerator$1")) {
          return t;
        }
      }
    }
    return null;
  }

  /** True while the worker waits on the queue, not inside a request. */
  static boolean waitsInLoop(Thread worker) {
    for (StackTraceElement e : worker.getStackTrace()) {
      if (!e.getClassName().equals("java.lang.Object")) {
        return e.getClassName().equals("com.alterix.direct.IdGenerator$1");
      }
    }
    return false;
  }

  @Test
  public void performanceModeGivesDistinctIdsUntilDisabled() throws Exception {
    Gateway gateway = new Gateway(null);
    gateway.start();
    try {
      generator.setPerformanceMode(true);
      Set<String> ids = new HashSet<>();
      for (int i = 0; i < 30; i++) {
        ids.add(generator.obtainNewId());
        Thread.sleep(10);
      }
      assertEquals(30, ids.size());
      Thread worker = worker();
      generator.setPerformanceMode(false);
      worker.join(2000);
      assertFalse(worker.isAlive());
      // a new worker that has filled the cache and waits on it ends too
      generator.setPerformanceMode(true);
      worker = worker();
      for (int i = 0; i < 100 && !waitsInLoop(worker); i++) {
        Thread.sleep(20);
      }
      generator.setPerformanceMode(false);
      worker.join(2000);
      assertFalse(worker.isAlive());
    } finally {
      generator.setPerformanceMode(false);
      gateway.stop();
    }
  }

  @Test(timeout = 10000)
  public void silentServerTimesOut() throws Exception {
    try (ServerSocket silent = new ServerSocket(1401, 5, InetAddress.getByName("127.0.0.1"))) {
      generator.setTimeout_ms(500);
      long start = System.currentTimeMillis();
      try {
        generator.obtainNewId();
        fail("got an id from a silent server");
      } catch (IdGenerator.IdGeneratorException e) {
      }
      long took = System.currentTimeMillis() - start;
      assertTrue("took " + took + " ms", took >= 400 && took < 5000);
    }
  }

  /** Runs start, waits 1.5 s and counts the lines then printed to System.err that hold marker. */
  static long errLinesIn1500ms(Runnable start, String marker) throws InterruptedException {
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setErr(new PrintStream(captured, true));
    try {
      start.run();
      Thread.sleep(1500);
    } finally {
      System.setErr(err);
    }
    return captured.toString().lines().filter(l -> l.contains(marker)).count();
  }

  @Test
  public void workerPausesWhileServerIsDown() throws Exception {
    IdGenerator.queue.clear(); // ids left by another test would keep the worker idle
    try {
      long failures = errLinesIn1500ms(() -> generator.setPerformanceMode(true), "IdGenerator:");
      assertTrue(failures + " failed requests", failures >= 1 && failures <= 3);
    } finally {
      Thread worker = worker();
      generator.setPerformanceMode(false);
      if (worker != null) {
        worker.join(2000);
      }
    }
  }
}
