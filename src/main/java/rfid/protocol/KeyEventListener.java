package rfid.protocol;

/** Trigger-key and command events of an RFID sled; each one does nothing unless overridden. */
public abstract class KeyEventListener {
    public void onStart() {
    }

    public void onModeSwitch(int mode) {
    }

    public void onDone(boolean result) {
    }

    public void onStop() {
    }

    public void onTriggerDown() {
    }

    public void onTriggerUp() {
    }
}
