/*
 * Shows a form control whose sections, each carrying its own list of controls, sit inside two
 * nested scroll panes hosted by a ButtonContainer. The per-orientation layout mode decides the
 * nesting: mode 2 puts the vertical pane outside and lines sections up horizontally, and any other
 * mode puts the horizontal pane outside and stacks sections vertically. loadSections must fill
 * sections before createView for them to appear; createView builds or reuses the view tree, adds
 * each section's view, wires click handlers and then calls layoutSections. layoutSections re-nests
 * the panes when the orientation's mode changes, and releaseViews tears the tree down. Scroll
 * positions go through the UI thread, converting between form units and pixels.
 */
package com.milerel.kclientlibv60;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import pelbero.util.IntRef;
import pelbero.util.ScrollableControl;
import pelbero.util.UiAction;

public class ScrollArea extends FormControl implements ScrollableControl
{
	/**
	 * Outer and inner pane of the nested pair; which type sits in each depends on the layout mode,
	 * and layoutSections swaps them to match.
	 */
	View outerView;
	View innerView;
	/**
	 * Innermost container that receives the section views in order, and the target of the click
	 * listeners.
	 */
	LinearLayout contentLayout;
	/**
	 * Set by layoutSections by comparing the content size with the slot size for the current
	 * orientation.
	 */
	boolean fitsVertically;
	boolean fitsHorizontally;
	/**
	 * Indexed by form.orientation; the value 2 selects the vertical-outer arrangement.
	 */
	int[] layoutModes;
	/**
	 * Content extent per orientation in form units, turned into pixels for contentLayout in
	 * layoutSections.
	 */
	int[] sizes;
	/**
	 * Matches sections.length once loadSections has run, and stays 0 before that, so loops over
	 * sections are skipped.
	 */
	public int sectionCount;
	public ScrollSection[] sections;

	public ScrollArea()
	{
		outerView = null;
		innerView = null;
		contentLayout = null;
		fitsVertically = false;
		fitsHorizontally = false;
		layoutModes = new int[2];
		sizes = new int[2];
		sectionCount = 0;
		sections = null;
		kind = ControlKind.SCROLLAREA;
		flags = 0;
		// One slot per orientation, read through form.orientation for position and size.
		slots = new FieldSlot[2];
		slots[0] = new FieldSlot();
		slots[1] = new FieldSlot();
		defaultText = "";
	}

	@Override
	public void setBackgroundColor(String colorName)
	{
		backgroundColor = colorName;

		// The colour is stored even before a view exists; the pane is only recoloured when
		// outerView is set.
		if (outerView != null)
			outerView.setBackgroundColor(CUtil.parseColor(colorName, form.tablePrefix));
	}

	// In layout mode 2 the vertical pane is the outer one and wraps the horizontal pane
	private HorizontalScrollPane horizontalPane()
	{
		if (layoutModes[form.orientation] == 2)
			return (HorizontalScrollPane)innerView;
		else
			return (HorizontalScrollPane)outerView;
	}

	/**
	 * Mirror of horizontalPane: in mode 2 the outer view is the vertical pane, otherwise the inner
	 * one.
	 */
	private VerticalScrollPane verticalPane()
	{
		if (layoutModes[form.orientation] == 2)
			return (VerticalScrollPane)outerView;
		else
			return (VerticalScrollPane)innerView;
	}

	@Override
	public void setEventListener(BorderStyle que)
	{
		borderStyle = que;
	}

	@Override
	public void setCaption(String aCaption)
	{
		caption = aCaption;
	}

	@Override
	public void setEnabled(boolean aEnabled)
	{
		enabled = aEnabled;

		if (view != null)
			view.setEnabled(enabled);
	}

	@Override
	public void onRelease()
	{
	}

	@Override
	public void setActionListener(Alignment que)
	{
		alignment = que;
	}

	@Override
	public void setHint(String aHint)
	{
		hint = aHint;
	}

	@Override
	public void setHelpKey(String aHelpText)
	{
		helpText = aHelpText;
	}

	@Override
	public void onReset()
	{
	}

	@Override
	public void scrollToY(int newScrollY)
	{
		final int y = newScrollY;

		final VerticalScrollPane vpane = verticalPane();

		if (vpane != null)
		{
			// Axis 2 is used for vertical values and 1 for horizontal ones throughout; the
			// form-unit offset becomes pixels inside the UI action.
			CUtil.runOnUi(true, form.context, new UiAction() { @Override public void run() { vpane.setScrollY(form.toPixels(y, 2)); } } );
		}
	}

	@Override
	public void scrollToX(int aX)
	{
		final int x = aX;

		final HorizontalScrollPane hpane = horizontalPane();

		if (hpane != null)
		{
			CUtil.runOnUi(true, form.context, new UiAction() { @Override public void run() { hpane.setScrollX(form.toPixels(x, 1)); } } );
		}
	}

	@Override
	public int getScrollX()
	{
		// The UI action cannot assign a local, so the result goes through an IntRef; it stays 0
		// when no pane exists.
		final IntRef scrollX = new IntRef(0);

		final HorizontalScrollPane hpane = horizontalPane();

		if (hpane != null)
		{
			CUtil.runOnUi(true, form.context, new UiAction() { @Override public void run() { scrollX.value = form.toDips(hpane.getScrollX(), 1); } } );
		}

		return scrollX.value;
	}

	@Override
	public int getScrollY()
	{
		final IntRef scrollY = new IntRef(0);

		final VerticalScrollPane vpane = verticalPane();

		if (vpane != null)
		{
			CUtil.runOnUi(true, form.context, new UiAction() { @Override public void run() { scrollY.value = form.toDips(vpane.getScrollY(), 2); } } );
		}

		return scrollY.value;
	}

	/**
	 * Loads the controls that belong to this scroll area for one 1-based section index.
	 */
	ControlList createControlList(int index)
	{
		ControlList controlList = new ControlList();
		controlList.owner = this;
		controlList.load(form, controlId, index, false, null, null);
		return controlList;
	}

	@Override
	public void setClickOptions(String options)
	{
		// Both flags are reset first, so a new option string replaces earlier settings and an
		// empty one leaves both false.
		clickFlag = false;
		longClickFlag = false;

		if (!options.equals(""))
		{
			CMyToken token;

			token = new CMyToken(options, CDadosCarregados.delimiters);

			// Tokens are matched case-insensitively and unrecognised tokens are ignored.
			while (token.HasTokens())
			{
				options = token.GetNextToken();

				if (options.equalsIgnoreCase("X1"))
					clickFlag = true;
				else if (options.equalsIgnoreCase("X18"))
					longClickFlag = true;
			}
		}
	}

	public void loadSections()
	{
		// Reads only top-level sections (parent 0) in their stored order; columns are read by
		// position 0 to 3 below.
		String s = "Select PTDWDT, PTDWD2, PTDVSB, PTDBCR From " + form.tablePrefix + "MFPTD Where PTDIDC = " + CUtil.formatId(controlId) + " And PTDPAR = 0 Order By PTDORD Asc";
		DbQuery query = new DbQuery(CDadosCarregados.connection);

		if (!query.open(s))
		{
			// On a read error the message is shown and the earlier sections and count are left as
			// they were.
			CUtil.showMessage("Error", "Error reading the sections from the scroll area!", form, form.context);
			query.close();
			return;
		}

		// The array is sized from the row count; i runs from 1 for createControlList and the
		// section is stored at i - 1.
		sectionCount = query.getRowCount();
		sections = new ScrollSection[sectionCount];

		query.moveFirst();
		int i = 0;
		ScrollSection section = null;

		while (!query.atEnd())
		{
			++i;

			section = new ScrollSection(this, createControlList(i));
			// values[0] is the stored size; values[1] is derived from it for scale modes 1 and 2,
			// read from the second column for mode 3, and copied from values[0] for any other
			// mode.
			section.values[0] = CUtil.StringToInt(query.getString(0));

			// The second size depends on the scaling mode
			if ((CDadosCarregados.scaleMode == 1) || (CDadosCarregados.scaleMode == 2))
			{
				// The choice uses the layout mode of orientation index 1, not the current
				// orientation.
				if (layoutModes[1] == 2)
					section.values[1] = form.horizontalSizeOf(section.values[0]);
				else
					section.values[1] = form.verticalSizeOf(section.values[0]);
			}
			else if (CDadosCarregados.scaleMode == 3)
				section.values[1] = CUtil.StringToInt(query.getString(1));
			else
				section.values[1] = section.values[0];

			section.visible = (CUtil.StringToInt(query.getString(2)) != 0);
			section.caption = CUtil.expandPrefix(query.getString(3), form.tablePrefix);
			sections[i - 1] = section;

			query.moveNext();
		}

		query.close();
	}

	/**
	 * Brings a control into view by finding its section, summing the sizes of the visible sections
	 * before it as an offset, and scrolling the inner pane by the difference.
	 */
	public void scrollToElement(FormControl control)
	{
		if (outerView == null)
			return;

		// Visible edit controls are left where they are.
		if ((control.kind == ControlKind.EDIT) && (control.getView().getVisibility() == View.VISIBLE))
			return;

		int dimension = 0;
		int i = 0;
		boolean found = false;

		for (i = 0; i < sectionCount; i++)
		{
			if (sections[i].controls != null)
			{
				for (int j = 0; j < sections[i].controls.count; j++)
				{
					if (sections[i].controls.items[j] == control)
					{
						found = true;
						// A control in a hidden section causes no scrolling.
						if (!sections[i].isVisible())
							return;
						break;
					}
				}
			}

			if (found)
				break;

			// Only sections before the matching one add to the offset, and hidden ones are
			// skipped: for sizes 100, 50 (hidden) and 80 with the control in the third, the offset
			// is 100.
			if (sections[i].isVisible())
				dimension += sections[i].getSize();
		}

		if (found)
		{
			int maxScroll = 0;
			int controlStart = 0;
			int controlEnd = 0;
			int viewStart = 0;
			int viewEnd = 0;
			int delta = 0;

			// In mode 2 sections run horizontally, so the offset and control bounds are measured
			// on the x axis.
			if (layoutModes[form.orientation] == 2)
			{
				viewStart = form.toPixels(dimension, 1);
				controlStart = form.toPixels(control.slots[form.orientation].getX(), 1);
				controlEnd = controlStart + form.toPixels(control.slots[form.orientation].getWidth(), 1);
				controlStart += viewStart;
				controlEnd += viewStart;

				viewStart = innerView.getScrollX();
				// The current scroll position acts as the floor that the clamps below keep the
				// control start from going under.
				maxScroll = viewStart;

				viewEnd = viewStart + form.toPixels(slots[form.orientation].getWidth(), 1);

				// A control starting before the view scrolls back so the view starts one pixel
				// before it: view at 200, control at 150 gives delta -51 and a new scroll of 149.
				if (controlStart < viewStart)
					delta = controlStart - maxScroll - 1;
				else if (controlStart < viewEnd)
				{
					if (controlEnd >= viewEnd)
					{
						// A control running past the end scrolls forward with a 4-pixel margin:
						// view 0..300, control 250..400 gives delta 104; for control 100..500 the
						// start would move before the view, so delta is clamped to 100 and the
						// control start lines up with the view start.
						delta = controlEnd - viewEnd + 4;

						if (controlStart - delta < maxScroll)
							delta = controlStart - maxScroll;
					}
				}
				else
				{
					delta = controlEnd - viewEnd + 4;

					if (controlStart - delta < maxScroll)
						delta = controlStart - maxScroll;
				}

				if (delta != 0)
					innerView.scrollBy(delta, 0);
			}
			else
			{
				// The other modes stack sections vertically, so the same cases run on the y axis.
				viewStart = form.toPixels(dimension, 2);
				controlStart = form.toPixels(control.slots[form.orientation].getY(), 2);
				controlEnd = controlStart + form.toPixels(control.slots[form.orientation].getHeight(), 2);
				controlStart += viewStart;
				controlEnd += viewStart;

				viewStart = innerView.getScrollY();
				maxScroll = viewStart;

				viewEnd = viewStart + form.toPixels(slots[form.orientation].getHeight(), 2);

				if (controlStart < viewStart)
					delta = controlStart - maxScroll - 1;
				else if (controlStart < viewEnd)
				{
					if (controlEnd >= viewEnd)
					{
						delta = controlEnd - viewEnd + 4;

						if (controlStart - delta < maxScroll)
							delta = controlStart - maxScroll;
					}
				}
				else
				{
					delta = controlEnd - viewEnd + 4;

					if (controlStart - delta < maxScroll)
						delta = controlStart - maxScroll;
				}

				if (delta != 0)
					innerView.scrollBy(0, delta);
			}
		}
	}

	@Override
	public boolean createView(AbsoluteLayout pane, int index, Context context, View parentView)
	{
		// Any earlier view tree is released before a new one is built or adopted.
		if (view != null)
			releaseViews();

		// Without a parent view a new tree is built; otherwise the existing container is reused
		// and the outer pane's type tells which nesting it holds.
		if (parentView == null)
		{
			view = new ButtonContainer(this, true);

			ViewGroup vertPane = new VerticalScrollPane(this, context);
			ViewGroup horzPane = new HorizontalScrollPane(this, context);
			contentLayout = new LinearLayout(context);

			if (layoutModes[form.orientation] == 2)
			{
				outerView = vertPane;
				innerView = horzPane;

				contentLayout.setOrientation(LinearLayout.HORIZONTAL);

				vertPane.addView(horzPane);
				horzPane.addView(contentLayout);
			}
			else
			{
				outerView = horzPane;
				innerView = vertPane;

				contentLayout.setOrientation(LinearLayout.VERTICAL);

				horzPane.addView(vertPane);
				vertPane.addView(contentLayout);
			}

			view.addView(outerView);
		}
		else
		{
			view = (ButtonContainer)parentView;

			View childView = view.getChildAt(0);

			if (childView instanceof VerticalScrollPane)
			{
				outerView = childView;
				innerView = ((VerticalScrollPane)outerView).getChildAt(0);
				contentLayout = (LinearLayout)((HorizontalScrollPane)innerView).getChildAt(0);
			}
			else
			{
				outerView = childView;
				innerView = ((HorizontalScrollPane)outerView).getChildAt(0);
				contentLayout = (LinearLayout)((VerticalScrollPane)innerView).getChildAt(0);
			}
		}

		applyProperties();

		for (int i = 0; i < sectionCount; i++)
		{
			// Each section's view is created and appended in section order.
			sections[i].createView(form, context);

			contentLayout.addView(sections[i].getView());
		}

		if (clickFlag || clickEnabled)
		{
			if (contentLayout != null)
			{
				contentLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Clicks are ignored in design mode.
						if (!form.designMode)
							handleClick();
					}
				});
			}
		}

		if (longClickFlag || longClickEnabled)
		{
			if (contentLayout != null)
			{	
				contentLayout.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						if (!form.designMode)
						{
							// A long click starts a drag of this control before the handler runs,
							// and returning true consumes the event.
							form.beginDrag(ScrollArea.this);
							handleLongClick();
						}
						return true;
					}
				});
			}
		}

		// Only a freshly built tree is positioned and added to the pane at the given index.
		if (parentView == null)
		{
			placeAt(index);

			pane.addView(getView(), index);
		}
		
		// Runs last so the pane nesting and content size match the current orientation.
		layoutSections();

		return true;
	}

	public void setSectionValue(int index, String value)
	{
		// Callers pass 1-based indexes; an index at or above the count is ignored.
		--index;

		if (index < sectionCount)
			sections[index].setValue(CUtil.expandPrefix(value, form.tablePrefix));
	}

	public void setSectionSize(int index, int size)
	{
		--index;

		if (index < sectionCount)
			sections[index].setSize(size);
	}

	@Override
	public boolean releaseViews()
	{
		// Section views are detached from contentLayout before each section destroys its view.
		for (int i = 0; i < sectionCount; i++)
		{
			if (contentLayout != null)
			{
				if (sections[i].getView() != null)
					contentLayout.removeView(sections[i].getView());
			}

			sections[i].destroyView();
		}

		if (contentLayout != null)
		{
			contentLayout.setOnTouchListener(null);

			// Listeners are cleared under the same conditions that set them in createView.
			if (clickFlag || clickEnabled)
				contentLayout.setOnClickListener(null);

			if (longClickFlag || longClickEnabled)
				contentLayout.setOnLongClickListener(null);
		}

		// With the view cleared, layoutSections returns at once until createView runs again.
		view = null;

		innerView = null;
		outerView = null;
		contentLayout = null;

		return true;
	}

	public void setSectionVisible(int index, boolean visible)
	{
		--index;

		if (index < sectionCount)
			sections[index].setVisible(visible);
	}

	@Override
	public String getCaption()
	{
		return caption;
	}

	@Override
	public int getAnchor()
	{
		return 0;
	}

	@Override
	public View getView()
	{
		return view;
	}

	@Override
	public String getHelpText()
	{
		return helpText;
	}

	/**
	 * The orientation may have changed since the tree was built, so the panes are re-nested for
	 * the current mode by detaching all three views, swapping the outer and inner references and
	 * adding them back.
	 */
	@Override
	public void layoutSections()
	{
		if (view == null)
			return;

		View scrollPane;
		View scrollView;
		int orientation = form.orientation;
		int i = 0;

		if (layoutModes[orientation] == 2)
		{
			// Swap the panes so that the vertical one is outside
			if (!(outerView instanceof VerticalScrollPane))
			{
				view.removeView(outerView);
				((HorizontalScrollPane)outerView).removeView(innerView);
				((VerticalScrollPane)innerView).removeView(contentLayout);

				// Both panes fill their parent again after being moved between containers.
				outerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				outerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

				innerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				innerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

				scrollPane = outerView;
				scrollView = innerView;

				outerView = scrollView;
				innerView = scrollPane;

				((VerticalScrollPane)outerView).addView(innerView);
				((HorizontalScrollPane)innerView).addView(contentLayout);

				view.addView(outerView);
			}

			// In mode 2 the content height is fixed to the content size and the width is at least
			// the slot width.
			contentLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			contentLayout.getLayoutParams().height = form.toPixels(sizes[orientation], 2);
			contentLayout.setMinimumWidth(form.toPixels(slots[orientation].getWidth(), 1));
			contentLayout.setMinimumHeight(0);
			contentLayout.setOrientation(LinearLayout.HORIZONTAL);

			fitsVertically = (sizes[orientation] <= slots[orientation].getHeight());
			fitsHorizontally = false;
		}
		else
		{
			// Swap the panes so that the horizontal one is outside
			if (!(outerView instanceof HorizontalScrollPane))
			{
				view.removeView(outerView);
				((VerticalScrollPane)outerView).removeView(innerView);
				((HorizontalScrollPane)innerView).removeView(contentLayout);

				outerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				outerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

				innerView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				innerView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

				scrollPane = outerView;
				scrollView = innerView;

				outerView = scrollView;
				innerView = scrollPane;

				((HorizontalScrollPane)outerView).addView(innerView);
				((VerticalScrollPane)innerView).addView(contentLayout);
	
				view.addView(outerView);
			}

			// Otherwise the content width is fixed to the content size and the height is at least
			// the slot height.
			contentLayout.getLayoutParams().width = form.toPixels(sizes[orientation], 1);
			contentLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			contentLayout.setMinimumWidth(0);
			contentLayout.setMinimumHeight(form.toPixels(slots[orientation].getHeight(), 2));
			contentLayout.setOrientation(LinearLayout.VERTICAL);

			fitsVertically = false;
			fitsHorizontally = (sizes[orientation] <= slots[orientation].getWidth());
		}

		// The container takes the slot bounds of the current orientation, converted to pixels per
		// axis.
		view.setBounds(form.toPixels(slots[orientation].getLeft(), 1), form.toPixels(slots[orientation].getTop(), 2),
			form.toPixels(slots[orientation].getWidth(), 1), form.toPixels(slots[orientation].getHeight(), 2));

		// Sections lay themselves out after their container has its bounds.
		for (i = 0; i < sectionCount; i++)
			sections[i].layoutView();
	}
}
