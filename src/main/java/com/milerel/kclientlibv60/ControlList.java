package com.milerel.kclientlibv60;

import android.view.View;
import android.widget.AbsoluteLayout;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
	public LooperControl looper;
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
		if (kind.equalsIgnoreCase("CHECKBOX"))
			return new CheckBoxField();
		if (kind.equalsIgnoreCase("RADIOGROUP"))
			return new RadioGroupField();
		if (kind.equalsIgnoreCase("LISTBOX"))
			return new ListBoxField();
		if (kind.equalsIgnoreCase("CHART"))
			return new ChartField();
		if (kind.equalsIgnoreCase("IMAGE"))
			return new ImageElement();
		if (kind.equalsIgnoreCase("LOOPER"))
			return new LooperControl();
		if (kind.equalsIgnoreCase("SCROLLAREA"))
			return new ScrollArea();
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
		looper = (owner instanceof LooperControl) ? (LooperControl) owner : null;
		DbQuery rows = (reader != null) ? reader : new DbQuery(CDadosCarregados.database);
		String error = prepare(form, id, index, rows, fieldReader);
		if (!error.equals(""))
		{
			if (reader == null)
				rows.close();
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
			c.controlList = c.refresher = c.data = c.definition = c.host = this;
			c.parent = owner;
			c.kind = c.controlKind = FormControl.ControlKind.valueOf(rows.getString(1).toUpperCase());
			c.id = c.controlId = c.fieldId = c.fieldName = CUtil.StringToInt(rows.getString(0));
			c.name = rows.getString(2);
			c.text = c.caption = c.titleText = c.label = rows.getString(3);
			c.value = rows.getString(4);
			FieldSlot slot = new FieldSlot(CUtil.StringToInt(rows.getString(5)), CUtil.StringToInt(rows.getString(6)),
				CUtil.StringToInt(rows.getString(7)), CUtil.StringToInt(rows.getString(8)));
			c.slots = c.fieldSlots = new FieldSlot[] { slot, new FieldSlot(slot.left, slot.top, slot.width, slot.height) };
			c.fontName = c.fontFace = rows.getString(9);
			c.fontSizes[0] = c.fontSizes[1] = CUtil.StringToInt(rows.getString(10));
			c.fontStyle = c.fieldType = CUtil.StringToInt(rows.getString(11));
			c.textColor = c.textColorName = c.foreColor = rows.getString(12).equals("") ? null : rows.getString(12);
			c.backgroundColor = rows.getString(13).equals("") ? null : rows.getString(13);
			if (c.kind == FormControl.ControlKind.RADIOGROUP && c.textColor == null)
				c.textColor = "000000000"; // black, as a list box's, on the buttons' default background
			c.alignment = rows.getString(14).equals("") ? null : FormControl.Alignment.valueOf(rows.getString(14).toUpperCase());
			c.borderStyle = FormControl.BorderStyle.values()[Math.min(CUtil.StringToInt(rows.getString(15)), 2)];
			c.options = rows.getString(16);
			c.parseFlags(rows.getString(16));
			c.clickEnabled = c.hasClickHandler = c.clickPending = c.clickAllowed = c.singleTapAllowed = form.hasEvent(c.id, "X1");
			c.longClickEnabled = c.hasLongClickHandler = c.longClickPending = c.longClickAllowed = c.longPressAllowed = c.longClickEvent = form.hasEvent(c.id, "X18");
			setProperties(c, id);
			list.add(c);
		}
		if (reader == null)
			rows.close();
		items = list.toArray(new FormControl[0]);
		count = items.length;
		outputs = new FormControl[count];
		lists = new FormControl[count];
		for (FormControl c : items)
			if (c.kind == FormControl.ControlKind.BUTTON)
				buttonCount++;
			else if (c.kind == FormControl.ControlKind.LABEL)
				outputs[outputCount++] = c;
			else if (c.kind == FormControl.ControlKind.LISTBOX || c.kind == FormControl.ControlKind.RADIOGROUP)
				lists[listCount++] = c;
			else if (c.kind == FormControl.ControlKind.IMAGE)
				imageCount++;
		for (FormControl c : items)
			if (c instanceof ScrollArea)
				((ScrollArea) c).loadSections();
		if (!createViews)
			loadData();
		else
		{
			createViews();
			// Shown controls load their data on the form's event thread
			form.events.execute(new Runnable()
			{
				@Override
				public void run()
				{
					loadData();
				}
			});
		}
	}

	// Builds the controls' views in view, laid out, with their values
	public void createViews()
	{
		for (int i = 0; i < count; i++)
		{
			FormControl c = items[i];
			c.createView(view, i, form, null);
			if (!c.value.equals(""))
				c.setValue(c.value);
		}
	}

	// The data the controls show; a list then takes its value among its items
	void loadData()
	{
		for (FormControl c : items)
		{
			String failed = loadData(c);
			if (!failed.equals(""))
				CUtil.showMessage("Error", failed, form, form.handler);
			else if (c.kind == FormControl.ControlKind.LISTBOX || c.kind == FormControl.ControlKind.RADIOGROUP)
				c.setValue(c.value);
		}
	}

	// A list's items, a chart's rows, a Looper's rows; "" or the error
	static String loadData(FormControl c)
	{
		if (c instanceof ListBoxField)
			return ((ListBoxField) c).loadItems();
		if (c instanceof RadioGroupField)
			return ((RadioGroupField) c).loadOptions();
		if (c instanceof ChartField)
			return ((ChartField) c).loadData();
		if (c instanceof LooperControl && ((LooperControl) c).loadFieldDefinitions())
			return ((LooperControl) c).loadData(2);
		return "";
	}

	/**
	 * The control's own design (table MFPRP): each property names a field of the control and gives
	 * its value (one value per ";" part for an array, and "name.field" sets that field of each
	 * element), or names a method of the control and gives its arguments separated by ";".
	 */
	void setProperties(FormControl c, int ownerId)
	{
		DbQuery query = new DbQuery(CDadosCarregados.database);
		query.execute("Select PRPNOM, PRPVAL From " + form.subProjectPrefix + "MFPRP Where PRPIDJ = ? And PRPIDC = ?",
			CUtil.IntToString(ownerId), CUtil.IntToString(c.id));
		for (query.moveFirst(); !query.isEof(); query.moveNext())
			try
			{
				setProperty(c, query.getString(0).split("\\."), query.getString(1));
			}
			catch (Exception e)
			{
				CUtil.showMessage("Error", "Error setting " + query.getString(0) + "!\r\n" + CUtil.exceptionText(e), form, form.handler);
			}
		query.close();
	}

	static void setProperty(FormControl c, String[] name, String value) throws Exception
	{
		String[] parts = value.split(CDadosCarregados.tokenSeparator, -1);
		for (Class<?> k = c.getClass(); k != null; k = k.getSuperclass())
			for (Field f : k.getDeclaredFields())
				if (f.getName().equals(name[0]))
				{
					f.setAccessible(true);
					if (!f.getType().isArray())
						f.set(c, convert(f.getType(), value));
					for (int i = 0; f.getType().isArray() && i < parts.length; i++)
						if (name.length == 1)
							Array.set(f.get(c), i, convert(f.getType().getComponentType(), parts[i]));
						else
						{
							Object element = Array.get(f.get(c), i);
							Field sub = element.getClass().getDeclaredField(name[1]);
							sub.setAccessible(true);
							sub.set(element, convert(sub.getType(), parts[i]));
						}
					return;
				}
		for (Class<?> k = c.getClass(); k != null; k = k.getSuperclass())
			for (Method m : k.getDeclaredMethods())
				if (m.getName().equals(name[0]) && m.getParameterTypes().length == parts.length)
				{
					Object[] args = new Object[parts.length];
					for (int i = 0; i < parts.length; i++)
						args[i] = convert(m.getParameterTypes()[i], parts[i]);
					m.setAccessible(true);
					m.invoke(c, args);
					return;
				}
		throw new NoSuchFieldException(name[0]);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object convert(Class<?> type, String text)
	{
		if (type == int.class)
			return CUtil.StringToInt(text);
		if (type == double.class)
			return CUtil.StringToDouble(text);
		if (type == boolean.class)
			return CUtil.StringToInt(text) != 0;
		if (type.isEnum())
			return Enum.valueOf((Class) type, CUtil.trim(text).toUpperCase());
		return text;
	}

	// The control with this id: of this list, else of a container's current row or sections
	public FormControl getControl(int id)
	{
		for (int i = 0; i < count; i++)
			if (items[i].id == id)
				return items[i];
		for (int i = 0; i < count; i++)
		{
			ControlList row = (items[i] instanceof LooperControl) ? ((LooperControl) items[i]).getSelectedRow() : null;
			FormControl c = (row == null) ? null : row.getControl(id);
			for (int j = 0; c == null && items[i] instanceof ScrollArea && j < ((ScrollArea) items[i]).sectionCount; j++)
				c = ((ScrollArea) items[i]).sections[j].controls.getControl(id);
			if (c != null)
				return c;
		}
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
		return CMyFormDlg.sqlValue(getControlValue(id), getControlType(id) != 2);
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
		count = buttonCount = outputCount = listCount = imageCount = 0;
	}
}
