/*
 * QParam subclass with no value; toString always returns the fixed text DynamicQ.
 */
package pelbero.reader2;

public class DynamicQParam
  extends QParam
{
  @Override
  public String toString() {
    return String.format("DynamicQ", new Object[0]);
  }
}
