import com.alterix.direct.IdGenerator;

/**
 * Fetches a few ids from the gateway, one request each, then a few more from the cache that
 * performance mode keeps filled.
 */
public class GetIds {
  public static void main(String[] args) throws Exception {
    IdGenerator generator = new IdGenerator();
    generator.setTimeout_ms(5000);
    for (int i = 0; i < 3; i++) {
      System.out.println("id " + generator.obtainNewId());
    }
    generator.setPerformanceMode(true);
    for (int i = 0; i < 5; i++) {
      System.out.println("cached id " + generator.obtainNewId());
    }
    generator.setPerformanceMode(false);
  }
}
