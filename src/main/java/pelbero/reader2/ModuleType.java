/*
 * Lists the reader module variants that RfidReader2.open picks by model and antenna count.
 */
package pelbero.reader2;

public enum ModuleType {
  M5E_NA7_ONEANTS, M5E_NA7_TWOANTS, M5E_NA7_THREEANTS, M5E_NA7_FOURANTS,
  M5E_A7_FOURANTS, M5E_A7_TWOANTS, M6E_A7_FOURANTS, MT100_ONEANTS,
  MT200_TWOANTS, M45_FOURANTS;
}
