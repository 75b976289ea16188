/*
 * Abstract listener whose onEvent receives each ReaderEvent passed to it.
 */
package pelbero.reader2;

import java.util.EventListener;

public abstract class ReaderEventListener implements EventListener {
  public abstract void onEvent(ReaderEvent paramReaderEvent);
}
