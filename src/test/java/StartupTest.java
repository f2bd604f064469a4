import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartupTest {
	private Harness h;

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	@Test
	public void bootsThroughLogoSplashAndLoadingToTitle() throws Exception {
		h = Harness.start();
		h.waitState(51, 5000);
		h.waitState(50, 10000);
		h.waitState(15, 20000);
		h.waitState(6, 30000);
		assertFalse(h.log(), h.log().contains("Exception"));
	}
}
