package pelbero.reader2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands a reader's events to its event listeners, and their sources to its object listeners. */
public class EventDispatcher {
    private final List<ReaderEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<ObjectListener> objectListeners = new CopyOnWriteArrayList<>();

    public void addEventListener(ReaderEventListener listener) {
        eventListeners.add(listener);
    }

    public void addObjectListener(ObjectListener listener) {
        objectListeners.add(listener);
    }

    public void dispatch(ReaderEvent event) {
        for (ReaderEventListener listener : eventListeners) {
            listener.onEvent(event);
        }
        for (ObjectListener listener : objectListeners) {
            listener.onObject(event.getSource());
        }
    }
}
