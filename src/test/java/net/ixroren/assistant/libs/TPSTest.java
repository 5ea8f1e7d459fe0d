/*
 * Drives TPS with real sleeps and checks its empty, paced and burst cases.
 */
package net.ixroren.assistant.libs;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TPSTest {
    @Test
    void averagesTicksSinceTheFirstAndCapsAtTwenty() throws Exception {
        TPS tps = new TPS();
        assertEquals(0.0, TPS.getAverageTPS(1));
        tps.run();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            tps.run();
        }
        // time > start skips the first tick, so 11 runs 100 ms apart count 10 ticks over just over
        // a second.
        assertEquals(9.5, TPS.getAverageTPS(1), 0.5);
        for (int i = 0; i < 100; i++) {
            tps.run();
        }
        assertEquals(20.0, TPS.getAverageTPS(15));
    }
}
