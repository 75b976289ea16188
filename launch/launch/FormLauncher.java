package launch;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerel.kclientlibv60.CMyFormDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the launcher Activity with an intent for a design database and a form
 * (arguments: DATABASE [FORM]); prints the form's views with their place and text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormLauncher
{
	@Test
	public void run()
	{
		String[] args = Launcher.args();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMyFormDlg.class).putExtra(CMyFormDlg.EXTRA_DATABASE, args[0]);
		if (args.length > 1)
			intent.putExtra(CMyFormDlg.EXTRA_FORM, args[1]);
		CMyFormDlg form = Robolectric.buildActivity(CMyFormDlg.class, intent).setup().get();
		// The controls' data loads on the form's event thread, which calls the UI thread
		for (java.util.concurrent.Future<?> loaded = form.events.submit(() -> { }); !loaded.isDone(); )
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Form \"" + form.getTitle() + "\"");
		print(form.content, "  ");
	}

	static void print(View view, String indent)
	{
		String text = (view instanceof TextView) ? " \"" + ((TextView)view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " at " + view.getLeft() + "," + view.getTop()
			+ " size " + view.getWidth() + "x" + view.getHeight() + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i), indent + "  ");
	}
}
