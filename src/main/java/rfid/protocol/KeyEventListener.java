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

    /** The sled's trigger: in RFID mode it starts and stops an inventory, otherwise it is a scan key. */
    public final void onTrigger(boolean pressed, boolean rfidMode) {
        if (rfidMode && pressed) {
            onStart();
        } else if (rfidMode) {
            onStop();
        } else if (pressed) {
            onTriggerDown();
        } else {
            onTriggerUp();
        }
    }
}
