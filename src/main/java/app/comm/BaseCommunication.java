/*
 * Frames bytes arriving from a channel into packets, queues them, and runs blocking
 * request/response exchanges on top of that queue. Incoming chunks enter through onReceived and
 * are accumulated by processBuffer. The subclass's parseFrame cuts them into frames, which are
 * offered to this object's handleCommand and to every registered listener, and queued in
 * receivedPackets when any of them accepts. An exchange writes data and blocks in sendBlocking
 * until notifyData or notifyStringData releases a permit. It then runs a ReceiveTask that polls
 * the queue every 20 ms until a packet passes the DataCheck or the remaining time runs out.
 * Construction opens the channel, connect attaches to the transport, open and close start and stop
 * reading, disconnect detaches, and release shuts the channel down.
 */
package app.comm;

import com.honeywell.rfidservice.utils.ByteUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.channel.Channel;
import app.channel.ChannelListener;
import app.listener.CommListener;
import app.listener.ResponseListener;
import app.log.Log2;
import app.rfid.ReaderException;

public abstract class BaseCommunication implements CommListener, Communicator {
    /**
     * Registered listeners; each notification and each parsed frame is forwarded to all of them
     * while this list's monitor is held.
     */
    private final List<CommListener> listeners = new ArrayList<>();
    /**
     * Filled by addResponseListener, returned as the live list by getResponseListeners and emptied
     * by release.
     */
    private final List<ResponseListener> responseListeners = new ArrayList<>();
    private final Channel channel;
    /**
     * The channel's listener, captured at construction; release sets it to null, after which
     * connect and disconnect skip it.
     */
    private ChannelListener transport;
    /**
     * Holds bytes not yet consumed by framing; only the first bufferLength bytes are valid and the
     * rest is spare capacity. It becomes null when a frame that fills it exactly is handed to the
     * queue.
     */
    byte[] receiveBuffer = null;
    /**
     * FIFO of complete packets; processBuffer and onReceived append, pollReceived and
     * drainReceived remove, and every access goes through this list's monitor.
     */
    final List<byte[]> receivedPackets = new ArrayList<>();
    int bufferLength = 0;
    /**
     * Counts consecutive chunks that arrived while the buffer was more than twice the size needed;
     * reaching 2 triggers a shrink.
     */
    private int bufferResetCount = 0;
    /**
     * Fair semaphore starting with zero permits: each transport write notification releases one
     * and each sendBlocking waits for one.
     */
    private final Semaphore sendPermits = new Semaphore(0, true);
    /**
     * Set by notifyData (true) or notifyStringData (false) before the permit is released, then
     * read by sendBlocking to decide whether the write succeeded.
     */
    private boolean sendAcked = false;
    /**
     * Held across a whole send plus receive, so two exchanges cannot interleave and take each
     * other's responses.
     */
    private final Object sendLock = new Object();
    /**
     * When true, incoming bytes go through framing in processBuffer; when false, each received
     * chunk is queued as one packet.
     */
    private boolean streamMode = true;
    static boolean debugEnabled;
    static boolean verboseEnabled;

    /** Opens this communicator's use of the channel, which release ends. */
    protected BaseCommunication(Channel channel) {
        this.channel = channel;
        this.transport = channel.getChannelListener();
        channel.open();
    }

    public interface DataCheck {
        boolean check(byte[] request, byte[] response);
    }

    /**
     * A null check accepts every response, so the first packet polled ends the wait.
     */
    private static boolean acceptResponse(DataCheck check, byte[] request, byte[] response) {
        return check != null ? check.check(request, response) : true;
    }

    @Override
    public boolean connect() {
        // Registering with the transport starts the onReceived and notify callbacks. After release
        // the transport is null, so nothing is registered, yet true is still returned.
        if (transport != null) {
            transport.addListener(this);
        }
        return true;
    }

    @Override
    public void notifyStart() {
        // Forwarding happens while the listener list is locked, so an add or remove from another
        // thread waits until every listener has been notified.
        synchronized (listeners) {
            Iterator<CommListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().notifyStart();
            }
        }
    }

    @Override
    public void notifyStop() {
        synchronized (listeners) {
            Iterator<CommListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().notifyStop();
            }
        }
    }

    /**
     * The size is a snapshot that can change once the lock is released, so ReceiveTask also stops
     * if a poll comes back null.
     */
    protected int availableCount() {
        synchronized (receivedPackets) {
            if (debugEnabled) {
                Log2.d("DefaultCommunication", "available: " + receivedPackets.size() + " " + receivedPackets);
            }
            return receivedPackets.size();
        }
    }

    public void clearReceived() {
        if (debugEnabled) {
            Log2.d("DefaultCommunication", "clear: " + receivedPackets);
        }
        synchronized (receivedPackets) {
            receivedPackets.clear();
        }
    }

    protected int getTransportState() {
        return transport.getStatus();
    }

    Channel getChannel() {
        return channel;
    }

    public List<ResponseListener> getResponseListeners() {
        return responseListeners;
    }

    /**
     * Removes and returns the oldest packet, or returns null when the queue is empty.
     */
    protected byte[] pollReceived() {
        synchronized (receivedPackets) {
            byte[] packet;
            int received = receivedPackets.size();
            if (debugEnabled) {
                Log2.d("DefaultCommunication", "nrecvs: " + received);
            }
            if (received > 0) {
                packet = receivedPackets.get(0);
                if (debugEnabled) {
                    Log2.d("DefaultCommunication", "Get command: " + ByteUtils.bytes2HexStr_v3(packet));
                }
                receivedPackets.remove(0);
            } else {
                packet = null;
            }
            return packet;
        }
    }

    @Override
    public void release() {
        // Clearing transport first turns connect and disconnect into no-ops; the channel is
        // stopped before it is released.
        transport = null;
        channel.stop();
        channel.release();
        synchronized (listeners) {
            listeners.clear();
        }
        synchronized (responseListeners) {
            responseListeners.clear();
        }
    }

    /**
     * One exchange with up to three attempts and no clearing of queued packets beforehand.
     */
    protected byte[] sendAndReceive(byte[] data, long timeout, DataCheck responseCheck) throws ReaderException {
        return sendAndReceiveWithRetry(data, timeout, responseCheck, false, true);
    }

    @Override
    public void open() throws ReaderException {
        transport.startReading();
    }

    @Override
    public void close() throws ReaderException {
        transport.stopReading();
    }

    @Override
    public boolean disconnect() {
        if (transport != null) {
            transport.removeListener(this);
        }
        return true;
    }

    /**
     * Passes only the frame's slice of receiveBuffer, whereas matchesCommand passes the whole
     * valid range.
     */
    private boolean dispatchToListener(ParseResult result, CommListener listener) {
        return listener.handleCommand(receiveBuffer, result.offset, result.length);
    }

    /**
     * With retryOnFailure, a null or empty response and a ReaderException both count as a failed
     * attempt. Two timeouts followed by a reply return that reply, while three failures throw.
     * Without it a single attempt is made and its result, possibly null, is returned.
     */
    protected byte[] sendAndReceiveWithRetry(byte[] data, long timeout, DataCheck responseCheck, boolean clearBeforeSend, boolean retryOnFailure) throws ReaderException {
        if (clearBeforeSend) {
            clearReceived();
        }
        if (retryOnFailure) {
            int retries = 3;
            byte[] response = null;
            while (true) {
                int retry = retries - 1;
                // retries counts down 3, 2, 1, and the loop ends once it reaches 0.
                if (retries <= 0) {
                    break;
                }
                try {
                    response = sendAndReceiveSync(data, timeout, responseCheck);
                    if (response != null && response.length > 0) {
                        return response;
                    }
                } catch (ReaderException ex) {
                    Log2.logException(ex);
                }
                retries = retry;
            }
            throw new ReaderException("Failure of receiving data after retries");
        }
        return sendAndReceiveSync(data, timeout, responseCheck);
    }

    /**
     * Removes and returns the oldest min(size, leaveCount) packets. With 5 queued and leaveCount
     * 2, the first 2 are returned and 3 remain; with 1 queued, that one is returned. A leaveCount
     * of 0 returns an empty list and removes nothing.
     */
    protected List<byte[]> drainReceived(int leaveCount) {
        synchronized (receivedPackets) {
            List<byte[]> copy;
            if (debugEnabled) {
                Log2.d("DefaultCommunication", "clear: " + receivedPackets);
            }
            if (receivedPackets.size() > leaveCount) {
                List<byte[]> subList = receivedPackets.subList(0, leaveCount);
                copy = new ArrayList<>(subList);
                // Clearing the subList view removes those entries from receivedPackets itself.
                subList.clear();
            } else {
                copy = new ArrayList<>(receivedPackets);
                receivedPackets.clear();
            }
            return copy;
        }
    }

    /**
     * Synchronized on this object. It blocks with no timeout of its own until the transport
     * reports the write through notifyData (success) or notifyStringData (failure).
     */
    protected synchronized void sendBlocking(byte[] data) throws ReaderException {
        // Reset before writing so this write's outcome is decided by the notification that
        // releases the permit.
        sendAcked = false;
        transport.writeData(data);
        try {
            // An interrupt while waiting is logged and turned into a ReaderException.
            sendPermits.acquire();
        } catch (InterruptedException e) {
            Log2.logException(e);
            throw new ReaderException("Failed to wait for sending result");
        }
        if (!sendAcked) {
            throw new ReaderException("Data not send");
        }
    }

    /**
     * Polls the owner's packet queue on its own single-thread scheduler until a packet is accepted
     * or the timeout passes, while the caller blocks in startReceiving. The owner is held weakly,
     * so a discarded communicator stops the polling.
     */
    protected static class ReceiveTask implements Runnable {
        ReceiveChecker checker;
        ScheduledExecutorService executor;
        ScheduledFuture scheduledTask;
        byte[] lastData;
        long startTimeMs;
        long timeoutMs;
        WeakReference owner;

        public ReceiveTask(BaseCommunication comm) {
            lastData = null;
            timeoutMs = 0L;
            startTimeMs = 0L;
            checker = null;
            scheduledTask = null;
            // Each task gets its own executor, which shutdown must end after startReceiving
            // returns, as the send methods do in their finally blocks.
            executor = Executors.newSingleThreadScheduledExecutor();
            owner = new WeakReference(comm);
        }

        public ReceiveTask(BaseCommunication comm, ReceiveChecker receiveChecker) {
            this(comm);
            if (debugEnabled) {
                Log2.d("DefaultCommunication", "ReceiveExecutor: " + comm + " " + this + " receive check: " + checker);
            }
            checker = receiveChecker;
        }

        /**
         * Blocks the caller. The repeating schedule only ends by cancellation, so future.get()
         * finishes through CancellationException, which is expected and logged only when nothing
         * was accepted. A negative timeout means no time limit.
         */
        public void startReceiving(long timeout) {
            timeoutMs = timeout;
            startTimeMs = Calendar.getInstance().getTimeInMillis();
            ScheduledFuture future;
            // scheduledTask is set while holding the monitor that the synchronized run() needs, so
            // even an immediate first run sees it set.
            synchronized (this) {
                future = executor.scheduleAtFixedRate(this, 0L, 20L, TimeUnit.MILLISECONDS);
                scheduledTask = future;
            }
            try {
                future.get();
            } catch (ExecutionException | InterruptedException ex) {
                Log2.logException(ex);
            } catch (CancellationException ex) {
                if (lastData == null) {
                    Log2.logException(ex);
                }
            }
        }

        /**
         * With a checker, this is the packet that ended the wait; it is null when the wait ended
         * without an accepted packet.
         */
        public byte[] getResult() {
            return lastData;
        }

        public void shutdown() {
            executor.shutdownNow();
        }

        @Override
        public synchronized void run() {
            if (BaseCommunication.debugEnabled) {
                Log2.d("DefaultCommunication", "run()");
            }
            BaseCommunication communication = (BaseCommunication) owner.get();
            // If the owner has been collected there is no queue to read, so the repeating schedule
            // is stopped.
            if (communication == null) {
                scheduledTask.cancel(true);
                Log2.i("DefaultCommunication", "Communication lost.");
                scheduledTask.cancel(false);
                return;
            }
            int count = communication.availableCount();
            if (BaseCommunication.debugEnabled) {
                Log2.d("DefaultCommunication", "available: " + count);
            }
            // Takes at most the counted packets, and each rejected packet is consumed and
            // discarded. For example, with queue [A, B], a checker that rejects A and accepts B
            // consumes A and returns B.
            while (count > 0) {
                byte[] data = communication.pollReceived();
                lastData = data;
                count--;
                if (data != null) {
                    ReceiveChecker current = checker;
                    if (current != null) {
                        boolean matched = current.accept(data);
                        if (matched) {
                            scheduledTask.cancel(false);
                            break;
                        }
                        lastData = null;
                    } else {
                        // Without a checker any packet ends the wait, but the loop keeps draining,
                        // so lastData ends as the last packet polled.
                        scheduledTask.cancel(false);
                    }
                } else {
                    break;
                }
            }
            Calendar now = Calendar.getInstance();
            // Checked after draining, so a packet that arrived in time still counts. For example,
            // a 500 ms timeout started at t=1000 is cancelled by the run at t=1500 or later.
            if (timeoutMs >= 0 && now.getTimeInMillis() - startTimeMs >= timeoutMs) {
                scheduledTask.cancel(false);
            }
        }

        public interface ReceiveChecker {
            boolean accept(byte[] response);
        }
    }

    private static class Deadline {
        private final long deadlineMs;
        private final String message;

        public void checkTimeout() throws ReaderException {
            if (System.currentTimeMillis() >= deadlineMs) {
                throw new ReaderException(message);
            }
        }

        private Deadline(long startTimeMs, long timeoutMs, String message) {
            // For example, start 1000 and timeout 300 make checkTimeout throw from t=1300 on; a
            // timeout of 0 throws at the first check.
            this.deadlineMs = startTimeMs + timeoutMs;
            this.message = message;
        }
    }

    /**
     * Sends data and waits for a packet accepted by responseCheck, returning null when none
     * arrives in time. Fast polling stays on for the exchange and is switched off in finally even
     * when an exception escapes.
     */
    protected byte[] sendAndReceiveSync(byte[] data, long timeout, DataCheck responseCheck) throws ReaderException {
        long startTime = System.currentTimeMillis();
        Deadline deadline = new Deadline(startTime, timeout, "Communication timeout");
        transport.setFastPolling(true);
        ReceiveTask task = null;
        try {
            deadline.checkTimeout();
            synchronized (sendLock) {
                deadline.checkTimeout();
                sendBlocking(data);
                long afterSend = System.currentTimeMillis();
                deadline.checkTimeout();
                // The checker captures the request so DataCheck can compare each response with it.
                task = new ReceiveTask(this, response -> acceptResponse(responseCheck, data, response));
                deadline.checkTimeout();
                // The receive window is what remains after the send: a 1000 ms timeout with a 150
                // ms send leaves 850 ms.
                task.startReceiving(timeout - (afterSend - startTime));
            }
        } finally {
            if (task != null) {
                // Ends the task's scheduler thread, because a task is never reused.
                task.shutdown();
            }
            transport.setFastPolling(false);
        }
        return task.getResult();
    }

    @Override
    public void addListener(CommListener listener) {
        // Null is ignored, but duplicates are not, so a listener added twice is notified twice.
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void addResponseListener(ResponseListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (responseListeners) {
            responseListeners.add(listener);
        }
    }

    @Override
    public void notifyReady() {
        synchronized (listeners) {
            Iterator<CommListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().notifyReady();
            }
        }
    }

    @Override
    public void removeListener(CommListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void notifyData(byte[] data) {
        // The flag is set before the permit is released so sendBlocking reads true once it
        // acquires.
        sendAcked = true;
        sendPermits.release();
        synchronized (listeners) {
            Iterator<CommListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().notifyData(data);
            }
        }
    }

    /**
     * Appends length bytes of chunk to receiveBuffer, then repeatedly asks parseFrame for a frame
     * until the data is used up or only an incomplete frame remains. Each complete frame goes to
     * handleCommand and every listener, and a copy is queued when any of them accepts. Consumed
     * bytes are removed by moving the rest to index 0, which keeps the valid bytes at the head.
     */
    public void processBuffer(byte[] chunk, int length) {
        if (chunk == null || length <= 0) {
            return;
        }
        if (verboseEnabled) {
            Log2.d("DefaultCommunication", "Debug: Handle " + length + " bytes " + this);
        }
        // This happens for the first chunk, or after the previous array was handed to the queue:
        // exactly length bytes are allocated.
        if (receiveBuffer == null) {
            receiveBuffer = new byte[length];
            System.arraycopy(chunk, 0, receiveBuffer, 0, length);
            bufferLength = length;
            bufferResetCount = 0;
            if (verboseEnabled) {
                Log2.d("DefaultCommunication", "Debug: Buffer size changed to " + receiveBuffer.length);
            }
        } else {
            int capacity = receiveBuffer.length;
            // Shrink the buffer after it has been oversized twice in a row
            if (capacity > (bufferLength + length) << 1) {
                if (++bufferResetCount >= 2) {
                    byte[] newBuffer = new byte[bufferLength + length];
                    byte[] oldBuffer = receiveBuffer;
                    System.arraycopy(oldBuffer, 0, newBuffer, 0, bufferLength);
                    System.arraycopy(chunk, 0, newBuffer, bufferLength, length);
                    receiveBuffer = newBuffer;
                    bufferResetCount = 0;
                    if (verboseEnabled) {
                        Log2.d("DefaultCommunication", "Debug: Buffer size changed to " + receiveBuffer.length);
                    }
                } else {
                    System.arraycopy(chunk, 0, receiveBuffer, bufferLength, length);
                }
            } else if (receiveBuffer.length - bufferLength >= length) {
                System.arraycopy(chunk, 0, receiveBuffer, bufferLength, length);
                bufferResetCount = 0;
            } else {
                // Too small: the buffer grows to exactly bufferLength + length bytes, with no
                // headroom.
                byte[] newBuffer = new byte[bufferLength + length];
                byte[] oldBuffer = receiveBuffer;
                System.arraycopy(oldBuffer, 0, newBuffer, 0, bufferLength);
                System.arraycopy(chunk, 0, newBuffer, bufferLength, length);
                receiveBuffer = newBuffer;
                bufferResetCount = 0;
                if (verboseEnabled) {
                    Log2.d("DefaultCommunication", "Debug: Buffer size changed to " + receiveBuffer.length);
                }
            }
            bufferLength += length;
        }
        while (true) {
            ParseResult result = parseFrame(receiveBuffer, 0, bufferLength);
            // A null result means the buffered bytes cannot be parsed, so all of them are dropped.
            if (result == null) {
                bufferLength = 0;
                if (verboseEnabled) {
                    Log2.d("DefaultCommunication", "Debug: Check received data return null");
                }
                break;
            }
            if (result.complete) {
                // The frame covers the whole valid range.
                if (result.offset == 0 && result.length == bufferLength) {
                    boolean handled = handleCommand(receiveBuffer, 0, bufferLength);
                    if (verboseEnabled) {
                        Log2.d("DefaultCommunication", "Listener " + this + " handle the command, result " + handled);
                    }
                    // dispatchCommand is evaluated first, so every listener sees the frame even
                    // when handleCommand already accepted it.
                    if (dispatchCommand(listener -> matchesCommand(listener)) || handled) {
                        // When the frame fills the array exactly, the array itself is queued and
                        // the field cleared, so the next chunk allocates afresh instead of
                        // overwriting the queued packet.
                        if (bufferLength == receiveBuffer.length) {
                            synchronized (receivedPackets) {
                                if (debugEnabled) {
                                    Log2.d("DefaultCommunication", "ADD: " + receivedPackets);
                                }
                                receivedPackets.add(receiveBuffer);
                            }
                            if (verboseEnabled) {
                                Log2.d("DefaultCommunication", "Debug: cache all received data as command<" + receiveBuffer.length + ">");
                            }
                            receiveBuffer = null;
                        } else {
                            byte[] commandData = new byte[bufferLength];
                            System.arraycopy(receiveBuffer, 0, commandData, 0, bufferLength);
                            synchronized (receivedPackets) {
                                if (debugEnabled) {
                                    Log2.d("DefaultCommunication", "ADD: " + receivedPackets);
                                }
                                receivedPackets.add(commandData);
                            }
                            if (verboseEnabled) {
                                Log2.d("DefaultCommunication", "Debug: cache all received data " + bufferLength + " bytes of command");
                            }
                        }
                    }
                    bufferLength = 0;
                    break;
                } else {
                    // The frame is a slice. For example, with 30 valid bytes and a frame at offset
                    // 2 of length 10, 12 bytes are consumed (including the 2 leading ones) and 18
                    // are moved to the head before parsing again.
                    boolean handled = handleCommand(receiveBuffer, result.offset, result.length);
                    if (verboseEnabled) {
                        Log2.d("DefaultCommunication", "Listener " + this + " handle the command, result " + handled);
                    }
                    if (dispatchCommand(listener -> dispatchToListener(result, listener)) || handled) {
                        byte[] commandData = new byte[result.length];
                        System.arraycopy(receiveBuffer, result.offset, commandData, 0, result.length);
                        synchronized (receivedPackets) {
                            if (debugEnabled) {
                                Log2.d("DefaultCommunication", "ADD: " + receivedPackets);
                            }
                            receivedPackets.add(commandData);
                        }
                        if (verboseEnabled) {
                            Log2.d("DefaultCommunication", "Debug: cache " + result.length + " bytes of command");
                        }
                    }
                    bufferLength -= result.offset + result.length;
                    if (bufferLength <= 0) {
                        break;
                    }
                    System.arraycopy(receiveBuffer, result.offset + result.length, receiveBuffer, 0, bufferLength);
                    if (verboseEnabled) {
                        Log2.d("DefaultCommunication", "Debug: move " + bufferLength + " bytes from " + (result.offset + result.length) + " to head");
                    }
                }
            } else {
                // Incomplete frame: bytes before offset are discarded and the rest waits for more
                // data. With 8 valid bytes and offset 3, 5 bytes move to the head; an offset of at
                // least bufferLength drops everything.
                if (result.offset > 0) {
                    if (bufferLength <= result.offset) {
                        bufferLength = 0;
                        if (verboseEnabled) {
                            Log2.d("DefaultCommunication", "Debug: All data received wrong");
                        }
                        break;
                    }
                    bufferLength -= result.offset;
                    System.arraycopy(receiveBuffer, result.offset, receiveBuffer, 0, bufferLength);
                    if (verboseEnabled) {
                        Log2.d("DefaultCommunication", "Debug: " + result.offset + " bytes data received wrong");
                    }
                } else if (verboseEnabled) {
                    Log2.d("DefaultCommunication", "Debug: partial command");
                }
                // Returns without parsing again, so the kept bytes are only parsed when the next
                // chunk arrives.
                return;
            }
        }
    }

    @Override
    public void notifyStringData(byte[] data, String string) {
        // The permit is released with sendAcked false, so a waiting sendBlocking throws "Data not
        // send".
        sendAcked = false;
        sendPermits.release();
        synchronized (listeners) {
            Iterator<CommListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().notifyStringData(data, string);
            }
        }
    }

    /**
     * Reports where a frame starts in buffer and how long it is. Returning null discards all
     * buffered bytes. complete=false keeps the bytes from offset on, and complete=true passes
     * offset..offset+length to the listeners.
     */
    protected abstract ParseResult parseFrame(byte[] buffer, int offset, int length);

    public static class ParseResult {
        public int offset = 0;
        public int length = 0;
        public boolean complete = false;
    }

    @Override
    public void onReceived(byte[] data, int length) {
        // In packet mode only the first length bytes are copied, so the queued packet does not
        // share the caller's array.
        if (streamMode) {
            processBuffer(data, length);
        } else {
            byte[] packet = new byte[length];
            System.arraycopy(data, 0, packet, 0, length);
            synchronized (receivedPackets) {
                if (debugEnabled) {
                    Log2.d("DefaultCommunication", "ADD: " + receivedPackets);
                }
                receivedPackets.add(packet);
            }
        }
    }

    private interface CommandFilter {
        boolean accepts(CommListener listener);
    }

    private static boolean acceptData(DataCheck check, byte[] data, byte[] response) {
        return check != null ? check.check(data, response) : true;
    }

    /**
     * Passes the whole valid range, and is used only when the frame spans all of it.
     */
    private boolean matchesCommand(CommListener listener) {
        return listener.handleCommand(receiveBuffer, 0, bufferLength);
    }

    /**
     * Calls the filter for every listener without stopping at the first match, returning true if
     * at least one accepted.
     */
    private boolean dispatchCommand(CommandFilter filter) {
        boolean affected = false;
        synchronized (listeners) {
            Iterator<CommListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                CommListener listener = iterator.next();
                boolean matched = filter.accepts(listener);
                if (matched) {
                    affected = true;
                }
                if (verboseEnabled) {
                    Log2.d("DefaultCommunication", "Listener " + listener + " handle the command, result " + matched);
                }
            }
            return affected;
        }
    }

    /**
     * Waits for a packet accepted by responseCheck without writing anything; data is only handed
     * to the check. Clearing first stops an older queued packet from matching, and the result is
     * null on timeout.
     */
    protected byte[] sendAndReceiveTimed(byte[] data, long timeout, DataCheck responseCheck, boolean clearBeforeSend) throws ReaderException {
        long startTime = System.currentTimeMillis();
        Deadline deadline = new Deadline(startTime, timeout, "Communication timeout");
        transport.setFastPolling(true);
        ReceiveTask task = null;
        try {
            deadline.checkTimeout();
            if (clearBeforeSend) {
                clearReceived();
            }
            deadline.checkTimeout();
            task = new ReceiveTask(this, response -> acceptData(responseCheck, data, response));
            // The time already spent is subtracted, so with a 500 ms timeout and 20 ms spent
            // clearing, the wait is 480 ms.
            long remaining = timeout - (System.currentTimeMillis() - startTime);
            deadline.checkTimeout();
            task.startReceiving(remaining);
        } finally {
            if (task != null) {
                task.shutdown();
            }
            transport.setFastPolling(false);
        }
        return task.getResult();
    }
}
