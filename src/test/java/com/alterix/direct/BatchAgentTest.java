package com.alterix.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gateway.Gateway;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchAgentTest {
  @Rule
  public TemporaryFolder drop = new TemporaryFolder();

  static void waitFor(File appears, File gone) throws InterruptedException {
    for (int i = 0; i < 300 && !(appears.exists() && !gone.exists()); i++) {
      Thread.sleep(100);
    }
    assertTrue(appears + " after " + gone + " went", appears.exists() && !gone.exists());
  }

  @Test
  public void batchGoesThroughUploadStartAndDownload() throws Exception {
    Gateway gateway = new Gateway(null);
    gateway.start();
    File dir = drop.getRoot();
    BatchAgent agent = new BatchAgent("acc", 1, dir.getPath(), "localhost", true, false);
    Thread thread = new Thread(agent::runAgent);
    thread.start();
    try {
      File ready = new File(dir, "b.in.ready");
      File done = new File(dir, "b.out.ready");
      Files.writeString(new File(dir, "b.in.csv").toPath(), "1,a\nbad\n2,b\n3,c\n");
      ready.createNewFile();
      waitFor(done, ready);
      assertEquals(List.of("bad"), Files.readAllLines(new File(dir, "b.out.rej").toPath()));
      assertEquals(1, dir.list((d, name) -> name.startsWith("b.batchid.")).length);

      done.delete();
      ready.createNewFile();
      waitFor(done, ready);
      List<String> rows = Files.readAllLines(new File(dir, "b.out.csv").toPath());
      assertEquals(3, rows.size());
      for (int i = 0; i < 3; i++) {
        assertTrue(rows.get(i), rows.get(i).matches((i + 1) + ",[a-c],\\d+"));
      }
      assertTrue(Files.readString(new File(dir, "b.out.stat").toPath()).contains("status=FINISHED"));
    } finally {
      thread.interrupt();
      thread.join();
      gateway.stop();
    }
  }

  @Test
  public void failedUploadWaitsAndIsRetried() throws Exception {
    File dir = drop.getRoot();
    BatchAgent agent = new BatchAgent("acc", 1, dir.getPath(), "localhost", false, false);
    Files.writeString(new File(dir, "b.in.csv").toPath(), "1,a\n");
    File ready = new File(dir, "b.in.ready");
    ready.createNewFile();
    Thread thread = new Thread(agent::runAgent);
    try {
      // the gateway is down: each scan fails once, and the batch stays waiting for its upload
      long failures = IdGeneratorTest.errLinesIn1500ms(thread::start, "ServerException");
      assertTrue(failures + " failed scans", failures >= 1 && failures <= 3);
      assertTrue(ready.exists() && !new File(dir, "b.out.rej").exists());

      Gateway gateway = new Gateway(null);
      gateway.start();
      try {
        waitFor(new File(dir, "b.out.ready"), ready);
        assertEquals(1, dir.list((d, name) -> name.startsWith("b.batchid.")).length);
      } finally {
        gateway.stop();
      }
    } finally {
      thread.interrupt();
      thread.join(5000);
    }
  }
}
