/*
 * QParam holding a fixed integer. toString renders it, so a value of 4 gives StaticQ(4).
 */
package pelbero.reader2;

public class StaticQParam
  extends QParam
{
  public int value;
  
  public StaticQParam(int qValue) {
    this.value = qValue;
  }
  
  @Override
  public String toString() {
    return String.format("StaticQ(%d)", new Object[] { Integer.valueOf(this.value) });
  }
}
