/*
 * Base configuration holding a timeout that defaults to 1000.
 */
package pelbero.reader2;

public abstract class ReaderConfig2 {
	int timeout;

	protected ReaderConfig2() {
		timeout = 1000;
	}

	protected ReaderConfig2(int t) {
		timeout = t;
	}
}
