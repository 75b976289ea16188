package pelbero.parallel;

import java.util.Calendar;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import app.log.Log2;

/**
 * Calls a listener about every 20 ms on a private single-thread scheduler until a time budget has
 * elapsed, blocking the caller of await meanwhile. await records the start time, schedules run and
 * waits on the future; run calls onTick and cancels that future once timeoutMs has passed, which
 * releases await. The static start runs this once and then shuts the scheduler down.
 */
public class Ticker implements Runnable {

  public interface Listener {
    void onTick(Ticker ticker);
  }

  private final Listener listener;
  private final ScheduledExecutorService executor;

  private long timeoutMs = 0;
  private long startTime = 0;
  private Exception error = null;
  private ScheduledFuture future;
  private boolean cancelled = false;
  private boolean useInternalCancel = true;
  private boolean enabled = true;

  public Ticker(Listener listener) {
    executor = Executors.newSingleThreadScheduledExecutor();
    future = null;
    this.listener = listener;
  }

  static public void start(Listener listener, long timeoutMs, boolean useInternalCancel) {
    Ticker ticker = new Ticker(listener);
    ticker.useInternalCancel = useInternalCancel;
    ticker.await(timeoutMs);
    ticker.shutdown();
  }

  private void cancelFuture() {
    // Unlike stop(), this leaves cancelled false, so await logs the resulting
    // CancellationException as an error.
    future.cancel(false);
  }

  public void stop() {
    cancelled = true;
    future.cancel(false);
  }

  public void await(long timeoutMs) {
    this.timeoutMs = timeoutMs;
    startTime = Calendar.getInstance().getTimeInMillis();
    future = executor.scheduleAtFixedRate(this, 0, 20, TimeUnit.MILLISECONDS);
    try {
      future.get();
    } catch (java.util.concurrent.ExecutionException ee) {
      Log2.error(ee);
    } catch (InterruptedException ie) {
      Log2.error(ie);
    } catch (CancellationException ce) {
      if (!cancelled)
        Log2.error(ce);
    }
  }

  public void shutdown() {
    executor.shutdownNow();
  }

  @Override
  public void run() {
    Calendar now = Calendar.getInstance();
    if (listener != null)
      listener.onTick(this);
    // now is read before onTick, so time spent in the listener is not counted; with timeoutMs 100
    // and on-time ticks at 0, 20 … 100 ms, the sixth tick ends the run.
    long diff = now.getTimeInMillis() - startTime;
    if (diff >= timeoutMs) {
      if (useInternalCancel)
        cancelFuture();
      else
        stop();
    }
  }
}
