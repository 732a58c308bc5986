package ralleren.bsd.backseat;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that start the app: a fresh process before each, the front seat closed after. */
public abstract class AppTest {
    protected Peers.FrontSeat frontSeat;

    @Before
    public void freshProcess() throws Exception {
        AppRun.freshProcess();
    }

    @After
    public void closeFrontSeat() throws Exception {
        if (frontSeat != null) {
            frontSeat.close();
        }
    }
}
