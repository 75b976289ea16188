/*
 * Shows a field's choices as radio buttons laid out in table rows inside a container view, and
 * passes selections on to form event handlers. loadOptions fills the parallel values and labels
 * arrays from the MFPGR answer table, a data table or an evaluated SQL expression, or copies them
 * from the same field in the previous looper row, then rebuilds the buttons on the UI thread.
 * While no buttons exist the selection lives in value; setValue maps it to a checked button once
 * they are built. The focus listeners and the check notification send events only when
 * parseEventCodes enabled them, and suppressEvents stops programmatic checking from sending the
 * check notification.
 */
package com.milerel.kclientlibv60;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.TableRow;

import pelbero.util.BoolArrayRef;
import pelbero.util.ErrorState;
import pelbero.util.IntRef;
import pelbero.util.StringArrayRef;
import pelbero.util.StringHolder;
import pelbero.util.UiAction;

public class RadioGroupField extends FormControl
{

	/**
	 * Buttons per row in buildButtons, which also divides the group width and the row count by it,
	 * so it must be positive before buttons are built.
	 */
	int columns;

	Typeface typeface;
	int textStyle;
	/**
	 * Number of valid entries in values and labels; every loop over buttons uses it as its bound
	 * rather than an array length.
	 */
	int itemCount = 0;
	/**
	 * values[i] is the stored answer and labels[i] the text shown on button i.
	 */
	String[] values = null;
	String[] labels = null;

	/**
	 * 2 or 3 reads stored answers from MFPGR; with a data table, 2 places them before its rows and
	 * 3 after.
	 */
	int sourceType = 0;
	/**
	 * 2 builds a Select over the table named in backgroundColorName, 3 evaluates textColorName
	 * into the whole query; any other value skips the data table.
	 */
	int tableType = 0;
	String primaryTable = "";
	String primaryTablePrefix = "";
	String secondColumn = "";
	String valueColumn = "";
	String versionString = "";
	String whereClause = "";
	String orderClause = "";
	String backgroundColorName = "";
	String textColorName = "";

	/**
	 * -1 means nothing is selected; the checked-change listener sets it from the checked button's
	 * index.
	 */
	int selectedIndex = -1;
	RadioButtonItem[] buttons = null;
	boolean suppressEvents = false;

	/**
	 * All three start true; parseEventCodes clears them and sets only the ones it finds.
	 */
	boolean onEnterFocusEvent = true;
	boolean onLeaveFocusEvent = true;
	boolean onCheckEvent = true;

	public RadioGroupView buttonGroupView = null;

	public RadioGroupField() {
		super();
		kind = ControlKind.RADIOGROUP;
		mode = 0;
		// One layout slot per page; updateLayout indexes them by form.pageIndex, so that index
		// must be 0 or 1.
		slots = new FieldSlot[2];
		slots[0] = new FieldSlot();
		slots[1] = new FieldSlot();
		projectPrefix = "";
		suppressEvents = false;
	}

	@Override
	public boolean createView(AbsoluteLayout container, int index, Context context, View prev) {
		// Releasing first stores the current selection in value so it survives into the new view.
		if (buttonGroupView != null)
			releaseView();

		// With no prev a new container and group are made; otherwise prev is reused together with
		// its first child and that child's button array.
		if (prev == null)
		{
			buttonContainer = new ButtonContainer(this, true);
			buttonGroupView = new RadioGroupView(form, context);
			buttonContainer.addView(buttonGroupView);
		}
		else
		{
			// Re-use existing view
			buttonContainer = (ButtonContainer)prev;
			buttonGroupView = (RadioGroupView)buttonContainer.getChildAt(0);
			buttons = buttonGroupView.buttons;
		}

		if (itemCount > 0)
		{
			reload();
		}

		buttonGroupView.setFocusable(true);
		buttonGroupView.setFocusableInTouchMode(true);

		updateState();

		setValue(value);

		// Only a newly made container is added to the parent; a reused one is already placed.
		if (prev == null)
		{
			setupView(index);
			container.addView(getView(), index);
		}

		// updateLayout reloads once more, so the buttons are rebuilt after the bounds are set.
		updateLayout();

		return true;
	}

    @Override
    public void setEventHandler(BorderStyle eventHandler)
    {
        borderStyle = eventHandler;
    }

	@Override
	public void setChangeListener(Alignment listener) {
		changeListener = listener;
	}

	@Override
	public void setValue(final String value)
    {
        // value is always stored, so a later build can restore it even when no buttons exist yet.
        this.value = value;
        if (values == null || buttons == null)
            return;

		CUtil.runOnUiThread(true, form.activity, new UiAction() {
			@Override
			public void run() {

				// Keeps the listener from sending the check notification; fireChangeEvent still
				// runs for the button that becomes checked.
				suppressEvents = true;
		        for (int i = 0; i < itemCount; i++)
		        {
		            // Every button whose value matches is checked; if none match, all are cleared.
		            if (values[i].equals(value))
		                buttons[i].setChecked(true);
		            else
		                buttons[i].setChecked(false);
		        }
		        suppressEvents = false;
			}
		});
    }

	@Override
	public String getSelectedValue()
	{
		if (buttons == null)
			return value;
		String V;
		// An out-of-range index yields an empty string, e.g. selectedIndex 3 with itemCount 3
		// returns "".
		if (selectedIndex < 0 || selectedIndex >= itemCount)
			V = "";
		else
			V = values[selectedIndex];
		return V;
	}

	@Override
	public String getSelectedText()
	{
		// The result is also kept in caption.
		if (selectedIndex < 0 || buttons == null)
			caption = "";
		else
		{
			if (buttons[selectedIndex] != null)
				caption = buttons[selectedIndex].getText().toString();
			else
				caption = "";
		}
		return caption;
	}

	@Override
	public void setCaption(String value)
	{
		caption = value;
	}

	@Override
	public void updateTypeface()
	{
		textStyle = Typeface.NORMAL;
		// fieldType 1, 4, 5 or 6 adds bold and 3, 4, 6 or 7 adds italic, so 4 gives BOLD|ITALIC
		// and 2 stays NORMAL.
		if (fieldType == 1 || fieldType == 4 ||
			fieldType == 5 || fieldType == 6)
			textStyle |= Typeface.BOLD;

		if (fieldType == 3 || fieldType == 4 ||
			fieldType == 6 || fieldType == 7)
			textStyle |= Typeface.ITALIC;

		typeface = CUtil.getTypeface(fontName, fieldType, form.subProjectPrefix);
	}

	@Override
	public void onVisibilityChange(boolean visible)
	{
		super.onVisibilityChange(visible);
		if (getView() != null)
			host.requestLayout();
	}

	// Rebuilds the buttons in rows of "columns" buttons each.
	void buildButtons()
	{
		if (buttonGroupView == null) 
			return;
		buttonGroupView.removeAllViews();
		int w = buttonGroupView.getLayoutParams().width;
		int h = buttonGroupView.getLayoutParams().height;

		buttons = new RadioButtonItem[itemCount];
		buttonGroupView.buttons = buttons;
		// i advances only in the inner loop, so each row takes up to columns buttons and the last
		// row holds the rest.
		for (int i = 0; i < itemCount; )
		{
			TableRow row = new TableRow(form);
			for (int c = 0; c < columns && i < itemCount; c++, i++)
			{
				buttons[i] = new RadioButtonItem(form);
				buttons[i].index = i;
				buttons[i].setText(labels[i]);
				buttons[i].setWidth(w / columns);
				// Height is split across the row count: 5 items in 2 columns give ceil(2.5) = 3
				// rows, so each button is h/3 high and w/2 wide.
				buttons[i].setHeight(h / (int)Math.ceil((double)itemCount / (double)columns));
				buttons[i].setFocusable(true);
				buttons[i].setTypeface(typeface, textStyle);
				buttons[i].setTextSize(CDadosCarregados.textSizeUnit, form.scaleFont(fontSizes[form.pageIndex]));
				
				buttons[i].setTextColor(CUtil.getColor(textColor, form.subProjectPrefix));
				// A failed background colour is ignored and leaves the button's default
				// background.
				try {
					buttons[i].setBackgroundColor(CUtil.getColor(backgroundColor, form.subProjectPrefix));
				} catch (Exception E) {
				}

				buttons[i].setEnabled(enabled);
				buttons[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only the newly checked button acts: it unchecks every other button and
						// records its own index; the calls that uncheck the others arrive with
						// isChecked false and do nothing.
						if (isChecked)
						{
							for (int j = 0; j < itemCount; j++)
							{
					    		if (buttonView != buttons[j])
					    			buttons[j].setChecked(false);
					    		else
					    			selectedIndex = buttons[j].index;
							}

							fireChangeEvent(true);

				    		if (onCheckEvent && !suppressEvents)
				    		{
				    			EventNotifier notifier = new EventNotifier(new Handler(), form);
				    			notifier.sendEvent(form.formId, fieldId, "X6");
				    		}
						}
					}
				});

				// The focus listener is attached only when at least one focus event is enabled.
				if (onEnterFocusEvent || onLeaveFocusEvent)
				{
					buttons[i].setOnFocusChangeListener(new View.OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View V, boolean hasFocus)
						{
							if (hasFocus && onEnterFocusEvent)
							{
								EventNotifier notifier = new EventNotifier(new Handler(), form);
								notifier.sendEvent(form.formId, fieldId, "X2");
							}
							if (!hasFocus && onLeaveFocusEvent)
							{
								EventNotifier notifier = new EventNotifier(new Handler(), form);
								notifier.sendEvent(form.formId, fieldId, "X3");
							}
						}
					});
				}

				row.addView(buttons[i]);

			}
			if (buttonGroupView != null)
				buttonGroupView.addView(row);
		}

	}

	void reload()
	{
		// The selected value is read before buildButtons replaces the button array, then reapplied
		// to the new buttons.
		String V = getSelectedValue();
		if (buttonGroupView != null)
			buttonGroupView.removeAllViews();
		buildButtons();
		setValue(V);
	}

	@Override
	public View getView()
	{
		return buttonContainer; 
	}

	@Override
	public void focusFirst()
	{
		if (buttonGroupView != null)
		{
			buttonGroupView.requestFocus();
		}
	}

	@Override
	public void setEnabled2(boolean enabled)
	{
		// Buttons are updated only while they exist; the flag is kept for later builds.
		for (int i = 0; buttons != null && i < itemCount; i++)
		{
			buttons[i].setEnabled(enabled);
		}
		this.enabled = enabled;
		// The parent layout is asked to redraw so the enabled state shows.
		host.requestLayout();
	}

	@Override
	public int getCount()
	{
		return itemCount;
	}

	@Override
	public void setTextColorName(String textColorName)
	{
		int A;
		textColor = textColorName;
		if (buttonGroupView != null)
		{
			A = CUtil.getColor(textColorName, form.subProjectPrefix);
			for (int i = 0; i < itemCount; i++)
				buttons[i].setTextColor(A);
		}
	}

	@Override
	public void setBackgroundColorName(String value)
	{
		backgroundColor = value;
		if (buttonGroupView != null)
		{
			int A = CUtil.getColor(value, form.subProjectPrefix);
			for (int i = 0; i < itemCount; i++)
			{
				try {
					buttons[i].setBackgroundColor(A);
				} catch (Exception E) {
				}
			}
		}
	}


	@Override
	public boolean releaseView()
	{
		// Keeps the selection in value so a later createView can restore it after the views are
		// dropped.
		value = getSelectedValue();
		buttonContainer = null;
		buttonGroupView = null;
		buttons = null;
		return true;
	}
	

	@Override
	public void updateLayout()
	{
		if (buttonGroupView != null)
		{
			updateTypeface();
			int page = form.pageIndex;
			buttonContainer.setBounds(form.scaleValue(slots[page].left(), 1), form.scaleValue(slots[page].top(), 2), 
						form.scaleValue(slots[page].width(), 1), form.scaleValue(slots[page].height(), 2));
		}
		// Runs even without a view; buildButtons then returns at once and setValue only stores the
		// value.
		reload();
	}

	/**
	 * Returns "" on success or an error message. The MFPGR row count sets itemCount, the data
	 * table's record count is added to it, and both arrays are sized for the total. With
	 * sourceType 2 the answers fill from index 0 and the table rows follow at p; with 3 the table
	 * rows come first and the answers follow. For example, 3 table rows and 2 answers under
	 * sourceType 3 put the rows at 0 to 2 and the answers at 3 and 4.
	 */
	String loadOptions()
	{
		DbQuery query = null;
		StringArrayRef variables;
		BoolArrayRef stringVariables;
		ExpressionEvaluator evaluator;
		DbConnection conn;
		IntRef I = new IntRef(0);
		String sql, S;
		TempVars tempVars;

		if (buttonGroupView != null)
		{
			CUtil.runOnUiThread(true, form.activity, new UiAction() {
				@Override
				public void run() {
					buttonGroupView.removeAllViews();
				}
			});
		}
		// Count and selection are reset before any loading, so an early error return leaves an
		// empty list.
		itemCount = 0;
		selectedIndex = -1;
		
		// When the previous looper row holds the same field, its lists are copied and no query
		// runs.
		if (reuseSibling)
		{
			if (copyFromSibling())
				return "";
		}

		tempVars = new TempVars();
		tempVars.errorState = new ErrorState();
		tempVars.errorState.actionId = 0;
		tempVars.errorState.code = 0;
		tempVars.errorState.message = "";
		tempVars.errorState.internalCode = "";
		
		tempVars.subProjectPrefix = form.subProjectPrefix;

		variables = new StringArrayRef(null);
		stringVariables = new BoolArrayRef(null);
		CDadosCarregados.getProjectVariables(form.subProjectPrefix , variables, stringVariables);
		tempVars.variaveisProject = variables.value;
		tempVars.variaveisStringProject = stringVariables.value;

		query = new DbQuery(CDadosCarregados.database);
		conn = new DbConnection();
		evaluator = new ExpressionEvaluator(form);

		if (sourceType == 2 || sourceType == 3)
		{
			sql = "Select PGRRSP, PGRSCR, PGRPOS From " + form.subProjectPrefix + "MFPGR Where PGRIDJ = " + form.formId + 
				" And PGRIDC = " + CUtil.toSql(fieldId) + " Order By PGRPOS";
			if (!query.open(sql))
			{
				query.close();
				return "Error reading possible answers from the Data Base!\r\n" + query.error;
			}
			itemCount = query.rowCount();
		}
		
		if (tableType == 2 || tableType == 3)
		{
			boolean hasTwoColumns = true;
			// tableType 2 opens the project prefix with the table in backgroundColorName; 3 opens
			// primaryTablePrefix with primaryTable.
			if (!conn.openTables(
					tableType == 2 ?
							form.subProjectPrefix : primaryTablePrefix, 
					tableType == 2 ?
							"" : primaryTable, 
					tableType == 2 ?
							backgroundColorName : "", 
					true))
			{
				query.close();
				return "Error reading the tables from the Data Base!\r\n" + conn.error;
			}
			if (tableType == 2)
			{
				// Without secondColumn, column 0 serves as both label and value.
				hasTwoColumns = !secondColumn.equals("");
				if (conn.quoteNames)
					sql = hasTwoColumns ? "Select \"" + valueColumn + "\", \"" + secondColumn + "\"" : "Select \"" + valueColumn + "\"";
				else
					sql = hasTwoColumns ? "Select " + valueColumn + ", " + secondColumn : "Select " + valueColumn;
				if (conn.quoteNames)
					sql += " From " + conn.schemaPrefix + "\"" + backgroundColorName + "\"";
				else
					sql += " From " + conn.schemaPrefix + backgroundColorName;
				if (conn.noLock)
					sql += " WITH (nolock)";
				// Version "2.4" converts both clauses with convertExpression; other versions
				// evaluate them with evaluateString.
				if (versionString.equals("2.4"))
				{
					String order, where;
					StringHolder tableName = new StringHolder(sql);
					order = evaluator.convertExpression(orderClause, tableName, conn.quoteNames, conn.noLock, conn.schemaPrefix, tempVars);
					where = evaluator.convertExpression(whereClause, tableName, conn.quoteNames, conn.noLock, conn.schemaPrefix, tempVars);
					sql = tableName.value;
					if (!where.equals(""))
					{
						S = where.trim();
						// A condition that starts with ORDER BY or GROUP BY is appended without a Where.
						if (CUtil.left(S, 8).equalsIgnoreCase("ORDER BY") || CUtil.left(S, 8).equalsIgnoreCase("GROUP BY") ||
							CUtil.left(S, 9).equalsIgnoreCase("ORDER  BY") || CUtil.left(S, 9).equalsIgnoreCase("GROUP  BY"))
						sql += " " + S;
						else
							sql += " Where " + S;
					}
					if (!order.equals(""))
						sql += " Order By " + order.trim();
				}
				else
				{
					if (!whereClause.equals(""))
					{
						StringHolder tableName = new StringHolder(sql);
						S = evaluator.evaluateString(whereClause, tempVars, 1, 1, tableName, conn.quoteNames, conn.noLock, conn.schemaPrefix, null, 0, null, 0);
						sql = tableName.value;
						if (!S.equals(""))
							sql += " Where " + S;
					}
					if (!orderClause.equals(""))
					{
						S = evaluator.evaluateString(orderClause, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
						if (!S.equals(""))
							sql += " Order By " + S;
					}

				}
			}
			else
			{
				sql = evaluator.evaluateString(textColorName, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
			}
			// On failure both the query and the connection are closed before the message is
			// returned.
			if (!conn.Execute(sql))
			{
				query.close();
				conn.FreeConnection();
				return "Error filling the radio button group!\r\n" + conn.error;
			}
			int irecs = itemCount + conn.GetRecordCount();
			itemCount = irecs;
			if (irecs > 0)
			{
				values = new String[irecs];
				labels = new String[irecs];
			}
			// p is the next free array index; filling the answers first advances it past them.
			int p = 0;
			if (sourceType == 2)
			{
				I.value = 0;
				fillFromCursor(query, I);
				p = I.value;
			}
			conn.MoveFirst();
			while (!conn.IsEOF())
			{
				labels[p] = conn.GetFieldValueString(0);
				if (hasTwoColumns)
					values[p] = conn.GetFieldValueString(1);
				else
					values[p] = conn.GetFieldValueString(0);
				p++;
				conn.MoveNext();
			}

			if (sourceType == 3)
			{
				I.value = p;
				fillFromCursor(query, I);
			}

			conn.FreeConnection();
		}
		else if (sourceType == 2 || sourceType == 3)
		{
			if (itemCount > 0)
			{
				values = new String[itemCount];
				labels = new String[itemCount];
			}
			fillFromCursor(query, I);
		}

		// The buttons are rebuilt on the UI thread because buildButtons changes views.
		CUtil.runOnUiThread(true, form.activity, new UiAction()
		{
			@Override
			public void run()
			{
				buildButtons();
			}
		});
		
		query.close();
		return "";
	}
	
	/**
	 * Returns true once a field with the same fieldId is found in the row before the current one
	 * and its lists are copied entry by entry; returns false with no looper, on the first row, or
	 * when no match is found.
	 */
	boolean copyFromSibling()
	{
		int irow;
		ControlList siblings;

		LooperControl looper = host.looper;
		if (looper == null)
			return false;
		irow = looper.getCurrentIndex();
	
		if (irow > 0)
		{
			siblings = looper.getRow(irow - 1);
			if (siblings != null)
			{
				int count = siblings.count;
				FormControl[] temp = siblings.items;
				RadioGroupField sibling;

				for (int i = 0; i < count; i++)
				{
					sibling = (temp[i] instanceof RadioGroupField) ? (RadioGroupField) temp[i] : null;
					if (sibling != null && sibling.fieldId == fieldId)
					{
						itemCount = sibling.itemCount;
						values = null;
						labels = null;
						if (itemCount > 0)
						{
							values = new String[itemCount];
							labels = new String[itemCount];
						}
						for (int v = 0; v < itemCount; v++)
						{
							labels[v] = sibling.labels[v];
							values[v] = sibling.values[v];
						}

						if (buttonGroupView != null)
						{
							if (itemCount == 0)
							{
								CUtil.runOnUiThread(true, form.activity, new UiAction() {
									@Override
									public void run()
									{
										buttonGroupView.removeAllViews();
									}
								});
							}
							else
							{
								CUtil.runOnUiThread(true, form.activity, new UiAction() {
									@Override
									public void run()
									{
										buildButtons();
									}
								});
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	void fillFromCursor(final DbQuery query, final IntRef I)
	{
		for (query.moveFirst(); !query.isEof(); query.moveNext())
		{
			labels[I.value]= query.getString(1);
			values[I.value]= query.getString(0);
			I.value++;
		}
	}

	public void selectIndex(int index)
	{
		// Example: index 2 checks button 1, 0 clears every button, and values outside 0..itemCount
		// are ignored.
		index -= 1; // controls are 1-based.
		if (index < -1 || index >= itemCount || buttons == null)
			return;
		final int pos = index;
		CUtil.runOnUiThread(true, form.activity, new UiAction() {
			@Override
			public void run() {
				suppressEvents = true;
				// For a non-negative pos, selectedIndex is updated by the checked-change listener,
				// not here.
				if (pos == -1)
				{
					selectedIndex = -1;
					for (int i = 0; i < itemCount; i++)
						buttons[i].setChecked(false);
				}
				else
				{
					for (int i = 0; i < itemCount; i++)
						if (i == pos)
							buttons[i].setChecked(true);
						else
							buttons[i].setChecked(false);
				}
				suppressEvents = false;
			}
		});
	}

	void fireChangeEvent(boolean formIsVisible)
	{
		int handlerCode;

        // The primary code, in range 0 to 999, runs without a form; the secondary code, in range 0
        // to 99, runs with this form; both receive the selected value.
        if (eventCode >= 0 && eventCode < 1000)
        {
            handlerCode = eventCode;
            CDadosCarregados.executeEvent(null, null, handlerCode, getSelectedValue(), true, dataMode != 2, form.subProjectPrefix);
        }
        if (secondaryEventCode >= 0 && secondaryEventCode < 100)
        {
            handlerCode = secondaryEventCode;
            CDadosCarregados.executeEvent(form, null, handlerCode, getSelectedValue(), true, dataMode != 2, form.subProjectPrefix);
        }

	}

	@Override
	public void parseEventCodes(String what)
	{
		// All three flags are cleared first, so only tokens present enable events; an empty string
		// disables all three, and matching ignores case.
		onEnterFocusEvent = false;
		onLeaveFocusEvent = false;
		onCheckEvent = false;
		if (!what.equals(""))
		{
			CMyToken token = new CMyToken(what, CDadosCarregados.tokenSeparator);
			String S;
			while (token.HasTokens())
			{
				S = token.GetNextToken();
				if (S.equalsIgnoreCase("X2"))
					onEnterFocusEvent= true;
				else if (S.equalsIgnoreCase("X3"))
					onLeaveFocusEvent= true;
				else if (S.equalsIgnoreCase("X6"))
					onCheckEvent= true;
			}
		}
	}

}
