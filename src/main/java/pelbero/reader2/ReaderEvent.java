/*
 * EventObject that keeps the source in its own field for getSource; EventObject rejects a null
 * source with IllegalArgumentException.
 */
package pelbero.reader2;

import java.util.EventObject;

public class ReaderEvent
  extends EventObject
{
  private Object source;
  
  public ReaderEvent(Object source) {
    super(source);
    this.source = source;
  }

  
  @Override
  public Object getSource() {
    return this.source;
  }
}
