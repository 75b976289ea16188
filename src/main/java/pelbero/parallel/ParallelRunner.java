/*
 * Runs several Tasks side by side, each on its own thread that drives a single-thread scheduler.
 * The constructor builds one Worker per index with a Task from the factory, and start launches the
 * threads. Each thread schedules a 20 ms tick that moves the worker's pending items into a batch
 * and passes them to onItem, then blocks on the tick's future. A tick shuts its scheduler down
 * once the task has called finish, the stop deadline has passed or stop has cleared running. stop
 * then cancels the futures and joins the threads, each wait bounded by its timeout.
 */
package pelbero.parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import app.log.Log2;

public class ParallelRunner {
  public static abstract class Task {
    public interface Factory { Task create(int index); }

    private boolean finished = false;
    protected abstract void onItem(Object item);
    public final void finish() { finished = true; }
  }

  private static class Worker {
    ScheduledExecutorService executor;
    Thread thread;
    volatile Future future;

    /**
     * The tick and stop() both reach this list, and each access in this class locks the list
     * itself.
     */
    final List pending = new ArrayList();
  }

  private final List<Worker> workers = new ArrayList<Worker>();
  private volatile boolean running = true;
  private final boolean emitNulls;
  private boolean started = false;
  private int index = -1;
  /**
   * Zero means no deadline; stop() sets it to the current time plus its timeout.
   */
  private long stopDeadline = 0;

  private void runWorker(final Worker worker, final ScheduledExecutorService executor,
                         final Task task, final int index) {
    final List batch = new ArrayList();

    worker.future = executor.scheduleAtFixedRate(new Runnable() {
      public void run() {
        // Items are copied out under the lock and handled after it is released, so onItem never
        // runs while the list is locked.
        synchronized (worker.pending) {
          if (worker.pending.size() > 0) {
            batch.clear();
            batch.addAll(worker.pending);
            worker.pending.clear();
          }
        }

        for (Object o : batch) {
          task.onItem(o);
        }
        // With notifyEmpty set, every tick also calls onItem(null), so such tasks must accept a
        // null item.
        if (emitNulls) {
          task.onItem(null);
        }

        // Returning keeps the periodic schedule; if any one of the three conditions fails, the
        // scheduler is shut down and ticking ends.
        if (!task.finished && (stopDeadline <= 0 || System.currentTimeMillis() < stopDeadline) && running) {
          return;
        }

        executor.shutdownNow();
      }
    }, 0,20, TimeUnit.MILLISECONDS);

    try {
      // A periodic future never completes normally, so this returns only when the future is
      // cancelled, the tick throws, or this thread is interrupted.
      worker.future.get();
    } catch (ExecutionException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      Log2.d("Parallel", "Parallel " + index + " Interrupted");
    } catch (java.util.concurrent.CancellationException ce) {
      ;
    }
  }

  synchronized public void start() {
    if (started) {
      // After stop() has cleared running, this branch tells the caller that a stopped runner
      // cannot be started again.
      if (running)
        throw new IllegalStateException("Already started");
      else
        throw new IllegalStateException("Cannot be started twice");
    }
    stopDeadline = 0;
    for (Worker worker : workers) {
      worker.thread.start();
    }
    started = true;
  }

  synchronized public void stop(long timeout) {
    int index = 0;
    running = false;
    stopDeadline = System.currentTimeMillis() + timeout;

    boolean interrupted = false;
    for (Worker worker : workers) {
      index++;
      // A non-positive timeout drops queued items and interrupts every thread at once instead of
      // waiting.
      if (timeout <= 0) {
        synchronized (worker.pending) {
          worker.pending.clear();
        }
        worker.thread.interrupt();
        interrupted = true;
      }

      try {
        // Workers are awaited one after another, so stop(100) with five workers can spend up to
        // 500 ms here; a zero timeout returns at once.
        worker.executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
        // With timeout 0 the deadline equals the time it was set, so this warning is logged for
        // every worker.
        if (System.currentTimeMillis() >= stopDeadline) {
          Log2.warn("Parallel", "Task " + index + " stops timeout");
        }
        // A worker thread that has not run yet has no future to cancel.
        if (worker.future != null)
          worker.future.cancel(false);
        // The cancel above makes runWorker's blocked get throw CancellationException, which it
        // ignores, so its thread can end.
        worker.executor.shutdownNow();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    for (Worker worker : workers) {
      // Threads get this interrupt only when the zero-timeout branch has not interrupted them
      // already.
      if (!interrupted)
        worker.thread.interrupt();
      try {
        worker.thread.join(timeout);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Tasks are created in index order 0 to count-1; threads are built here but run only after
   * start().
   */
  private ParallelRunner (int count, Task.Factory factory, boolean emitNulls) {
    this.emitNulls = emitNulls;
    for (int i=0; i<count; ++i) {
      final Worker worker = new Worker();
      final Task task = factory.create(i);
      final int index = i;
      final ScheduledExecutorService es = worker.executor = Executors.newSingleThreadScheduledExecutor();
      worker.thread = new Thread(() -> runWorker(worker, es, task, index));
      workers.add(worker);
    }
  }

  public static class Builder {
    /**
     * Five workers unless changed; a count of zero or less builds a runner with no workers.
     */
    private int count = 5;
    private boolean notifyEmpty;
    private Task.Factory factory;

    public Builder setCount(int count) { this.count = count; return this; }
    public Builder setFactory(Task.Factory f) { this.factory = f; return this; }
    public Builder setNotifyEmpty(boolean mode) { this.notifyEmpty = mode; return this; }
    public ParallelRunner build() {
      // Without a factory nothing is built: the problem is logged and null is returned, so callers
      // must check.
      if (factory == null) {
        Log2.i("Parallel", "Creator is needed to set");
        return null;
      }
      return new ParallelRunner(count, factory, notifyEmpty);
    }
  }

}
