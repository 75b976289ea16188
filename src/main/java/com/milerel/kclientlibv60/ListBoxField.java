/*
 * Implements a single-choice list control whose items are kept in parallel value and label arrays.
 * The arrays are filled from stored answer rows, from a database query, or from the same control
 * in the previous looper row. loadItems builds the arrays on the calling thread and installs a
 * ListBoxAdapter through CUtil.RunOnUiThread. createView builds or reuses the view, restores the
 * selection by value, and hooks up focus and gesture listeners according to the event flags set by
 * parseOptions. The selection lives in selectedIndex: selectItem changes it in code and records
 * the change in pendingChanges when the view's position differs, while selectAndNotify handles
 * user gestures and sends events. refreshLinked copies the selected value into linked variables.
 */
package com.milerel.kclientlibv60;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;

import java.util.concurrent.atomic.AtomicInteger;

import pelbero.util.BoolArrayRef;
import pelbero.util.ErrorState;
import pelbero.util.IntRef;
import pelbero.util.StringArrayRef;
import pelbero.util.StringHolder;
import pelbero.util.UiAction;

/**
 * List box control filled from static answers and/or a database query.
 */
public class ListBoxField extends FormControl
{
  /**
   * Typeface resolved by updateFlags from fontName and fieldType.
   */
  Typeface              font;

  int                   fontStyle;

  public ChoiceListView listView;

  /**
   * Number of valid entries in values and labels. loadItems does not clear the arrays when no rows
   * are found, so readers check this count rather than the arrays.
   */
  int                   itemCount     = 0;

  String[]              values        = null;

  String[]              labels        = null;

  /**
   * A value of 2 or 3 means stored answer rows are read; when a query also runs, 2 puts them
   * before the query rows and 3 after.
   */
  int                   sourceType    = 0;

  /**
   * A value of 2 builds a SELECT from the column, table and clause fields, 3 evaluates
   * sqlExpression as the whole statement, and any other value runs no query.
   */
  int                   queryType     = 0;

  String                tableName     = "";         // name of table

  String                tableOwner    = "";         // owner of table

  String                secondaryColumn = "";

  String                valueColumn   = "";

  String                sqlVersion    = "";         // version

  String                whereClause   = "";         // where clause

  String                orderClause   = "";         // order clause

  String                tableAlias    = "";

  String                sqlExpression = "";         // sql string

  /**
   * Index into values and labels, or -1 when nothing is selected.
   */
  int                   selectedIndex = -1;

  int                   backgroundColor = 0;

  ListBoxAdapter        adapter       = null;

  /**
   * Counts selection changes made in code that have not yet been echoed; selectAndNotify consumes
   * one of these instead of sending a selection-changed event.
   */
  AtomicInteger         pendingChanges = new AtomicInteger(0);

  boolean               hasCaption    = false;
  int                   formatLeft    = 0;          // format left
  int                   formatTop     = 0;          // format top
  int                   formatRight   = 0;          // format right
  int                   formatBottom  = 0;          // format bottom
  int[]                 sizes         = new int[2];
  boolean               formatFlag    = false;      // format flag

  boolean               focusEnabled  = true;
  boolean               blurEnabled   = true;
  boolean               selectEnabled = true;
  boolean               doubleTapEnabled = true;

  public ListBoxField()
  {
    kind = ControlKind.LISTBOX;
    index = 0;

    // One layout slot per orientation; applyLayout uses fieldSlots[screen.orientation].
    fieldSlots = new FieldSlot[2];
    fieldSlots[0] = new FieldSlot();
    fieldSlots[1] = new FieldSlot();

    sizes[0] = 0;
    sizes[1] = 0;

    tag = "";
  }

  /**
   * selectedIndex is set on the calling thread at once, while the list view is updated later on
   * the UI thread.
   */
  private void selectItem(final int pos)
  {
    if (listView != null)
    {
      selectedIndex = pos;

      CUtil.RunOnUiThread(true, screen.uiContext, new UiAction()
      {
        @Override
        public void run()
        {
          // Only a change to the view's shown position is counted, so selecting the item already
          // shown does not suppress a later event.
          if (listView.getSelectedItemPosition() != pos)
            pendingChanges.incrementAndGet();

          listView.setSelection(pos);
          // Linked variables are refreshed after the view moves, using selectedIndex, which was
          // already set.
          refreshLinked(true);

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      });
    }
    else
    {
      selectedIndex = pos;
    }
  }

  @Override
  public void setBorderStyle(BorderStyle borderStyle)
  {
    this.borderStyle = borderStyle;

    if (listView == null)
    {
      return;
    }

    // Standard and custom borders get the same padding, and any other style removes the padding.
    if (BorderStyle.STANDARD == borderStyle)
    {
      listView.setPadding(3, 2, 1, 1);
    }
    else if (BorderStyle.CUSTOM == borderStyle)
    {
      listView.setPadding(3, 2, 1, 1);
    }
    else
    {
      listView.setPadding(0, 0, 0, 0);
    }

    listView.invalidate();
  }

  @Override
  public void setHint(String hintText)
  {
    // The hint is kept in displayText, which getText overwrites with the selected label.
    displayText = hintText;
  }

  @Override
  public void setEnabledState(boolean enabledState)
  {
    enabled = enabledState;

    if (listView != null)
    {
      listView.setEnabled(enabledState);

      host.refresh();
    }
  }

  @Override
  public void focus()
  {
    if (listView != null)
    {
      listView.requestFocus();
    }
  }

  @Override
  public void setListener(Alignment listener)
  {
    this.listener = listener;
  }

  @Override
  public void setLabel(String lblText)
  {
    label = lblText;

    if ((listView != null) && (adapter != null))
    {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void selectValue(String value)
  {
    // The value is saved even when no item matches, so a later createView call can match it again.
    // The first match wins, and no match leaves the selection unchanged.
    selectedValue = value; // save it

    // iterate the array looking for a match

    for (int i = 0; i < itemCount; ++i)
    {
      if (values[i].equals(value))
      {
        selectItem(i);

        return;
      }
    }
  }

  @Override
  public void updateFlags()
  {
    // Bold is set for field types 1, 4, 5 and 6 and italic for 3, 4, 6 and 7, so type 4 or 6 gets
    // both bits and type 2 gets neither.
    fontStyle = 0;

    if ((fieldType == 1) ||
        (fieldType == 4) ||
        (fieldType == 5) ||
        (fieldType == 6))
    {
      fontStyle |= android.graphics.Typeface.BOLD;
    }

    if ((fieldType == 3) ||
        (fieldType == 4) ||
        (fieldType == 6) ||
        (fieldType == 7))
    {
      fontStyle |= android.graphics.Typeface.ITALIC;
    }

    font = CUtil.GetTypeface(fontName, fieldType, screen.subProjectPrefix);
  }

  @Override
  public void setVisibleState(boolean visibleState)
  {
    super.setVisibleState(visibleState);

    if (this.getView() != null)
    {
      host.refresh();
    }
  }

  void clearAdapter()
  {
    // The adapter is dropped on the UI thread. Without a view nothing is cleared, and the adapter
    // field keeps its value.
    if (listView != null)
      CUtil.RunOnUiThread(true, screen.uiContext, new UiAction()
      {
        @Override
        public void run()
        {
          adapter = null;
          listView.setAdapter(null);
        }
      });
  }

  @Override
  public void parseOptions (String options)
  {
    CMyToken    token;
    String      str;

    // initialize supported events flags

    singleTapEnabled = false;
    focusEnabled = false;
    blurEnabled = false;
    selectEnabled = false;
    doubleTapEnabled = false;
    longPressEnabled = false;

    for (token = new CMyToken(options, CDadosCarregados.separator); token.HasTokens(); )
    {
      str = token.GetNextToken();

      if (str.equalsIgnoreCase("X1"))
        singleTapEnabled = true;
      else if (str.equalsIgnoreCase("X2"))
        focusEnabled = true;
      else if (str.equalsIgnoreCase("X3"))
        blurEnabled = true;
      else if (str.equalsIgnoreCase("X6"))
        selectEnabled = true;
      else if (str.equalsIgnoreCase("X7"))
        doubleTapEnabled = true;
      else if (str.equalsIgnoreCase("X18"))
        longPressEnabled = true;
    }
  }

  int getSelectedIndex()
  {
    return selectedIndex;
  }

  void clearSelection()
  {
    selectItem(-1);
  }

  void selectAndNotify(int pos, final String eventType)
  {
    boolean     fireSelectionChanged;

    // A selection-changed event is considered only when the index actually moves.
    fireSelectionChanged = (selectedIndex != pos);

    selectedIndex = pos;

    if (adapter != null)
    {
      adapter.notifyDataSetChanged();
    }

    refreshLinked(true);

    if (selectEnabled && fireSelectionChanged)
    {
      // a pending programmatic selection is consumed instead of notified

      if (pendingChanges.get() > 0)
      {
        pendingChanges.decrementAndGet();
      }
      else
      {
        EventNotifier notifier = new EventNotifier(new Handler(), screen);

        // When the change event is sent, eventType rides along as data and the method returns, so
        // the gesture event is not sent a second time. For example, a single tap on a new item
        // sends X6 carrying X1, while a tap on the already selected item sends only X1.
        if (eventType.equals(""))
          notifier.send(screen.projectId, fieldId, "X6");
        else
          notifier.sendWithData(screen.projectId, fieldId, "X6", eventType);

        return;
      }
    }

    // Reached when no selection event was sent, including when a pending change was consumed.
    if (!eventType.equals(""))
    {
      new EventNotifier(new Handler(), screen).send(screen.projectId, fieldId, eventType);
    }
  }

  /**
   * Returns an empty string on success or an error message on failure, and on failure the list has
   * no adapter. Stored rows are counted first, query rows are added to the count, and both go into
   * one pair of arrays through the shared position j.
   */
  String loadItems()
  {
    DbCursor         recs;
    DbConnection     db;
    IntRef           j;
    String           prefix = screen.subProjectPrefix;
    ExpressionEvaluator exprEval;

    clearAdapter();

    selectedIndex = -1;
    itemCount = 0;

    // When reuseCached is set and the previous looper row can supply items, all database work is
    // skipped.
    if (reuseCached && copyCachedItems())
    {
      return("");
    }

    TempVars        tmpVars = new TempVars();
    // A fresh error state and the project variables give the expression evaluator its context for
    // the where, order and SQL expressions.
    ErrorState errorState = tmpVars.errorState = new ErrorState();

    errorState.actionId = 0;
    errorState.code = errorState.actionId;
    errorState.message = "";
    errorState.internalCode = "";

    tmpVars.subProjectPrefix = screen.subProjectPrefix;

    {
      StringArrayRef vp = new StringArrayRef(null);
      BoolArrayRef   vsp = new BoolArrayRef(null);
      CDadosCarregados.loadProjectVariables(screen.subProjectPrefix, vp, vsp);
      tmpVars.variaveisProject = vp.value;
      tmpVars.variaveisStringProject = vsp.value;
    }


    recs = new DbCursor(CDadosCarregados.database);

    db = new DbConnection();
    exprEval = new ExpressionEvaluator(screen);

    if ((sourceType == 2) || (sourceType == 3))
    {
      // Reads the stored answers for this project and field, ordered by position; readRows later
      // takes column 0 as the value and column 1 as the label.
      if (!recs.execute("Select PGRRSP, PGRSCR, PGRPOS From " + prefix + "MFPGR " +
                        "Where PGRIDJ = " + screen.projectId +
                        " And PGRIDC = " + CUtil.LongToString(fieldId) + " Order By PGRPOS"))
      {
        recs.close();
        clearAdapter();

        return("Error reading possible answers from the Data Base!\r\n" + recs.errorMessage);
      }

      // get counts of static items

      itemCount = recs.getRecordCount();
    }

    if ((queryType == 2) || (queryType == 3))
    {
      // open the table we are going to query

      if ((queryType == 2) ?
           !db.openTables(screen.subProjectPrefix, "", tableAlias, true) :!db.openTables(tableOwner, tableName, "", true))
      {
        recs.close();
        clearAdapter();

        return("Error reading the tables from the Data Base!\r\n" + db.errorMessage);
      }

      // create the full sql string

      boolean fillLabels;
      String sql;

      if (queryType == 2)
      {
        // A non-empty secondaryColumn selects two columns. The loop below then labels each row
        // with column 0 and takes the value from column 1; otherwise column 0 serves as both.
        fillLabels = !("".equals(secondaryColumn));

        // Names are wrapped in double quotes when the connection uses quoted identifiers.
        if (db.quoteNames)
        {
          if (fillLabels)
            sql = "Select \"" + valueColumn + "\", \"" + secondaryColumn + "\"";
          else
            sql = "Select \"" + valueColumn + "\"";
        }
        else
        {
          if (fillLabels)
            sql = "Select " + valueColumn + ", " + secondaryColumn;
          else
            sql = "Select " + valueColumn;
        }

        if (db.quoteNames)
        {
          sql += " From " + db.tablePrefix + "\"" + tableAlias + "\"";
        }
        else
        {
          sql += " From " + db.tablePrefix + tableAlias;
        }

        // The lock hint follows the table name and comes before any where or order text.
        if (db.noLock)
        {
          sql += " WITH (nolock)";
        }

        StringHolder sqlHolder = new StringHolder("");


        // Both clauses receive the SQL through sqlHolder and may rewrite it, so sql is read back
        // after both calls.
        if (sqlVersion.equals("2.4"))
        {
          sqlHolder.value = sql;
          String lbOrderStr = exprEval.convertExpression(orderClause, sqlHolder, db.quoteNames, db.noLock, db.tablePrefix, tmpVars);
          String lbWhereStr = exprEval.convertExpression(whereClause, sqlHolder, db.quoteNames, db.noLock, db.tablePrefix, tmpVars);
          sql = sqlHolder.value;

          if ("".equals(lbWhereStr) == false)
          {
            // if where starts with order by or group by

            String checkValue = lbWhereStr.trim();

            // A where text that starts with ORDER BY or GROUP BY, with one or two spaces, is
            // appended as is. For example, " order by name" trims to "order by name", and no Where
            // is added.
            if (CUtil.Left(checkValue, 8).equalsIgnoreCase("ORDER BY") ||
                CUtil.Left(checkValue, 8).equalsIgnoreCase("GROUP BY") ||
                CUtil.Left(checkValue, 9).equalsIgnoreCase("ORDER  BY") ||
                CUtil.Left(checkValue, 9).equalsIgnoreCase("GROUP  BY"))
              sql = sql + " " + checkValue;
            else
              sql = sql + " Where " + checkValue;
          }

          if (!"".equals(lbOrderStr))
            sql = sql + " Order By " + lbOrderStr.trim();
        }
        else
        {
          String         lbWhereStr;

          // evaluate expression and set where clause

          if (!whereClause.equals(""))
          {
            sqlHolder.value = sql;
         	// Only this evaluation passes the connection's quoting, lock and prefix settings and
         	// can rewrite sql; the order clause below uses fixed settings.
         	lbWhereStr = exprEval.evaluateString(whereClause, tmpVars, 1, 1, sqlHolder,	db.quoteNames, db.noLock, db.tablePrefix, null, 0, null, 0);
            sql = sqlHolder.value;

            if (!lbWhereStr.equals(""))
              sql += " Where " + lbWhereStr;
          }

          // get order clause

          if ("".equals(orderClause) == false)
          {
            lbWhereStr = exprEval.evaluateString(orderClause, tmpVars, 1, 1, null, true, false, "", null, 0, null, 0);

            if (!lbWhereStr.equals(""))
              sql += " Order By " + lbWhereStr;
          }
        }
      }
      else
      {
        fillLabels = true;

        // The expression yields the full statement, and fillLabels is forced true, so labels come
        // from column 0 and values from column 1.
        sql = exprEval.evaluateString(sqlExpression, tmpVars, 1, 1, null, true, false, "",	null, 0, null, 0);
      }

      if (!db.Execute(sql))
      {
        recs.close();
        db.FreeConnection();
        clearAdapter();

        return("Error filling a combo box!\r\n" + db.errorMessage);
      }

      itemCount += db.GetRecordCount();

      // The arrays are replaced only when there are rows to hold.
      if (itemCount > 0)
      {
        values = new String[itemCount];
        labels = new String[itemCount];
      }

      // j is shared so stored rows and query rows fill consecutive slots, and sourceType decides
      // whether the stored rows come first or last.
      j = new IntRef(0);

      if (sourceType == 2)
      {
        readRows(recs, j);
      }

      for (db.MoveFirst(); !db.IsEOF(); db.MoveNext())
      {
        labels[j.value] = db.GetFieldValueString(0);

        if (fillLabels)
          values[j.value] = db.GetFieldValueString(1);
        else
          values[j.value] = db.GetFieldValueString(0);

        j.value += 1;
      }

      if (sourceType == 3)
      {
        readRows(recs, j);
      }

      // The query connection is freed here, and the stored-answer cursor is closed after the
      // adapter is set.
      db.FreeConnection();

    } //database query
    else if ((sourceType == 2) || (sourceType == 3))
    {
      if (itemCount > 0)
      {
        values = new String[itemCount];
        labels = new String[itemCount];
      }

      j = new IntRef(0);

      readRows(recs, j);
    }

    // With no items no new adapter is set, because clearAdapter at the start already removed the
    // old one.
    if ((listView != null) && (itemCount > 0))
    {
      CUtil.RunOnUiThread(true, screen.uiContext, new UiAction()
      {
        @Override
        public void run()
        {
          adapter = new ListBoxAdapter(ListBoxField.this);
          listView.setAdapter(adapter);
        }
      });
    }

    recs.close();

    return("");
  }

  // returns true if the items were copied from the previous row

  boolean copyCachedItems()
  {
    // Copying works only in a looper row after the first. The control with the same fieldId in row
    // index-1 supplies the count, and its labels and values are copied into new arrays.
    LooperControl looper = this.host.looper;

    if (looper != null)
    {
      int index = looper.getCurrentIndex();

      if (index <= 0)
        return (false);

      ControlList row = looper.getRow(index-1);

      if (row == null)
      {
        return (false);
      }

      int count = row.count;
      FormControl[] items = row.items;

      for (int i = 0; i < count; i++)
      {
        // The matching control is cast to ListBoxField, so any control sharing this fieldId must
        // be one. The first match ends the search and succeeds even with zero items.
        if (items[i].fieldId == fieldId)
        {
          int j;

          itemCount = ((ListBoxField) items[i]).itemCount;

          values = null;
          labels = null;

          if (itemCount > 0)
          {
            values = new String[itemCount];
            labels = new String[itemCount];
          }

          for (j = 0; j < itemCount; ++j)
          {
            labels[j] = ((ListBoxField) items[i]).labels[j];
            values[j] = ((ListBoxField) items[i]).values[j];
          }

          if (itemCount == 0)
            clearAdapter();
          else if (listView != null)
            CUtil.RunOnUiThread(true, screen.uiContext, new UiAction()
            {
              @Override
              public void run()
              {
                adapter = new ListBoxAdapter(ListBoxField.this);
                listView.setAdapter(adapter);
              }
            });

          return(true);
        }
      }
    }

    return (false);
  }

  @Override
  public boolean createView(final AbsoluteLayout parent,
                            final int viewIndex,
                            final Context context,
                            View savedView)
  {
    // Detaching an existing view first saves its selected value, which selectValue restores below.
    if (listView != null)
    {
      detachView();
    }


    if (savedView == null)
    {
      this.container = new ButtonContainer(this, true);
      this.listView = new ChoiceListView(this, context);
      this.container.addView(listView);
    }
    else
    {
      // A reused container is expected to hold the list view as its first child.
      this.container = (ButtonContainer)savedView;
      this.listView = (ChoiceListView)this.container.getChildAt(0);
    }

    listView.setFocusable(true);
    listView.setFocusableInTouchMode(true);
    listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

    initState();

    if (itemCount == 0)
    {
      adapter = null;
      listView.setAdapter(null);
    }
    else
    {
      adapter = new ListBoxAdapter(this);

      listView.setAdapter(adapter);
      adapter.notifyDataSetChanged();
    }

    selectValue(selectedValue);

    // Only a new view reserves its slot and is added to the parent; a saved view is reused where
    // it is.
    if (savedView == null)
    {
      // reserve the slot for this view

      reserveSlot(viewIndex);

      parent.addView(this.getView(), viewIndex);
    }

    applyLayout();

    // add support for routing focus change events

    if (focusEnabled || blurEnabled)
      listView.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
        @Override
        public void onFocusChange (View view, boolean hasFocus)
        {
          // are focus change events supported?

          if (hasFocus && focusEnabled)
          {
            new EventNotifier(new Handler(), screen).send(screen.projectId, fieldId, "X2");
          }

          // support for blur events?

          if (!hasFocus && blurEnabled)
          {
            new EventNotifier(new Handler(), screen).send(screen.projectId, fieldId, "X3");
          }
        }
      });

    // do we support tap or long press events? If so hook them up

    if (doubleTapEnabled || singleTapEnabled || longPressEnabled || singleTapAllowed || longPressAllowed)
    {
      // onDown returns true so the detector keeps receiving the gesture. Because the touch
      // listener returns the detector's result, the list view's own touch handling is skipped for
      // consumed events.
      final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
      {
        @Override
        public boolean onDown(MotionEvent event)
        {
          return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
          // do we support double tap events?

          if (doubleTapEnabled)
          {
            // pointToPosition maps the touch to an item or to INVALID_POSITION. A double tap on
            // empty space still sends X7 but does not change the selection.
            int pos = listView.pointToPosition( (int) event.getX(), (int) event.getY());

            if (pos != AdapterView.INVALID_POSITION)
            {
              selectAndNotify(pos, "X7");
            }
            else
            {
              // notify that a double tap happened

              new EventNotifier(new Handler(), screen).send(screen.projectId, fieldId, "X7");
            }

            // consumed event

            return (true);
          }

          return (false);
        }

        @Override
        public void onLongPress(MotionEvent event)
        {
          // The screen is told about every long press, even when long-press events are disabled
          // for this control.
          screen.notifyLongPress(ListBoxField.this);

          if (longPressEnabled || longPressAllowed)
          {
            // identify which item was tapped

            int pos = listView.pointToPosition( (int) event.getX(), (int) event.getY());

            if (pos != AdapterView.INVALID_POSITION)
            {
              selectAndNotify(pos, "X18");
            }
            else
            {
              // A long press outside the items clears the selection.
              clearSelection();
            }
          }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
          if (singleTapEnabled || singleTapAllowed)
          {
            int pos = listView.pointToPosition( (int) event.getX(), (int) event.getY());

            if (pos != AdapterView.INVALID_POSITION)
            {
              selectAndNotify(pos, "X1");
            }
            else
            {
              // A single tap outside the items shows the hint instead of selecting anything.
              showHint();
            }

            return (true);
          }

          return(false);
        }
      });

      listView.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
          return(detector.onTouchEvent(event));
        }
      });

    } // are gestures supported

    return (true);
  }

  /**
   * Copies every cursor row from the start into the arrays at j, taking column 0 as the value and
   * column 1 as the label, and advances j. The arrays must already have room for all rows.
   */
  void readRows(DbCursor recs, IntRef j)
  {
    for (recs.moveFirst(); !recs.isEof(); recs.moveNext())
    {
      labels[j.value] = recs.getString(1);
      values[j.value] = recs.getString(0);
      j.value += 1;
    }
  }

  public void setFormatOptions (boolean hasCaption,
                                int left,
                                int top,
                                int right,
                                int bottom,
                                boolean showSlider)
  {
    this.hasCaption = hasCaption;
    this.formatLeft = left;
    this.formatTop = top;
    this.formatRight = right;
    this.formatBottom = bottom;
    this.formatFlag = showSlider;
  }

  @Override
  public boolean detachView()
  {
    // The selected value is saved before the view references are cleared, so createView can
    // restore it. Listeners are removed under the same flag tests that installed them.
    selectedValue = getSelectedValue();

    if (this.listView != null)
    {
      if (focusEnabled || blurEnabled)
      {
        listView.setOnFocusChangeListener(null);
      }

      if (doubleTapEnabled || singleTapEnabled || longPressEnabled || singleTapAllowed || longPressAllowed)
      {
        listView.setOnTouchListener(null);
      }
    }

    container = null;
    listView = null;
    return (true);
  }

  public void selectPosition(int pos)
  {
    // pos is 1-based, and 0 clears the selection. With three items, 3 selects index 2, 0 selects
    // -1, and 4 is ignored.
    if (pos > itemCount || pos < 0)
    {
      return;
    }

    selectItem(pos - 1);
  }

  @Override
  public String getText()
  {
    int selStart = getSelectedIndex();

    // Returns the label, not the value, and caches it in displayText; with no selection or no
    // items it returns an empty string.
    if (selStart < 0)
      return (displayText = "");

    if ((itemCount == 0) || (values == null))
      return (displayText = "");

    return(displayText = labels[selStart]);
  }

  void refreshLinked(boolean allowAutoFill)
  {
    // fieldRefA in 0..999 is written without a screen and fieldRefB in 0..99 with this screen;
    // references outside those ranges are skipped.
    if ((fieldRefA >= 0) && (fieldRefA < 1000))
    {
      CDadosCarregados.setVariable(null, null, fieldRefA, getSelectedValue(), true, (accessMode != 2), screen.subProjectPrefix);
    }

    if ((fieldRefB >= 0) && (fieldRefB < 100))
    {
      CDadosCarregados.setVariable(screen, null, fieldRefB, getSelectedValue(), true, (accessMode != 2), screen.subProjectPrefix);
    }
  }

  @Override
  public int getCount()
  {
    return(itemCount);
  }

  @Override
  public View getView()
  {
    return (container);
  }

  @Override
  public String getSelectedValue()
  {
    // With no selection the value is "0" when accessMode is 2, otherwise it is empty.
    if (selectedIndex == -1)
      return ((accessMode == 2) ? "0" : "");

    if ((itemCount == 0) || (values == null))
      return ("");

    return (values[selectedIndex]);
  }

  @Override
  public void applyLayout()
  {
    if (listView != null)
    {
      updateFlags();

      // Left and width are scaled with 1 and top and height with 2, using the slot for the current
      // orientation.
      int sx = screen.scaleDimension(fieldSlots[screen.orientation].getLeft(), 1);

      int sy = screen.scaleDimension(fieldSlots[screen.orientation].getTop(), 2);

      int sr = screen.scaleDimension(fieldSlots[screen.orientation].getWidth(), 1);

      int sb = screen.scaleDimension(fieldSlots[screen.orientation].getHeight(), 2);

      container.setBounds(sx, sy, sr, sb);
    }
  }

  @Override
  public void setBackground(String color)
  {
    // resolve and save the background color name

    backgroundColorName = ResourceLookup.resolveName(color, screen.subProjectPrefix);

    backgroundColor = CUtil.GetColor(color, screen.subProjectPrefix);

    if (listView != null)
    {
      // Any exception from these list view calls is ignored, so the adapter below is still
      // refreshed.
      try
      {
        listView.setBackgroundColor(backgroundColor);

        // When the resolved color name converts to a negative number, the cache color hint and the
        // scrolling cache are turned off.
        if (CUtil.StringToInt(backgroundColorName) < 0)
        {
          listView.setCacheColorHint(0);
          listView.setScrollingCacheEnabled(false);
        }
      }
      catch (Exception e)
      {
      }

      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
