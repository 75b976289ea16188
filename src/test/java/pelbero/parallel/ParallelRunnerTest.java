package pelbero.parallel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParallelRunnerTest {
    @Test
    public void eachTaskTicksOnItsOwnWorkerUntilItFinishesOrIsStopped() throws Exception {
        final AtomicIntegerArray ticks = new AtomicIntegerArray(3);
        ParallelRunner runner = new ParallelRunner.Builder().setCount(3).setNotifyEmpty(true)
                .setFactory(index -> new ParallelRunner.Task() {
                    @Override
                    protected void onItem(Object item) {
                        assertNull(item);
                        if (ticks.incrementAndGet(index) == 3 && index < 2) {
                            finish();
                        }
                    }
                }).build();
        runner.start();
        Thread.sleep(300);
        assertEquals("a finished task ticks no more", 3, ticks.get(0));
        assertEquals(3, ticks.get(1));
        assertTrue(ticks.get(2) > 3);
        runner.stop(2000);
        int stopped = ticks.get(2);
        Thread.sleep(100);
        assertEquals("stop ends the running task", stopped, ticks.get(2));
        try {
            runner.start();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Cannot be started twice", e.getMessage());
        }
        assertNull("no runner without a factory", new ParallelRunner.Builder().build());
    }

    @Test
    public void stopRightAfterStartEndsTheWorkersWithoutThrowing() {
        for (int i = 0; i < 200; i++) {
            ParallelRunner runner = new ParallelRunner.Builder().setCount(2).setNotifyEmpty(true)
                    .setFactory(index -> new ParallelRunner.Task() {
                        @Override
                        protected void onItem(Object item) {
                        }
                    }).build();
            runner.start();
            runner.stop(1000);
        }
    }

    @Test
    public void tickerCallsUntilTheTimeoutOrAStop() {
        final int[] ticks = new int[1];
        long start = System.currentTimeMillis();
        Ticker.start(ticker -> ticks[0]++, 400, true);
        assertTrue(System.currentTimeMillis() - start >= 400);
        assertTrue("it ticks again and again", ticks[0] >= 2);

        ticks[0] = 0;
        Ticker.start(ticker -> {
            if (++ticks[0] == 2) {
                ticker.stop();
            }
        }, 10_000, true);
        assertEquals(2, ticks[0]);
    }
}
