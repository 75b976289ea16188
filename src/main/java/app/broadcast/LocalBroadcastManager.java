/*
 * Delivers intents to receivers registered in this process, asynchronously on the main thread.
 * registerReceiver stores each receiver with its filters in a shared list. sendBroadcast matches
 * an intent against every live record's filters, queues a copy of the intent with the matching
 * records, and posts message 10 to a main-looper handler. deliverPendingBroadcasts then drains
 * that queue and calls onReceive for each target that is still registered. The receiver list and
 * the pending queue are each guarded by locking on the list itself, and onReceive runs with
 * neither lock held.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LocalBroadcastManager {
    /**
     * Process-wide single instance, created lazily by getInstance.
     */
    private static LocalBroadcastManager instance;
    private static final Object instanceLock = new Object();
    private final Context context;
    /**
     * ReceiverRecord entries, at most one per receiver object (compared with ==), read and written
     * only while holding this list's own monitor.
     */
    private final List receivers = new ArrayList();
    /**
     * PendingBroadcast entries added by sendBroadcast and emptied in one batch by
     * deliverPendingBroadcasts.
     */
    private final List pendingBroadcasts = new ArrayList();
    private final Handler handler;

    private LocalBroadcastManager(Context context) {
        // The application context is the context handed to every onReceive call and the source of
        // the ContentResolver that sendBroadcast uses to resolve MIME types.
        this.context = context.getApplicationContext();
        // Bound to the main looper, so delivery happens on the main thread whichever thread called
        // sendBroadcast.
        this.handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 10 is the only value sendBroadcast posts, and every other message is ignored.
                if(10 == msg.what) {
                    LocalBroadcastManager.this.deliverPendingBroadcasts();
                }

            }
        };
    }

    /**
     * Double-checked creation: only the first call's context is used, and context arguments on
     * later calls have no effect.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        if(instance == null) {
            synchronized(instanceLock) {
                if(instance == null) {
                    instance = new LocalBroadcastManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Runs on the main thread for each message 10 and delivers every broadcast queued so far, in
     * the order they were queued.
     */
    private void deliverPendingBroadcasts() {
        List broadcasts;
        synchronized(pendingBroadcasts) {
            // Copying and clearing under the lock lets senders keep queueing during delivery;
            // anything queued meanwhile is delivered by its own message 10.
            broadcasts = new ArrayList(pendingBroadcasts);
            pendingBroadcasts.clear();
        }

        Iterator broadcastIterator = broadcasts.iterator();

        while(true) {
            List targets;
            PendingBroadcast broadcast;
            // Broadcasts whose targets have all been unregistered since sending are skipped; for
            // example, if both queued records were unregistered before the handler ran, targets
            // stays empty and the loop moves on to the next broadcast.
            do {
                if(!broadcastIterator.hasNext()) {
                    return;
                }

                broadcast = (PendingBroadcast)broadcastIterator.next();
                targets = new ArrayList();
                // The unregistered flag is written under this same lock in unregisterReceiver, so
                // it is read under it here.
                synchronized(receivers) {
                    Iterator recordIterator = broadcast.receivers.iterator();

                    while(recordIterator.hasNext()) {
                        LocalBroadcastManager.ReceiverRecord receiverRecord = (LocalBroadcastManager.ReceiverRecord)recordIterator.next();
                        if(!receiverRecord.unregistered) {
                            targets.add(receiverRecord.receiver);
                        }
                    }
                }
            } while(targets.size() == 0);

            Iterator targetIterator = targets.iterator();

            // No lock is held here, so onReceive may register, unregister or send. A send from
            // here joins pendingBroadcasts and is delivered by a later message, not by this loop.
            while(targetIterator.hasNext()) {
                BroadcastReceiver target = (BroadcastReceiver)targetIterator.next();
                if(target != null) {
                    target.onReceive(this.context, broadcast.intent);
                }
            }
        }
    }

    /**
     * Marks and removes every record for this receiver (matched by ==). The flag matters because
     * queued PendingBroadcasts still hold the record, so delivery skips it. A null receiver is
     * ignored.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if(receiver != null) {
            synchronized(receivers) {
                Iterator it = receivers.iterator();

                while(it.hasNext()) {
                    LocalBroadcastManager.ReceiverRecord receiverRecord = (LocalBroadcastManager.ReceiverRecord)it.next();
                    if(receiverRecord.receiver == receiver) {
                        receiverRecord.unregistered = true;
                        it.remove();
                    }
                }

            }
        }
    }

    /**
     * Reuses the receiver's existing record if there is one and appends the filter. Adding the
     * same filter twice stores it twice, but sendBroadcast still yields one delivery per record
     * because it stops at the first matching filter. A null receiver is ignored.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(receiver != null) {
            synchronized(receivers) {
                LocalBroadcastManager.ReceiverRecord record = null;
                Iterator it = receivers.iterator();

                while(it.hasNext()) {
                    LocalBroadcastManager.ReceiverRecord receiverRecord = (LocalBroadcastManager.ReceiverRecord)it.next();
                    if(receiverRecord.receiver == receiver) {
                        record = receiverRecord;
                    }
                }

                if(record == null) {
                    record = new LocalBroadcastManager.ReceiverRecord();
                    record.receiver = receiver;
                    receivers.add(record);
                }

                record.filters.add(filter);
            }
        }
    }

    /**
     * Returns false only for a null intent. It returns true even when no filter matched, in which
     * case nothing is queued.
     */
    public boolean sendBroadcast(Intent intent) {
        if(intent == null) {
            return false;
        } else {
            String action = intent.getAction();
            String scheme = intent.getScheme();
            ContentResolver resolver = this.context.getContentResolver();
            // Resolves the intent's MIME type through the ContentResolver when it has no explicit
            // type, so type-based filters can match content URIs.
            String type = intent.resolveTypeIfNeeded(resolver);
            Uri data = intent.getData();
            Set categories = intent.getCategories();
            ArrayList targets = null;
            synchronized(receivers) {
                Iterator recordIterator = receivers.iterator();

                while(recordIterator.hasNext()) {
                    LocalBroadcastManager.ReceiverRecord receiverRecord = (LocalBroadcastManager.ReceiverRecord)recordIterator.next();
                    if(receiverRecord.unregistered) {
                        continue;
                    }

                    Iterator filterIterator = receiverRecord.filters.iterator();

                    while(filterIterator.hasNext()) {
                        IntentFilter filter = (IntentFilter)filterIterator.next();
                        // IntentFilter.match returns a negative code when there is no match. The
                        // final string is only the log tag.
                        int match = filter.match(action, type, scheme, data, categories, "MyLocalBroadcastManager");
                        if(match >= 0) {
                            if(targets == null) {
                                targets = new ArrayList();
                            }

                            targets.add(receiverRecord);
                            // Stops checking this record's other filters so the receiver is listed
                            // once, however many of its filters match.
                            break;
                        }
                    }
                }
            }

            if(targets != null) {
                synchronized(pendingBroadcasts) {
                    // Queues a copy so that the caller changing its Intent after this returns does
                    // not change what receivers see.
                    Intent intentCopy = new Intent(intent);
                    pendingBroadcasts.add(new LocalBroadcastManager.PendingBroadcast(intentCopy, targets));
                }

                // Posted only when at least one record matched.
                this.handler.sendEmptyMessage(10);
            }

            return true;
        }
    }

    /**
     * One receiver with all filters registered for it. unregistered is set under the receivers
     * lock, and queued broadcasts check it at delivery time.
     */
    private static class ReceiverRecord {
        boolean unregistered = false;
        final List filters = new ArrayList();
        BroadcastReceiver receiver;
    }

    /**
     * Holds matched ReceiverRecords rather than receivers, so a receiver's registration is checked
     * again when the broadcast is delivered.
     */
    private static class PendingBroadcast {
        Intent intent;
        List receivers;

        PendingBroadcast(Intent intent, List receivers) {
            this.intent = intent;
            this.receivers = receivers;
        }
    }
}
