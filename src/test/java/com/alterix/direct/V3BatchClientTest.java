package com.alterix.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alterix.net.ServerException;
import gateway.Gateway;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import org.junit.After;
import org.junit.Test;

public class V3BatchClientTest {
  Gateway gateway;
  V3BatchClient client = new V3BatchClient("localhost", false, false);

  void startGateway(String secCode) throws Exception {
    gateway = new Gateway(secCode);
    gateway.start();
  }

  @After
  public void stopGateway() {
    gateway.stop();
  }

  static InputStream csv(String text) {
    return new ByteArrayInputStream(text.getBytes());
  }

  @Test
  public void validateReturnsRejectsAndMakesNoBatch() throws Exception {
    startGateway(null);
    BufferedReader rejects = new BufferedReader(new InputStreamReader(
        client.doValidate("acc", csv("a,b\nbad\nc,d\n"))));
    assertEquals("bad", rejects.readLine());
    assertEquals(null, rejects.readLine());
    assertEquals(0, gateway.batchCount());
  }

  @Test
  public void stoppedBatchCannotBeDownloaded() throws Exception {
    startGateway(null);
    StringBuffer batchid = new StringBuffer();
    client.doUpload("acc", csv("1,a\n2,b\n3,c\n4,d\n5,e\n6,f\n7,g\n8,h\n"), batchid).close();
    client.doStart("acc", batchid.toString());
    client.doStop("acc", batchid.toString());
    Hashtable status = new Hashtable();
    client.getStatus(status, "acc", batchid.toString());
    assertEquals("STOPPED", status.get("status"));
    try {
      client.doDownload("acc", batchid.toString(), new ByteArrayOutputStream());
      fail("downloaded a stopped batch");
    } catch (ServerException e) {
    }
  }

  @Test(expected = ServerException.class)
  public void unknownBatchThrows() throws Exception {
    startGateway(null);
    client.getStatus(new Hashtable(), "acc", "999999");
  }

  @Test
  public void secCodeIsSentAsSpecialParameter() throws Exception {
    startGateway("s3cret");
    try {
      client.doValidate("acc", csv("a\n"));
      fail("accepted without dynip_sec_code");
    } catch (ServerException e) {
    }
    client.setSpecialParameter(V3BatchClient.SPECIAL_DYNIP_SEC_CODE, "s3cret");
    client.doValidate("acc", csv("a\n")).close();
  }
}
