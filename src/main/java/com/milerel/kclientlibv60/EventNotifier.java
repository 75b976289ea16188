package com.milerel.kclientlibv60;

import android.os.Handler;

/** Sends a control's event to the form's script, under the names the controls use. */
public class EventNotifier extends EventRunner
{
	public EventNotifier(Handler handler, CMyFormDlg form)
	{
		super(handler, form);
	}

	public void send(int formId, int controlId, String code) { postEvent(formId, controlId, code); }

	public void sendEvent(int formId, int controlId, String code) { postEvent(formId, controlId, code); }

	public void raiseEvent(int formId, int controlId, String code) { postEvent(formId, controlId, code); }

	// data goes to the event as RVAR(0)
	public void sendWithData(int formId, int controlId, String code, String data)
	{
		post(formId, controlId, code, new String[] { data }, null);
	}
}
