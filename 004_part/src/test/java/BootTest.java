import static org.junit.Assert.assertSame;

import harness.Phone;

import org.junit.Test;

public class BootTest {
    @Test
    public void theGameCanvasBecomesTheCurrentScreen() throws Exception {
        final BubbleTrouble midlet = (BubbleTrouble) Phone.start("BubbleTrouble");
        Phone.waitFor("the canvas", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() == midlet.theCanvas;
            }
        });
        assertSame(midlet.theCanvas, Phone.current());
    }
}
