package com.milerel.kclientlibv60;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

/**
 * Base of the form's controls. The form loads a control's design into these fields, calls
 * createView and then the setters; a control raises its events through fireClick and
 * fireLongClick.
 *
 * The controls name one slot differently each (a control's text is setText in one, setCaption or
 * setTitle in another), so every slot here is a chain: the first name calls the next and the last
 * one does the default. A control overrides the name it uses, and a call of the first name reaches
 * it. Fields that stand for one slot are declared under each name the controls use.
 */
public abstract class FormControl
{
	public enum ControlKind { BUTTON, CHECKBOX, COMBOBOX, EDIT, IMAGE, LABEL, LISTBOX, LOOPER, RADIOGROUP, SCROLLAREA, SHAPE, CHART }

	public enum ControlType { CHART }

	public enum BorderStyle { NONE, STANDARD, CUSTOM }

	public enum Alignment { TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT }

	// The form, and the list (and its owner control) that the control belongs to
	public CMyFormDlg form;
	public CMyFormDlg screen;
	public ControlList controlList;
	public ControlList refresher;
	public ControlList data;
	public ControlList definition;
	public ControlList host;
	public FormControl parent;

	// Identity: kind, id (the number CTRL(n) names), name and order in its list
	public ControlKind kind;
	public ControlKind controlKind;
	public ControlType type;
	public int id;
	public int controlId;
	public int fieldId;
	public int fieldName;
	public String name = "";
	public int flags;
	public int controlFlags;
	public int subType;
	public int mode;
	public int index;
	public int controlIndex;
	public String tag = "";
	public String options = "";
	public String extraText = "";
	public String projectPrefix = "";
	public String locale = "";
	public String prefix = "";
	public String defaultText = "";

	// Place per layout (0 portrait, 1 landscape) and the views
	public FieldSlot[] slots;
	public FieldSlot[] fieldSlots;
	public ButtonContainer container;
	public ButtonContainer buttonContainer;
	public ButtonContainer view;
	public int viewIndex;

	// Content
	public String text = "";
	public String caption = "";
	public String titleText = "";
	public String label = "";
	public String hint = "";
	public String displayText = "";
	public String subtitleText = "";
	public String helpText = "";
	public String value = "";
	public String selectedValue = "";
	public String imagePath = "";

	// Look
	public boolean enabled = true;
	public boolean visibleFlag = true;
	public boolean active = true;
	public Alignment alignment;
	public Alignment listener;
	public Alignment dataListener;
	public Alignment changeListener;
	public BorderStyle borderStyle;
	public BorderStyle eventListener;
	public String textColor;
	public String textColorName;
	public String foreColor;
	public String backgroundColor;
	public String backgroundColorName;
	public String backColor;
	public String background;
	// -2: the default background
	public String backgroundPath = "-2";
	public String fontName = "";
	public String fontFace = "";
	public int[] fontSizes = new int[2];
	public int[] fontFaces = fontSizes;
	public int fontStyle;
	public int fieldType;

	// Bound variables and how their value is kept (2 numeric)
	public int primaryId = -1;
	public int secondaryId = -1;
	public int fieldRefA = -1;
	public int fieldRefB = -1;
	public int eventCode = -1;
	public int secondaryEventCode = -1;
	public int accessMode;
	public int dataMode;
	public int formulaMode;
	public boolean reuseCached;
	public boolean reuseSibling;

	// Click and long click: asked for by the design's options (X1, X18)...
	public boolean clickFlag;
	public boolean longClickFlag;
	public boolean hasClickOption;
	public boolean hasLongClickOption;
	public boolean singleTapEnabled;
	public boolean longPressEnabled;
	public boolean clickEvent;
	public boolean itemEvent;
	// ...and by the form, when the control has a handler for them
	public boolean clickEnabled;
	public boolean longClickEnabled;
	public boolean clickPending;
	public boolean longClickPending;
	public boolean hasClickHandler;
	public boolean hasLongClickHandler;
	public boolean clickAllowed;
	public boolean longClickAllowed;
	public boolean singleTapAllowed;
	public boolean longPressAllowed;
	public boolean longClickEvent;

	//--- border style
	public void setBorderStyle(BorderStyle value) { setStyle(value); }
	public void setStyle(BorderStyle value) { setHost(value); }
	public void setHost(BorderStyle value) { applyLayout(value); }
	public void applyLayout(BorderStyle value) { setEventListener(value); }
	public void setEventListener(BorderStyle value) { setEventHandler(value); }
	public void setEventHandler(BorderStyle value) { borderStyle = value; }

	//--- text
	public void setText(String value) { setTitle(value); }
	public void setTitle(String value) { setCaption(value); }
	public void setCaption(String value) { setLabel(value); }
	public void setLabel(String value) { text = value; }

	public String getText() { return getSelectedText(); }
	public String getSelectedText() { return getCaption(); }
	public String getCaption() { return text; }

	//--- enabled
	public void setEnabled(boolean value) { setVisibleFlag(value); }
	public void setVisibleFlag(boolean value) { setActive(value); }
	public void setActive(boolean value) { setEnabledState(value); }
	public void setEnabledState(boolean value) { setEnabled2(value); }
	public void setEnabled2(boolean value)
	{
		enabled = value;
		if (getView() != null)
			getView().setEnabled(value);
	}

	//--- focus
	public void requestFocus() { focus(); }
	public void focus() { focusFirst(); }
	public void focusFirst()
	{
		if (getView() != null)
			getView().requestFocus();
	}

	//--- alignment
	public void setAlignment(Alignment value) { setListener(value); }
	public void setListener(Alignment value) { setDataListener(value); }
	public void setDataListener(Alignment value) { setChangeListener(value); }
	public void setChangeListener(Alignment value) { setActionListener(value); }
	public void setActionListener(Alignment value) { alignment = value; }

	//--- colours
	public void setTextColor(String value) { setForeColor(value); }
	public void setForeColor(String value) { setTextColorName(value); }
	public void setTextColorName(String value) { textColor = value; }

	public void setBackgroundColor(String value) { applyBackground(value); }
	public void applyBackground(String value) { setBackgroundColorName(value); }
	public void setBackgroundColorName(String value) { setBackColor(value); }
	public void setBackColor(String value) { setBackground(value); }
	public void setBackground(String value)
	{
		backgroundColor = value;
		if (getView() != null)
			getView().setBackgroundColor(CUtil.parseBackgroundColor(value, form.subProjectPrefix));
	}

	//--- value (a control without one of its own shows it as its text)
	public void setValue(String value) { setImagePath(value); }
	public void setImagePath(String value) { selectValue(value); }
	public void selectValue(String value) { setHelpKey(value); }
	public void setHelpKey(String value)
	{
		this.value = value;
		setText(value);
	}

	public String getValue() { return getTitle(); }
	public String getTitle() { return getPath(); }
	public String getPath() { return getSelectedValue(); }
	public String getSelectedValue() { return getHelpText(); }
	public String getHelpText() { return getText(); }

	//--- hint
	public void setHint(String value) { setSubtitle(value); }
	public void setSubtitle(String value) { setDisplayText(value); }
	public void setDisplayText(String value) { hint = displayText = value; }

	public void showHint()
	{
		if (!displayText.equals(""))
			Toast.makeText(form, displayText, Toast.LENGTH_SHORT).show();
	}

	//--- font
	public void applyFont() { applyFontSizes(); }
	public void applyFont(String name, int size, int scale, int style) { applyFont(); }
	public void applyFontSizes() { applyTextStyle(); }
	public void applyTextStyle() { updateFlags(); }
	public void updateFlags() { updateTypeface(); }
	public void updateTypeface() { }

	//--- options: X1 click, X18 long click
	public void parseFlags(String value) { parseEvents(value); }
	public void parseEvents(String value) { parseOptions(value); }
	public void parseOptions(String value) { setEvents(value); }
	public void setEvents(String value) { parseEventCodes(value); }
	public void parseEventCodes(String value) { setClickOptions(value); }
	public void setClickOptions(String value)
	{
		clickFlag = longClickFlag = false;
		CMyToken token = new CMyToken(value, CDadosCarregados.tokenSeparator);
		while (!value.equals("") && token.HasTokens())
		{
			String option = token.GetNextToken();
			clickFlag |= option.equalsIgnoreCase("X1");
			longClickFlag |= option.equalsIgnoreCase("X18");
		}
	}

	//--- views
	public boolean createView(AbsoluteLayout parentLayout, int index, Context context, View view) { return bindView(parentLayout, index, context, view); }
	public boolean bindView(AbsoluteLayout parentLayout, int index, Context context, View view) { return attachView(parentLayout, index, context, view); }
	public boolean attachView(AbsoluteLayout parentLayout, int index, Context context, View view) { return false; }

	public boolean releaseView() { return unbindView(); }
	public boolean unbindView() { return destroyView(); }
	public boolean destroyView() { return release(); }
	public boolean release() { return detachView(); }
	public boolean detachView() { return releaseViews(); }
	public boolean releaseViews() { return true; }

	public View getView() { return getContainer(); }
	public View getContainer() { return getRootView(); }
	public View getRootView() { return container; }

	// Bounds from the slot of the form's current layout
	public void updateLayout() { layoutView(); }
	public void layoutView() { applyLayout(); }
	public void applyLayout() { refresh(); }
	public void refresh() { layoutSections(); }
	public void layoutSections() { }

	// Once the new view exists: its stored state again, through the control's own setters
	public void applyProperties()
	{
		if (borderStyle != null)
			setBorderStyle(borderStyle);
		setEnabled(enabled);
		if (alignment != null)
			setAlignment(alignment);
		if (textColor != null)
			setTextColor(textColor);
		if (backgroundColor != null)
			setBackgroundColor(backgroundColor);
	}
	public void applyState() { applyProperties(); }
	public void setBorderStyleState() { applyProperties(); }
	public void initView() { applyProperties(); }
	public void initState() { applyProperties(); }
	public void updateState() { applyProperties(); }

	// Where the view goes among its parent's views
	public void setViewIndex(int index) { viewIndex = index; }
	public void setTabIndex(int index) { setViewIndex(index); }
	public void setLayoutIndex(int index) { setViewIndex(index); }
	public void prepareLayout(int index) { setViewIndex(index); }
	public void setIndex(int index) { setViewIndex(index); }
	public void setInsertIndex(int index) { setViewIndex(index); }
	public void reserveSlot(int index) { setViewIndex(index); }
	public void setupView(int index) { setViewIndex(index); }
	public void placeAt(int index) { setViewIndex(index); }

	//--- events to the form's script
	public void fireClick() { new EventNotifier(form.handler, form).send(form.formId, id, "X1"); }
	public void performClick() { fireClick(); }
	public void onClicked() { fireClick(); }
	public void handleClick() { fireClick(); }

	public void fireLongClick() { new EventNotifier(form.handler, form).send(form.formId, id, "X18"); }
	public void performLongClick() { fireLongClick(); }
	public void onLongClicked() { fireLongClick(); }
	public void handleLongClick() { fireLongClick(); }

	//--- kind of value (2 numeric), count, rows
	public int getValueType() { return getControlType(); }
	public int getControlType() { return getKind(); }
	public int getKind() { return getType(); }
	public int getType() { return getAnchor(); }
	public int getAnchor() { return 0; }

	public int getCount() { return getItemCount(); }
	public int getItemCount() { return 0; }

	// The index-th row of a control that has rows
	ControlList getRow(int index) { return null; }

	public void reset() { onReset(); }
	public void onReset() { }

	public void onVisibilityChange(boolean visible) { setVisibleState(visible); }
	public void setVisibleState(boolean visible) { }

	public void onShow() { onRelease(); }
	public void onRelease() { }

	// The current layout's height and width
	FieldSlot slot() { return ((slots != null) ? slots : fieldSlots)[form.layoutIndex]; }

	public int getSize() { return slot().height; }

	public void applyHeight(int height) { onResize(height); }
	public void onResize(int height) { slot().height = height; }

	public void applyWidth(int width) { onLayoutChanged(width); }
	public void onLayoutChanged(int width) { slot().width = width; }
}
