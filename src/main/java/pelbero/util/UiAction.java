package pelbero.util;

/** A body that the form runs on its UI thread. */
public interface UiAction extends Runnable {
}
