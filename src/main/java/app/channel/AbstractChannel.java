package app.channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.listener.CommListener;

/** A transport that keeps the listeners registered on it. */
public abstract class AbstractChannel implements ChannelListener {
    protected final List<CommListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public synchronized void addListener(CommListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(CommListener listener) {
        listeners.remove(listener);
    }

    protected List<CommListener> getListeners() {
        return listeners;
    }
}
