/*
 * Callback interface receiving any object; RfidReader2 fans objects out to every registered
 * implementation.
 */
package pelbero.reader2;

public interface ObjectListener
{
  void onObject(Object paramObject);
}
