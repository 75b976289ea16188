package com.milerel.kclientlibv60;

import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * The controls of a form, or of one row or section of a container control, as the design
 * database (table MFCTL) lists them for their owner. A control is named in scripts by its id:
 * CTRL(id).
 */
public class ControlList
{
	public FormControl owner;
	// The owner control when the list is a row or section of one (null for the form), under each name the controls use
	public FormControl clickTarget;
	public FormControl query;
	public AbsoluteLayout view;
	public FormControl[] items = new FormControl[0];
	public int count;
	public FormControl[] inputs = new FormControl[0];
	public FormControl[] outputs = new FormControl[0];
	public FormControl[] lists = new FormControl[0];
	public int inputCount, outputCount, listCount, buttonCount, imageCount, shapeCount;
	CMyFormDlg form;

	static final String SELECT = "Select CTLIDC, CTLTIP, CTLNOM, CTLTXT, CTLVAL, CTLPX, CTLPY, CTLLRG, CTLALT, CTLFNT, CTLTAM, CTLSTL," +
		" CTLCOR, CTLFND, CTLALN, CTLBRD, CTLOPC From ";

	// Reads the controls of owner id (and section index) on reader; "" or the error
	public static String prepare(CMyFormDlg form, int id, int index, DbQuery reader, DbQuery unused)
	{
		if (!reader.execute(SELECT + form.subProjectPrefix + "MFCTL Where CTLIDJ = ? And CTLIDX = ? Order By CTLORD",
			CUtil.IntToString(id), CUtil.IntToString(index)))
			return "Error reading the controls!\r\n" + reader.error;
		return "";
	}

	// The kinds of control the form can make
	static FormControl create(String kind)
	{
		if (kind.equalsIgnoreCase("BUTTON"))
			return new ButtonField();
		if (kind.equalsIgnoreCase("LABEL"))
			return new LabelField();
		return null;
	}

	/**
	 * Makes the controls of owner id (section index) from reader (prepared) or from the design
	 * database, with their design; createViews also builds their views in view, laid out.
	 */
	public void load(CMyFormDlg form, int id, int index, boolean createViews, DbQuery reader, DbQuery fieldReader)
	{
		this.form = form;
		clickTarget = this.query = owner;
		DbQuery rows = (reader != null) ? reader : new DbQuery(CDadosCarregados.database);
		String error = prepare(form, id, index, rows, fieldReader);
		if (!error.equals(""))
		{
			CUtil.showMessage("Error", error, form, form.handler);
			return;
		}
		java.util.ArrayList<FormControl> list = new java.util.ArrayList<FormControl>();
		for (rows.moveFirst(); !rows.isEof(); rows.moveNext())
		{
			FormControl c = create(rows.getString(1));
			if (c == null)
				continue;
			c.form = c.screen = form;
			c.controlList = c.refresher = c.data = c.definition = this;
			c.parent = owner;
			c.kind = c.controlKind = FormControl.ControlKind.valueOf(rows.getString(1).toUpperCase());
			c.id = c.controlId = c.fieldId = c.fieldName = CUtil.StringToInt(rows.getString(0));
			c.name = rows.getString(2);
			c.text = c.caption = rows.getString(3);
			c.value = rows.getString(4);
			FieldSlot slot = new FieldSlot(CUtil.StringToInt(rows.getString(5)), CUtil.StringToInt(rows.getString(6)),
				CUtil.StringToInt(rows.getString(7)), CUtil.StringToInt(rows.getString(8)));
			c.slots = c.fieldSlots = new FieldSlot[] { slot, new FieldSlot(slot.left, slot.top, slot.width, slot.height) };
			c.fontName = c.fontFace = rows.getString(9);
			c.fontSizes[0] = c.fontSizes[1] = CUtil.StringToInt(rows.getString(10));
			c.fontStyle = c.fieldType = CUtil.StringToInt(rows.getString(11));
			c.textColor = c.textColorName = c.foreColor = rows.getString(12).equals("") ? null : rows.getString(12);
			c.backgroundColor = rows.getString(13).equals("") ? null : rows.getString(13);
			c.alignment = rows.getString(14).equals("") ? null : FormControl.Alignment.valueOf(rows.getString(14).toUpperCase());
			c.borderStyle = FormControl.BorderStyle.values()[Math.min(CUtil.StringToInt(rows.getString(15)), 2)];
			c.options = rows.getString(16);
			c.parseFlags(rows.getString(16));
			c.clickEnabled = c.hasClickHandler = c.clickPending = c.clickAllowed = c.singleTapAllowed = form.hasEvent(c.id, "X1");
			c.longClickEnabled = c.hasLongClickHandler = c.longClickPending = c.longClickAllowed = c.longPressAllowed = c.longClickEvent = form.hasEvent(c.id, "X18");
			list.add(c);
		}
		if (reader == null)
			rows.close();
		items = list.toArray(new FormControl[0]);
		count = items.length;
		for (FormControl c : items)
			if (c.kind == FormControl.ControlKind.BUTTON)
				buttonCount++;
			else if (c.kind == FormControl.ControlKind.LABEL)
				outputCount++;
		if (createViews)
			for (int i = 0; i < count; i++)
			{
				FormControl c = items[i];
				c.createView(view, i, form, null);
				if (!c.value.equals(""))
					c.setValue(c.value);
			}
	}

	public FormControl getControl(int id)
	{
		for (int i = 0; i < count; i++)
			if (items[i].id == id)
				return items[i];
		return null;
	}

	// The id of the control with this name, -1 when none has it
	public int findControlIndex(String name)
	{
		for (int i = 0; i < count; i++)
			if (items[i].name.equalsIgnoreCase(name))
				return items[i].id;
		return -1;
	}

	public String getControlValue(String id)
	{
		FormControl c = getControl(CUtil.StringToInt(id));
		return (c == null) ? "" : c.getValue();
	}

	// 2 for a numeric value
	public int getControlType(String id)
	{
		FormControl c = getControl(CUtil.StringToInt(id));
		return (c == null) ? 0 : c.getValueType();
	}

	// The value as an SQL literal
	public String getControlSqlValue(String id)
	{
		String value = getControlValue(id);
		if (getControlType(id) == 2)
			return value.equals("") ? "0" : value;
		return "'" + value.replace("'", "''") + "'";
	}

	public void setValue(int id, String value)
	{
		FormControl c = getControl(id);
		if (c != null)
			c.setValue(value);
	}

	// Properties: 1 visible, 6 background colour
	public String getControlProperty(FormControl c, int property)
	{
		if (property == 1)
			return (c.getView() != null && c.getView().getVisibility() == View.VISIBLE) ? "1" : "0";
		if (property == 6)
			return (c.backgroundColor == null) ? "" : c.backgroundColor;
		return "";
	}

	public void setControlProperty(FormControl c, int property, String value, TempVars vars)
	{
		if (property == 1 && c.getView() != null)
		{
			boolean visible = CUtil.StringToInt(value) != 0;
			c.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
			c.onVisibilityChange(visible);
		}
		else if (property == 6)
			c.setBackgroundColor(value);
	}

	public void setProperty(int id, int property, String value)
	{
		FormControl c = getControl(id);
		if (c != null)
			setControlProperty(c, property, value, null);
	}

	// Lays every control out again for the form's current layout
	public void relayout()
	{
		for (int i = 0; i < count; i++)
			items[i].updateLayout();
	}

	public void refresh() { relayout(); }

	public void requestLayout()
	{
		if (view != null)
			view.requestLayout();
	}

	// Whether a container is still filling rows
	public boolean isBusy()
	{
		return CDadosCarregados.activeFills.get() > 0;
	}

	public void release()
	{
		for (int i = 0; i < count; i++)
			items[i].releaseView();
	}

	public void clear()
	{
		release();
		if (view != null)
			view.removeAllViews();
		items = new FormControl[0];
		count = buttonCount = outputCount = 0;
	}
}
