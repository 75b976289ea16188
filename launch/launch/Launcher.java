package launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs app code in Robolectric from the command line: the first word of the launch property (or
 * the first argument) names an entry class, a Robolectric-run class whose @Test method does the
 * host's part; the other words go to it as Launcher.args(). Not a test: surefire doesn't pick up
 * this folder's classes.
 *
 *   mvn -o -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=launch.Launcher \
 *       -Drobolectric.usePreinstrumentedJars=false -Dlaunch="ENTRY-CLASS ARGS..."
 */
public class Launcher
{
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
			args = System.getProperty("launch", "").trim().split("\\s+");
		System.setProperty("launch.args", String.join("\u0001", java.util.Arrays.copyOfRange(args, 1, args.length)));
		Result result = new JUnitCore().run(Class.forName(args[0]));
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	// The arguments after the entry class
	public static String[] args()
	{
		return System.getProperty("launch.args", "").split("\u0001");
	}
}
