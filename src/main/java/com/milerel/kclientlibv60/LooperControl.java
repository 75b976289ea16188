/*
 * LooperControl shows the records of a database query as a scrolling grid of repeated control
 * rows, one ControlList per record, in a leanback HorizontalGridView or VerticalGridView that can
 * sit inside a SwipeRefreshLayout. loadData builds and runs the SQL (prepareSql assembles it from
 * MFPTD rows when dataSourceType is 2), allocates the row arrays, and calls fillRows, either
 * inline or on a new thread. fillRows builds each row through createRow and copies field values
 * using the ids and property numbers read by loadFieldDefinitions. rowCount grows as rows are
 * built, while adapterRowCount grows on the form handler through notifyRowsInserted, so readers
 * use waitForRow, waitForFill or getRowCount to wait for a running fill. Selection, highlighting
 * and per-row size overrides change row state and then notify the RowAdapter.
 */
package com.milerel.kclientlibv60;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import pelbero.util.BoolArrayRef;
import pelbero.util.ErrorState;
import pelbero.util.IntRef;
import pelbero.util.ScrollableControl;
import pelbero.util.StringArrayRef;
import pelbero.util.StringHolder;
import pelbero.util.UiAction;

public class LooperControl extends FormControl implements ScrollableControl {
    /**
     * Two FieldSlots and two cellSizes entries are made because every layout-dependent array in
     * this class is indexed by form.layoutIndex, and applyLayout compares entry 0 with entry 1.
     */
    public LooperControl() {
        this.kind = FormControl.ControlKind.LOOPER;
        this.controlIndex = 0;
        this.fieldSlots = new FieldSlot[2];
        this.fieldSlots[0] = new FieldSlot();
        this.fieldSlots[1] = new FieldSlot();
        this.cellSizes[0] = new IntPair();
        this.cellSizes[1] = new IntPair();
        this.prefix = "";
    }

    /**
     * Maps a stored index to a mode: 2 gives BORDER, 3 gives BACKGROUND and 4 gives VISIBLE, and
     * any other value, including 0, 1 and negatives, gives NONE. For example, toHighlightMode(3)
     * returns BACKGROUND.
     */
    public static HighlightMode toHighlightMode(final int idx) {
        return idx == 2 ? HighlightMode.BORDER : idx == 3 ? HighlightMode.BACKGROUND : idx == 4 ? HighlightMode.VISIBLE : HighlightMode.NONE;
    }

    /**
     * Clears the refreshing flag whatever value is passed. The completion action queued by the
     * refresh listener in createView checks this flag, so after this call that action leaves the
     * spinner alone. The requested state then goes to the swipe layout, if there is one.
     */
    public void setRefreshing(final boolean value) {
        this.refreshing = false;
        final SwipeRefreshLayout refreshLayout = this.refreshLayout;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(value);
        }
    }

    @Override public void setEventListener(final FormControl.BorderStyle listener) {
        this.eventListener = listener;
    }

    /**
     * Calls release on each built row, up to countRows, which does not wait for a fill. The
     * callers in this class first call cancelFill(true), call this only when form.releaseOnClear
     * is set, and then call refreshRows.
     */
    public void releaseRows() {
        if (this.rows != null) {
            final int rowCount = this.countRows();
            for (int i = 0; i < rowCount; ++i) {
                final ControlList controlList = this.rows[i];
                if (controlList != null) {
                    controlList.release();
                }
            }
        }
    }

    @Override public void setText(final String s) {
        this.text = s;
    }

    /**
     * Sets fillCancelled, which fillRows and the queued background tasks check between steps. It
     * then shuts the executor down so that runRowEvent's later submits are rejected and ignored.
     */
    void cancelFill(final boolean b) {
        this.fillCancelled = true;
        if (this.backgroundFill && this.fillExecutor != null) {
            try {
                this.fillExecutor.shutdown();
            } catch (Exception ex) {}
        }
        // With b true, waitForFill(true) blocks until the fill thread ends and every queued
        // background task has finished. Only after that is the executor reference dropped, so
        // isFilling stops reporting it.
        if (b) {
            this.waitForFill(true);
            if (this.backgroundFill && this.fillExecutor != null) {
                try {
                    this.fillExecutor = null;
                } catch (Exception ex2) {}
            }
        }
    }

    /**
     * Only the grid type chosen for the current layout (viewTypes value 2 is horizontal, any other
     * is vertical) is changed. Passing null as the intercept listener removes the touch blocker
     * that an earlier disable installed.
     */
    @Override public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        if (this.gridView != null) {
            if (this.viewTypes[this.form.layoutIndex] == 2) {
                ((HorizontalGridView)this.gridView).setEnabled(enabled);
                // A disabled grid swallows every touch.
                ((HorizontalGridView)this.gridView).setOnTouchInterceptListener(enabled ? null : new BaseGridView.OnTouchInterceptListener() {
                    @Override public boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
                        return true;
                    }
                });
                // The horizontal branch returns here so that the vertical cast below is never
                // tried on a HorizontalGridView.
                return;
            }
            ((VerticalGridView)this.gridView).setEnabled(enabled);
            ((VerticalGridView)this.gridView).setOnTouchInterceptListener(enabled ? null : new BaseGridView.OnTouchInterceptListener() {
                @Override public boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
                    return true;
                }
            });
        }
    }

    /**
     * Walks every record of the current result and builds one row per record, reading from
     * cursorState when the result was detached and from query otherwise. Mode n 1 marks a fill on
     * loadData's thread, which enables the throttle below, and mode 3 turns off the per-row
     * adapter updates. Returns false only when fetching a further page fails, and true when the
     * walk ends or is cancelled.
     */
    boolean fillRows(final int n) {
        // CDadosCarregados.activeFills counts running fills across controls. A threaded fill and a
        // fill with background events each add one, and both exits below remove the same amounts.
        if (n == 1) {
            CDadosCarregados.activeFills.incrementAndGet();
        }
        if (this.backgroundFill) {
            CDadosCarregados.activeFills.incrementAndGet();
        }
        int k;
        // k starts as the record count of the first result, or of the whole result when it is not
        // paged.
        if (this.cursorState == null) {
            k = this.query.GetRecordCount();
        }
        else {
            k = CUtil.cursorRecordCount(this.cursorState);
        }
        boolean runFormulas = CDadosCarregados.formulasEnabled;
        if (this.backgroundFill) {
            // The background-event pool gets half the processors: 8 processors give 4 threads,
            // while 2 or 3 processors give 1 and a single-thread executor.
            final int threadCount = Runtime.getRuntime().availableProcessors() / 2;
            if (threadCount <= 1) {
                this.fillExecutor = Executors.newSingleThreadExecutor();
            }
            else {
                this.fillExecutor = Executors.newFixedThreadPool(threadCount);
            }
        }
        HashMap<Integer, String> hashMap;
        // With useMap, one map is reused for every row to hold the list-type values that are
        // applied after the row defaults. It is cleared at the start of each row.
        if (this.useMap) {
            hashMap = new HashMap<Integer, String>();
        }
        else {
            hashMap = null;
        }
        // n2 counts rows built since the last notifyRowsInserted call, and j is the index of the
        // next row across all pages.
        int n2 = 0;
        int j = 0;
        // Each pass of this loop handles one result page, or the whole result when it is not
        // paged. k is set to 0 once no further page is needed.
        while (k > 0 && !this.fillCancelled) {
            if (this.cursorState == null) {
                this.query.MoveFirst();
            }
            else {
                CUtil.cursorMoveFirst(this.cursorState);
            }
            while (true) {
                final CursorState state = this.cursorState;
                if ((state == null ? this.query.IsEOF() : state.eof) || this.fillCancelled) {
                    break;
                }
                // When j reaches rowCapacity, the pending rows are reported to the adapter before
                // the next createRow call grows the arrays.
                if (j >= this.rowCapacity) {
                    this.notifyRowsInserted(n2);
                    n2 = 0;
                }
                // filling is true, so createRow may turn useMap off when the first row has no
                // controls, and it runs formulas itself only when useMap is off.
                final ControlList row = this.createRow(j, runFormulas, true);
                // Formulas are only kept on when the first row has a control that uses them.
                if (runFormulas && j == 0) {
                    if (row.inputCount + row.outputCount + row.listCount != 0) {
                        boolean found = false;
                        for (int l = 0; l < row.inputCount; l++) {
                            if (row.inputs[l].formulaMode == 1) {
                                found = true;
                            }
                        }
                        if (!found) {
                            for (int l = 0; l < row.outputCount; l++) {
                                if (row.outputs[l].formulaMode == 1) {
                                    found = true;
                                }
                            }
                        }
                        if (!found) {
                            for (int l = 0; l < row.listCount; l++) {
                                if (row.lists[l].formulaMode == 1) {
                                    found = true;
                                }
                            }
                        }
                        // runFormulas is decided once, from row 0, and that choice holds for every
                        // later row and page.
                        if (!found) {
                            runFormulas = false;
                        }
                    }
                    else {
                        runFormulas = false;
                    }
                }
                if (this.useMap) {
                    hashMap.clear();
                }
                // With dataSourceType 3 the column read for field i is fieldOrder[i], the
                // one-based PTDIND minus one: PTDIND 3 reads column 2. Other types read column i.
                for (int i = 0; i < this.fieldCount; ++i) {
                    final int n5 = (this.dataSourceType == 3) ? this.fieldOrder[i] : i;
                    String s;
                    if (this.cursorState == null) {
                        s = this.query.GetFieldValueString(n5);
                    } else {
                        s = CUtil.cursorFieldString(this.cursorState, n5);
                    }
                    // Values of list-type controls are set after the row defaults have been applied.
                    int n6 = 0;
                    if (this.useMap) {
                        // A value is deferred into the map, keyed by field index, only when this
                        // row's control for the field is a combobox, listbox or radio group. n6
                        // marks that the value was deferred.
                        final FormControl fc = row.getControl(this.fieldIds[i]);
                        if (fc != null && (fc.kind == FormControl.ControlKind.COMBOBOX || fc.kind == FormControl.ControlKind.LISTBOX || fc.kind == FormControl.ControlKind.RADIOGROUP)) {
                            hashMap.put(i, s);
                            n6 = 1;
                        }
                    }
                    if (n6 == 0) {
                        // A fieldSizes entry above 0 is used as the property number for
                        // setProperty. Zero or less sets the control's value instead. setCell and
                        // the deferred loop below follow the same rule.
                        final int n7 = this.fieldSizes[i];
                        if (n7 > 0) {
                            row.setProperty(this.fieldIds[i], n7, s);
                        }
                        else {
                            row.setValue(this.fieldIds[i], s);
                        }
                    }
                }
                ++n2;
                if (this.useMap) {
                    // currentRow points at j only while the row defaults and evaluateRow run, so
                    // both treat this row as current. The previous selection is then restored.
                    final int currentRow = this.currentRow;
                    this.currentRow = j;
                    this.form.runRowDefaults(false, 1, 0, (this.reverseOrder ? 1 : 2), row);
                    this.form.evaluateRow(null, 0, 0, row, new HashMap<>(), false);
                    this.currentRow = currentRow;
                    // The deferred list values are set after the defaults and formulas, so those
                    // steps do not replace them.
                    if (hashMap != null) {
                        for (final Map.Entry<Integer, String> entry : hashMap.entrySet()) {
                            if (this.fieldSizes[entry.getKey()] > 0) {
                                row.setProperty(this.fieldIds[entry.getKey()], this.fieldSizes[entry.getKey()], entry.getValue());
                                continue;
                            }
                            row.setValue(this.fieldIds[entry.getKey()], entry.getValue());
                        }
                    }
                }
                // runRowEvent runs the "X20" event on this thread when fireRowFilled is set, and
                // queues the "X29" event on the executor when backgroundFill is set.
                if (this.fireRowFilled || this.backgroundFill) {
                    this.runRowEvent(j);
                }
                // The cancel check is repeated after the row events, so a cancel made during them
                // stops the fill before the index advances.
                if (this.fillCancelled) {
                    break;
                }
                // Each of the first ten rows is reported on its own, and after that every tenth
                // row flushes the batch: at j 20, n2 is 10. Mode 3 skips this and relies on the
                // capacity flush and the final flush.
                if ((++j < 10 || j % 10 == 0) && n != 3) {
                    this.notifyRowsInserted(n2);
                    n2 = 0;
                }
                // A threaded fill with no waiting caller sleeps activeFills minus one after each
                // row; for example, three active fills give CUtil.sleep(2). When waitForRow or
                // waitForFill has raised pendingOps, the sleep is skipped.
                if (n == 1 && this.pendingOps.get() == 0) {
                    final int get = CDadosCarregados.activeFills.get() - 1;
                    if (get > 0) {
                        CUtil.sleep(get);
                    }
                }
                if (this.cursorState == null) {
                    this.query.MoveNext();
                    continue;
                }
                CUtil.cursorMoveNext(this.cursorState);
            }
            if (this.fillCancelled) {
                break;
            }
            // A page is fetched only for a live paged query, or a cursor that is not detached,
            // whose last page held 200 or more records. A shorter page ends the walk.
            final CursorState state = this.cursorState;
            // Paged queries fetch the next 200 records until a page comes back short.
            if ((state == null ? this.query.usesPaging : !state.detached) && k >= 200) {
                this.pageOffset += 200;
                if (!CUtil.left(this.baseSql, 6).equalsIgnoreCase("pragma")) {
                    if (this.usesSubquery) {
                        this.pagedSql = "Select * From (" + this.baseSql + ") LIMIT " + this.pageSize + " OFFSET " + CUtil.IntToString(this.pageOffset);
                    }
                    else {
                        this.pagedSql = this.baseSql + " LIMIT " + this.pageSize + " OFFSET " + CUtil.LongToString(this.pageOffset);
                    }
                }
                else {
                    this.pagedSql = this.baseSql;
                }
                // On failure, both activeFills increments are undone, the error is shown, the
                // connection is freed and the executor is shut down. A non-threaded loadData then
                // returns its own error text.
                if (!this.query.Execute(this.pagedSql)) {
                    if (n == 1) {
                        CDadosCarregados.activeFills.decrementAndGet();
                    }
                    if (this.backgroundFill) {
                        CDadosCarregados.activeFills.decrementAndGet();
                    }
                    CUtil.showMessage("Error", "Error filling a ListView!", this.form, this.form.handler);
                    this.query.FreeConnection();
                    if (this.backgroundFill && this.fillExecutor != null) {
                        try {
                            this.fillExecutor.shutdown();
                        } catch (Exception ex3) {}
                    }
                    return false;
                }
                // The new page's count drives the next pass. A page with fewer than 200 records is
                // still walked before the loop ends.
                k = this.query.GetRecordCount();
                continue;
            }
            // A non-paged result, or a final short page, ends the outer loop.
            k = 0;
        }
        // This point is reached after a full walk or a cancel. A cursor that is not detached has
        // its DbQuery closed, and cursorState is cleared so the next fill starts from query.
        this.query.FreeConnection();
        if (this.cursorState != null) {
            if (!this.cursorState.detached) {
                ((DbQuery) this.cursorState.data).close();
            }
            this.cursorState = null;
        }
        // Flushes the rows still waiting to be reported. With a zero count, notifyRowsInserted
        // posts nothing.
        this.notifyRowsInserted(n2);
        if (this.backgroundFill && this.fillExecutor != null) {
            try {
                this.fillExecutor.shutdown();
            } catch (Exception ex5) {}
        }
        if (n == 1) {
            CDadosCarregados.activeFills.decrementAndGet();
        }
        if (this.backgroundFill) {
            CDadosCarregados.activeFills.decrementAndGet();
        }
        return true;
    }

    @Override public void onReset() {
    }

    /**
     * Posts the insertion to the form handler. adapterRowCount is only advanced there, and
     * getAndAdd returns the old count, which becomes the first inserted position. For example, a
     * count of 10 and count 5 insert items 10 to 14 and leave the counter at 15.
     */
    void notifyRowsInserted(final int count) {
        if (count == 0) {
            return;
        }
        CUtil.runOnHandler(false, this.form.handler, new UiAction() {
            @Override public void run() {
                final int andAdd = LooperControl.this.adapterRowCount.getAndAdd(count);
                final RecyclerView gridView = LooperControl.this.gridView;
                if (gridView != null) {
                    final RowAdapter rowAdapter = (RowAdapter) gridView.getAdapter();
                    if (rowAdapter != null) {
                        rowAdapter.notifyItemRangeInserted(andAdd, count);
                        rowAdapter.notifyItemRangeInserted(andAdd - 1, 0);
                    }
                }
            }
        });
    }

    /**
     * Works only when highlightField names a control id inside each row; a value of 0 or less
     * leaves whole-row highlighting to selectRow. The control highlighted before gets its saved
     * value back; in VISIBLE mode its property 1 is set to "2". The control in row n then has its
     * current value saved and the highlight applied. A negative n only clears the highlight.
     */
    void updateHighlight(final int n) {
        if (this.highlightField > 0) {
            // Restore the previously highlighted control.
            if (this.highlightedControl != null) {
                if (this.highlightedControl.controlList != null) {
                    if (this.highlight == HighlightMode.BORDER) {
                        if (this.highlightedControl.kind == FormControl.ControlKind.SHAPE) {
                            this.highlightedControl.controlList.setControlProperty(this.highlightedControl, 5, this.highlightValue, null);
                        }
                        else {
                            this.highlightedControl.controlList.setControlProperty(this.highlightedControl, 21, this.highlightValue, null);
                        }
                    }
                    else if (this.highlight == HighlightMode.BACKGROUND) {
                        this.highlightedControl.controlList.setControlProperty(this.highlightedControl, 6, this.highlightValue, null);
                    }
                    else if (this.highlight == HighlightMode.VISIBLE) {
                        this.highlightedControl.controlList.setControlProperty(this.highlightedControl, 1, "2", null);
                    }
                }
            }
            // Cleared before the new row is looked up, so an out-of-range n leaves no control
            // marked as highlighted.
            this.highlightedControl = null;
            if (n >= 0) {
                // getRow waits until row n is built, or until the fill ends.
                final ControlList row = this.getRow(n);
                if (row != null) {
                    this.highlightedControl = row.getControl(this.highlightField);
                    if (this.highlightedControl != null) {
                        if (this.highlight == HighlightMode.BORDER) {
                            if (this.highlightedControl.kind == FormControl.ControlKind.SHAPE) {
                                // The property saved here depends on the mode and on whether the
                                // control is a shape, and it matches the property that the restore
                                // step above writes back.
                                this.highlightValue = row.getControlProperty(this.highlightedControl, 5);
                            }
                            else {
                                this.highlightValue = row.getControlProperty(this.highlightedControl, 21);
                            }
                        }
                        else if (this.highlight == HighlightMode.BACKGROUND) {
                            this.highlightValue = row.getControlProperty(this.highlightedControl, 6);
                        }
                        if (this.highlight == HighlightMode.BORDER) {
                            if (this.highlightedControl.kind == FormControl.ControlKind.SHAPE) {
                                row.setControlProperty(this.highlightedControl, 5, CUtil.colorToString(this.highlightColor), null);
                            }
                            else {
                                row.setControlProperty(this.highlightedControl, 21, CUtil.colorToString(this.highlightColor), null);
                            }
                        }
                        else if (this.highlight == HighlightMode.BACKGROUND) {
                            row.setControlProperty(this.highlightedControl, 6, CUtil.colorToString(this.highlightColor), null);
                        }
                        else if (this.highlight == HighlightMode.VISIBLE) {
                            row.setControlProperty(this.highlightedControl, 1, "1", null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resizes whichever view is cellFrame's direct child, the swipe layout or the grid, to the
     * slot height for the current layout. Throughout this class, toDevice's second argument is 1
     * for widths and 2 for heights.
     */
    @Override public void applyHeight(final int n) {
        super.applyHeight(n);
        final int h = this.fieldSlots[this.form.layoutIndex].getHeight();
        if (this.cellFrame != null) {
            final View target = this.useRefreshLayout ? this.refreshLayout : this.gridView;
            final AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) target.getLayoutParams();
            layoutParams.height = this.form.toDevice(h, 2);
            target.setLayoutParams(layoutParams);
        }
    }

    /**
     * pendingOps stays raised while this waits, which stops the threaded fill's per-row sleep. It
     * polls every 100 until the row exists or the fill thread ends. With no fill running, it
     * returns at once even for an index past the end.
     */
    public void waitForRow(final int n) {
        this.pendingOps.incrementAndGet();
        if (n >= this.rowCount.get()) {
            while (this.fillInProgress && n >= this.rowCount.get()) {
                CUtil.sleep(100);
            }
        }
        this.pendingOps.decrementAndGet();
    }

    /**
     * Waits for loadData's fill thread. With b true it also waits for the background-event
     * executor to terminate. That wait returns only once the executor has been shut down and its
     * tasks have finished, which is why cancelFill shuts it down before calling this.
     */
    void waitForFill(final boolean b) {
        this.pendingOps.incrementAndGet();
        while (this.fillInProgress) {
            CUtil.sleep(100);
        }
        if (b) {
            if (this.backgroundFill && this.fillExecutor != null) {
                try {
                    this.fillExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
                }
                catch (Exception ex) {}
            }
            this.pendingOps.decrementAndGet();
        }
        else {
            this.pendingOps.decrementAndGet();
        }
    }

    @Override public void setDataListener(final FormControl.Alignment listener) {
        this.dataListener = listener;
    }

    @Override public void setHint(final String hint) {
        this.hint = hint;
    }

    @Override public void setValue(final String value) {
        this.value = value;
    }

    /**
     * Same as applyHeight, but for the width of the current layout's slot.
     */
    @Override public void applyWidth(final int n) {
        super.applyWidth(n);
        final int p2 = this.fieldSlots[this.form.layoutIndex].getWidth();
        final View gridView = this.useRefreshLayout ? this.refreshLayout : this.gridView;
        if (gridView != null) {
            final AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) gridView.getLayoutParams();
            layoutParams.width = this.form.toDevice(p2, 1);
            gridView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Called by applyLayout after the grid is adjusted; it does nothing here.
     */
    @Override public void onShow() {
    }

    /**
     * Acts only when the current layout uses the vertical grid. Scrolls by the gap between the
     * target and the present offset: a target of 300 device pixels with an offset of 120 scrolls
     * by 180.
     */
    @Override public void scrollVertically(final int position) {
        if (this.gridView != null && this.viewTypes[this.form.layoutIndex] == 1) {
            CUtil.runOnHandler(true, this.form.handler, new UiAction() {
                @Override public void run() {
                    final int computeVerticalScrollOffset = ((VerticalGridView)LooperControl.this.gridView).computeVerticalScrollOffset();
                    ((VerticalGridView)LooperControl.this.gridView).scrollBy(0, LooperControl.this.form.toDevice(position, 2) - computeVerticalScrollOffset);
                }
            });
        }
    }

    /**
     * The horizontal counterpart of scrollVertically, which acts only when the current layout's
     * grid is horizontal.
     */
    @Override public void scrollHorizontally(final int position) {
        if (this.gridView != null && this.viewTypes[this.form.layoutIndex] == 2) {
            CUtil.runOnHandler(true, this.form.handler, new UiAction() {
                @Override public void run() {
                    final int computeHorizontalScrollOffset = ((HorizontalGridView)LooperControl.this.gridView).computeHorizontalScrollOffset();
                    ((HorizontalGridView)LooperControl.this.gridView).scrollBy(LooperControl.this.form.toDevice(position, 1) - computeHorizontalScrollOffset, 0);
                }
            });
        }
    }

    /**
     * Returns the offset in form units, converted back with fromDevice. It is 0 when there is no
     * grid or the layout is not horizontal. The result is whatever run has stored in intRef by the
     * time runOnHandler returns.
     */
    @Override public int getHorizontalOffset() {
        final IntRef intRef = new IntRef(0);
        if (this.gridView != null && this.viewTypes[this.form.layoutIndex] == 2) {
            CUtil.runOnHandler(true, this.form.handler, new UiAction() {
                @Override public void run() {
                    intRef.value = LooperControl.this.form.fromDevice(((HorizontalGridView)LooperControl.this.gridView).computeHorizontalScrollOffset(), 1);
                }
            });
        }
        return intRef.value;
    }

    /**
     * The vertical counterpart: it returns 0 unless the current layout's grid is vertical.
     */
    @Override public int getVerticalOffset() {
        final IntRef intRef = new IntRef(0);
        if (this.gridView != null && this.viewTypes[this.form.layoutIndex] == 1) {
            CUtil.runOnHandler(true, this.form.handler, new UiAction() {
                @Override public void run() {
                    intRef.value = LooperControl.this.form.fromDevice(((VerticalGridView)LooperControl.this.gridView).computeVerticalScrollOffset(), 2);
                }
            });
        }
        return intRef.value;
    }

    /**
     * Calls clear on each built row, counted without waiting. The callers in this class do this
     * before they drop the rows array.
     */
    public void refreshRows() {
        if (this.rows != null) {
            final int rowCount = this.countRows();
            for (int i = 0; i < rowCount; ++i) {
                final ControlList controlList = this.rows[i];
                if (controlList != null) {
                    controlList.clear();
                }
            }
        }
    }

    /**
     * Resets six flags and then sets one for each matching token, compared without regard to case
     * and split on CDadosCarregados.tokenSeparator. Unknown tokens are ignored, and an empty
     * string leaves all six false. longClickEvent is not touched here. Until this is called, the
     * field defaults leave most of these flags true.
     */
    @Override public void setEvents(final String events) {
        this.clickEvent = false;
        this.fireSelectionEvent = false;
        this.itemEvent = false;
        this.fireRowFilled = false;
        this.backgroundFill = false;
        this.refreshEvent = false;
        if (!events.equals("")) {
            final CMyToken token = new CMyToken(events, CDadosCarregados.tokenSeparator);
            while (token.HasTokens()) {
                final String name = token.GetNextToken();
                if (name.equalsIgnoreCase("X1")) {
                    this.clickEvent = true;
                    continue;
                }
                if (name.equalsIgnoreCase("X6")) {
                    this.fireSelectionEvent = true;
                    continue;
                }
                if (name.equalsIgnoreCase("X18")) {
                    this.itemEvent = true;
                    continue;
                }
                if (name.equalsIgnoreCase("X20")) {
                    this.fireRowFilled = true;
                    continue;
                }
                if (name.equalsIgnoreCase("X29")) {
                    this.backgroundFill = true;
                    continue;
                }
                if (name.equalsIgnoreCase("X30")) {
                    this.refreshEvent = true;
                }
            }
        }
    }

    /**
     * Returns "" on success and the error text otherwise. The result is cached: it returns at once
     * while sqlPrepared is set and preparedKey still equals CDadosCarregados.connectionId, and a
     * changed connection id forces a rebuild. dataSourceType 1 never connects.
     */
    String prepareSql() {
        if (this.sqlPrepared && !this.preparedKey.equals(CDadosCarregados.connectionId)) {
            this.sqlPrepared = false;
        }
        if (this.sqlPrepared) {
            return "";
        }
        if (this.dataSourceType == 1) {
            return "";
        }
        // Any earlier connection is freed before it is replaced, so each rebuild holds a single
        // connection.
        final DbConnection previous = this.query;
        if (previous != null) {
            previous.FreeConnection();
        }
        this.query = new DbConnection();
        this.whereText = "";
        this.fromText = "";
        this.selectList = "";
        final DbQuery reader = new DbQuery(CDadosCarregados.database);
        boolean opened;
        // Type 2 opens the connection with the table named in the first PTDPAR 0 row, and no rows
        // means an error. Other types open with fromClause and tableName.
        if (this.dataSourceType == 2) {
            if (!reader.execute("Select PTDIDP From " + this.form.projectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(this.id) + " And PTDPAR=0")) {
                final String error = "Error reading the columns from the Looper!\r\n" + reader.error;
                reader.close();
                this.query = null;
                return error;
            }
            reader.moveFirst();
            if (reader.isEOF()) {
                reader.close();
                this.query = null;
                return "Error reading the columns from the Looper!\r\nNo table to use was found!";
            }
            opened = this.query.open(this.form.projectPrefix, "", reader.getString(0), false);
        }
        else {
            opened = this.query.open(this.fromClause, this.tableName, "", false);
        }
        // Every error path sets query to null, and loadData returns the error before query is
        // used.
        if (!opened) {
            final String error = this.query.errorMessage;
            reader.close();
            this.query = null;
            return error;
        }
        if (this.dataSourceType == 2) {
            // Selected columns
            if (!reader.execute("Select PTDIDP, PTDSCI From " + this.form.projectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(this.id)
                    + " And PTDPAR = 0 Order By PTDORD Asc")) {
                final String error = "Error reading the columns from the Looper!\r\n" + reader.error;
                reader.close();
                this.query.FreeConnection();
                this.query = null;
                return error;
            }
            reader.moveFirst();
            int columnIndex = 0;
            while (!reader.isEOF()) {
                if (columnIndex != 0) {
                    this.selectList = this.selectList + ", ";
                }
                // An empty column name becomes the literal '' so that columns keep their
                // positions. The select list follows PTDORD with PTDPAR 0, the same order
                // loadFieldDefinitions uses, so column i matches fieldIds[i].
                if (reader.getString(1).equals("")) {
                    this.selectList = this.selectList + "''";
                }
                else if (this.query.quoteNames) {
                    this.selectList = this.selectList + this.query.schemaPrefix + "\"" + reader.getString(0) + "\".\"" + reader.getString(1) + "\"";
                }
                else {
                    this.selectList = this.selectList + this.query.schemaPrefix + reader.getString(0) + "." + reader.getString(1);
                }
                columnIndex++;
                reader.moveNext();
            }
            // Tables
            if (!reader.execute("Select PTDIDP From " + this.form.projectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(this.id)
                    + " And PTDIDP<>'' Group By PTDIDP")) {
                final String error = "Error reading the columns from the Looper!\r\n" + reader.error;
                reader.close();
                this.query.FreeConnection();
                this.query = null;
                return error;
            }
            reader.moveFirst();
            int tableIndex = 0;
            // Distinct table names are joined with ", ". Each one gets " WITH (nolock)" when the
            // connection sets useNoLock.
            while (!reader.isEOF()) {
                if (tableIndex != 0) {
                    this.fromText = this.fromText + ", ";
                }
                final DbConnection connection = this.query;
                if (connection.quoteNames) {
                    if (connection.useNoLock) {
                        this.fromText = this.fromText + this.query.schemaPrefix + "\"" + reader.getString(0) + "\" WITH (nolock)";
                    }
                    else {
                        this.fromText = this.fromText + this.query.schemaPrefix + "\"" + reader.getString(0) + "\"";
                    }
                }
                else if (connection.useNoLock) {
                    this.fromText = this.fromText + this.query.schemaPrefix + reader.getString(0) + " WITH (nolock)";
                }
                else {
                    this.fromText = this.fromText + this.query.schemaPrefix + reader.getString(0);
                }
                tableIndex++;
                reader.moveNext();
            }
            // Join conditions between consecutive columns of the same group
            if (!reader.execute("Select PTDIDP, PTDSCI, PTDPAR, PTDORD From " + this.form.projectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(this.id)
                    + " And PTDPAR > 0 Order By PTDPAR, PTDORD")) {
                final String error = "Error reading the columns from the Looper!\r\n" + reader.error;
                reader.close();
                this.query.FreeConnection();
                this.query = null;
                return error;
            }
            reader.moveFirst();
            int group = 0;
            int conditionCount = 0;
            String previousColumn = "";
            while (!reader.isEOF()) {
                // Rows come sorted by PTDPAR and then PTDORD, and each row in the same group as
                // the row before it adds "this = previous". For example, group 1 rows A.x, B.y,
                // C.z give "B.y = A.x And C.z = B.y". The first row never matches, since group
                // starts at 0 and PTDPAR is above 0.
                if (group == CUtil.StringToInt(reader.getString(2))) {
                    if (conditionCount != 0) {
                        this.whereText = this.whereText + " And ";
                    }
                    if (this.query.quoteNames) {
                        this.whereText = this.whereText + this.query.schemaPrefix + "\"" + reader.getString(0) + "\".\"" + reader.getString(1) + "\" = " + previousColumn;
                    }
                    else {
                        this.whereText = this.whereText + this.query.schemaPrefix + reader.getString(0) + "." + reader.getString(1) + " = " + previousColumn;
                    }
                    conditionCount++;
                }
                group = CUtil.StringToInt(reader.getString(2));
                if (this.query.quoteNames) {
                    previousColumn = this.query.schemaPrefix + "\"" + reader.getString(0) + "\".\"" + reader.getString(1) + "\"";
                }
                else {
                    previousColumn = this.query.schemaPrefix + reader.getString(0) + "." + reader.getString(1);
                }
                reader.moveNext();
            }
        }
        // The cache is marked valid only after every query above has succeeded, and it is tied to
        // the connection id in use now.
        this.sqlPrepared = true;
        this.preparedKey = CDadosCarregados.connectionId;
        reader.close();
        return "";
    }

    /**
     * Opens sqlReader and fieldReader and has ControlList.prepare ready them. Both stay open,
     * because createRow passes them to every row.load. If prepare fails, both readers are closed
     * and nulled. The column definitions are then read in PTDORD order.
     */
    public boolean loadFieldDefinitions() {
        this.sqlReader = new DbQuery(CDadosCarregados.database);
        final DbQuery fieldReader = this.fieldReader = new DbQuery(CDadosCarregados.database);
        final String error = ControlList.prepare(this.form, this.id, 0, this.sqlReader, fieldReader);
        if (error.length() != 0) {
            this.sqlReader.close();
            this.sqlReader = null;
            this.fieldReader.close();
            this.fieldReader = null;
            CUtil.showMessage("Error", error, this.form, this.form.handler);
            return false;
        }
        final String sql = "Select PTDTCT, PTDTPR, PTDIND From " + this.form.projectPrefix + "MFPTD Where PTDIDC = "
                + CUtil.LongToString(this.id) + " And PTDPAR = 0 Order By PTDORD Asc";
        final DbQuery columns = new DbQuery(CDadosCarregados.database);
        if (!columns.execute(sql)) {
            CUtil.showMessage("Error", "Error reading the columns from the Looper!", this.form, this.form.handler);
            columns.close();
            return false;
        }
        // With no columns, the arrays keep their previous values and fieldCount is 0, so fillRows
        // copies nothing.
        final int count = columns.getRecordCount();
        this.fieldCount = count;
        if (count > 0) {
            this.fieldIds = new int[count];
            this.fieldSizes = new int[count];
            this.fieldOrder = new int[count];
        }
        columns.moveFirst();
        int i = 0;
        while (!columns.isEOF()) {
            // The control id is the text between "CTRL(" and ")": "CTRL(15)" gives 15. PTDTPR
            // gives the property number used by fillRows and setCell.
            this.fieldIds[i] = CUtil.StringToInt(CUtil.extractBetween("CTRL(", columns.getString(0), ")"));
            this.fieldSizes[i] = CUtil.StringToInt(columns.getString(1));
            if (this.dataSourceType == 3) {
                this.fieldOrder[i] = CUtil.StringToInt(columns.getString(2)) - 1;
            }
            else {
                this.fieldOrder[i] = i;
            }
            i++;
            columns.moveNext();
        }
        columns.close();
        return true;
    }

    /**
     * Waits for the row to be built when a fill is running. Returns null when no rows are
     * allocated or the index is outside the built rows.
     */
    ControlList getRow(final int index) {
        if (this.rows == null) {
            return null;
        }
        this.waitForRow(index);
        if (index >= 0 && index < this.rowCount.get()) {
            return this.rows[index];
        }
        return null;
    }

    public boolean isRefreshing() {
        final SwipeRefreshLayout refreshLayout = this.refreshLayout;
        if (refreshLayout != null) {
            return refreshLayout.isRefreshing();
        }
        return false;
    }

    /**
     * With view null, the method builds container, then cellFrame, then the optional swipe layout,
     * then the grid. Given an existing container, it finds each level again as child 0, so the two
     * paths must keep the same nesting. Any current view is destroyed first. The item cache holds
     * ten cells per column: 3 columns give 30.
     */
    @Override public boolean createView(final AbsoluteLayout layout, final int index, final Context context, final View view) {
        if (this.cellFrame != null) {
            this.destroyView();
        }
        final int layoutIndex = this.lastLayoutIndex = this.form.layoutIndex;
        this.itemCacheSize = this.columnCounts[layoutIndex] * 10;
        if (view == null) {
            this.container = new ControlContainer(this, true);
            final CellLayout frame = this.cellFrame = new CellLayout(this.form, null, context);
            this.container.addView(frame);
            if (this.useRefreshLayout) {
                this.refreshLayout = new SwipeRefreshLayout(context);
            }
        }
        else {
            final CellLayout frame = this.cellFrame = (CellLayout) (this.container = (ControlContainer) view).getChildAt(0);
            if (this.useRefreshLayout) {
                this.refreshLayout = (SwipeRefreshLayout) frame.getChildAt(0);
            }
        }
        if (this.viewTypes[this.form.layoutIndex] == 2) {
            if (view == null) {
                final HorizontalGridView grid = new HorizontalGridView(context);
                // The horizontal grid gets a GridLayoutManager with orientation 0 and span
                // columnCounts, and the same count is used as its number of rows.
                grid.setLayoutManager(new GridLayoutManager(context, this.columnCounts[this.form.layoutIndex], 0, false) {
                    @Override public boolean requestChildRectangleOnScreen(final RecyclerView parent, final View child, final Rect rect, final boolean immediate, final boolean focusedChildVisible) {
                        // Keep the grid still while an edit field inside a cell has focus.
                        if (((ViewGroup) child).getFocusedChild() instanceof EditText) {
                            return false;
                        }
                        return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
                    }
                });
                grid.setNumRows(this.columnCounts[this.form.layoutIndex]);
                grid.setRowHeight(this.form.toDevice(this.cellSizes[this.form.layoutIndex].height, 2));
                grid.setHasFixedSize(true);
                grid.setSaveChildrenPolicy(1);
                grid.setItemViewCacheSize(this.itemCacheSize);
                grid.setFocusSearchDisabled(true);
                grid.setFocusScrollStrategy(2);
                grid.setDescendantFocusability(262144);
                this.gridView = grid;
                // useDecoration attaches a LinearSnapHelper to the grid.
                if (this.useDecoration) {
                    new LinearSnapHelper().attachToRecyclerView(grid);
                }
            }
            else if (this.useRefreshLayout) {
                // When a view is reused, the grid is child 0 of whichever of the two parent views
                // exists.
                this.gridView = (HorizontalGridView) this.refreshLayout.getChildAt(0);
            }
            else {
                this.gridView = (HorizontalGridView) this.cellFrame.getChildAt(0);
            }
        }
        else if (view == null) {
            final VerticalGridView grid = new VerticalGridView(context);
            grid.setLayoutManager(new GridLayoutManager(context, this.columnCounts[this.form.layoutIndex]));
            grid.setNumColumns(this.columnCounts[this.form.layoutIndex]);
            grid.setColumnWidth(this.form.toDevice(this.cellSizes[this.form.layoutIndex].width, 1));
            grid.setHasFixedSize(true);
            grid.setSaveChildrenPolicy(1);
            grid.setItemViewCacheSize(this.itemCacheSize);
            grid.setFocusSearchDisabled(true);
            grid.setFocusScrollStrategy(2);
            grid.setDescendantFocusability(262144);
            this.gridView = grid;
            if (this.useDecoration) {
                new LinearSnapHelper().attachToRecyclerView(grid);
            }
        }
        else if (this.useRefreshLayout) {
            this.gridView = (VerticalGridView) this.refreshLayout.getChildAt(0);
        }
        else {
            this.gridView = (VerticalGridView) this.cellFrame.getChildAt(0);
        }
        this.gridView.setFocusable(true);
        this.gridView.setFocusableInTouchMode(true);
        this.applyProperties();
        // With no rows reported yet the adapter is null. insertRow creates one when the first row
        // is added, and allocateRows creates one for each new load.
        if (this.adapterRowCount.get() == 0) {
            this.gridView.setAdapter(null);
        }
        else {
            this.gridView.setAdapter(new RowAdapter(this));
        }
        if (this.clickEvent || this.longClickEvent) {
            this.gridView.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(final View v, final MotionEvent event) {
                    // A press outside of every cell counts as a click on the control itself.
                    if (!LooperControl.this.form.eventRunning && event.getAction() == 0 && LooperControl.this.gridView.findChildViewUnder(event.getX(), event.getY()) == null) {
                        LooperControl.this.fireClick();
                    }
                    return false;
                }
            });
        }
        if (this.useRefreshLayout) {
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override public void onRefresh() {
                    final LooperControl control = LooperControl.this;
                    // refreshing marks a refresh in progress. The done action clears the spinner
                    // only if setRefreshing has not already cleared the flag.
                    control.refreshing = true;
                    if (control.refreshEvent) {
                        final UiAction done = new UiAction() {
                            @Override public void run() {
                                final LooperControl control = LooperControl.this;
                                if (control.refreshing) {
                                    control.refreshing = false;
                                    if (control.refreshLayout != null) {
                                        LooperControl.this.refreshLayout.setRefreshing(false);
                                    }
                                }
                            }
                        };
                        final EventRunner runner = new EventRunner(new Handler(), LooperControl.this.form);
                        // With refreshEvent set, the "X30" event runs asynchronously and the
                        // spinner stays until the done action runs. Without it, the spinner stops
                        // at once.
                        runner.runEventAsync(LooperControl.this.form.formId, LooperControl.this.id, "X30", done);
                        return;
                    }
                    if (control.refreshLayout != null) {
                        LooperControl.this.refreshLayout.setRefreshing(false);
                    }
                }
            });
        }
        // Only a newly built view is attached. setViewIndex records its position so that
        // applyLayout can recreate it at the same index.
        if (view == null) {
            if (this.useRefreshLayout) {
                this.cellFrame.addView(this.refreshLayout, 0,
                        new AbsoluteLayout.LayoutParams(this.form.toDevice(this.fieldSlots[this.form.layoutIndex].getWidth(), 1),
                        this.form.toDevice(this.fieldSlots[this.form.layoutIndex].getHeight(), 2), 0, 0));
                this.refreshLayout.addView(this.gridView);
            }
            else {
                this.cellFrame.addView(this.gridView, 0,
                        new AbsoluteLayout.LayoutParams(this.form.toDevice(this.fieldSlots[this.form.layoutIndex].getWidth(), 1),
                        this.form.toDevice(this.fieldSlots[this.form.layoutIndex].getHeight(), 2), 0, 0));
            }
            this.setViewIndex(index);
            layout.addView(this.getView(), index);
        }
        this.applyLayout();
        return true;
    }

    /**
     * Returns null when nothing is selected or the index is out of range. getRowCount, which waits
     * for the fill, is reached only when the index is past the rows already built.
     */
    ControlList getSelectedRow() {
        final int index = this.getSelectedIndex();
        if (index < 0) {
            return null;
        }
        if (index >= this.rowCount.get() && index >= this.getRowCount()) {
            return null;
        }
        final ControlList[] rows = this.rows;
        if (rows == null) {
            return null;
        }
        return rows[index];
    }

    /**
     * currentRow is -1 when no row is selected.
     */
    int getSelectedIndex() {
        return this.currentRow;
    }

    int getCurrentIndex() {
        return this.getSelectedIndex();
    }

    /**
     * Detaches the listeners and drops the view references but leaves the views in their parent.
     * applyLayout removes the container itself after calling this.
     */
    @Override public boolean destroyView() {
        final View gridView = this.gridView;
        if (gridView != null && (this.clickEvent || this.longClickEvent)) {
            gridView.setOnTouchListener(null);
        }
        final SwipeRefreshLayout refreshLayout = this.refreshLayout;
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
        }
        this.container = null;
        this.refreshLayout = null;
        this.gridView = null;
        this.cellFrame = null;
        return true;
    }

    /**
     * New capacity is twice the old plus 100: 125 becomes 350. createRow passes true because it
     * runs inside the fill, where getRowCount would wait on fillInProgress, which stays set until
     * that same fill ends. Errors, including Error subclasses such as OutOfMemoryError, come back
     * as text, and the arrays are left unchanged.
     */
    String growRows(final boolean useCurrentCount) {
        try {
            final int capacity = this.rowCapacity * 2 + 100;
            final ControlList[] newRows = new ControlList[capacity];
            int[] newHeights = null;
            int[] newWidths;
            if (this.columnWidths != null) {
                newWidths = new int[capacity];
            }
            else {
                newWidths = null;
            }
            if (this.rowHeights != null) {
                newHeights = new int[capacity];
            }
            int count;
            if (useCurrentCount) {
                count = this.rowCount.get();
            }
            else {
                count = this.getRowCount();
            }
            for (int i = 0; i < count; i++) {
                newRows[i] = this.rows[i];
                if (this.columnWidths != null) {
                    newWidths[i] = this.columnWidths[i];
                }
                if (this.rowHeights != null) {
                    newHeights[i] = this.rowHeights[i];
                }
            }
            // Unlike allocateRows, every spare slot gets an empty ControlList owned by this
            // control, and each size override is -1.
            for (; count < capacity; count++) {
                (newRows[count] = new ControlList()).owner = this;
                if (this.columnWidths != null) {
                    newWidths[count] = -1;
                }
                if (this.rowHeights != null) {
                    newHeights[count] = -1;
                }
            }
            this.rows = newRows;
            // Override arrays are replaced only if they already exist, so null still means that no
            // row has an override.
            if (this.columnWidths != null) {
                this.columnWidths = newWidths;
            }
            if (this.rowHeights != null) {
                this.rowHeights = newHeights;
            }
            this.rowCapacity = capacity;
            return "";
        }
        catch (Exception ex) {
            return ex.toString();
        }
        catch (Error err) {
            return err.toString();
        }
    }

    /**
     * True while loadData's fill thread runs, or while the background-event executor exists and
     * has not terminated, which includes a queue that was never shut down.
     */
    boolean isFilling() {
        if (this.fillInProgress) {
            return true;
        }
        return this.backgroundFill && this.fillExecutor != null && !this.fillExecutor.isTerminated();
    }

    @Override public String getText() {
        return this.text;
    }

    /**
     * "X20" runs synchronously on the calling thread, with currentRow set to rowIndex and a
     * one-based currentIndex, so row 0 runs with currentIndex 1. "X29" is submitted to the
     * executor with fresh TempVars and the one-based index only. form.runningTasks counts it while
     * it runs.
     */
    void runRowEvent(final int rowIndex) {
        if (this.fireRowFilled) {
            final int currentRow = this.currentRow;
            this.currentRow = rowIndex;
            final TempVars vars = new TempVars();
            final ErrorState errorState = new ErrorState();
            vars.errorState = errorState;
            errorState.actionId = 0;
            errorState.code = 0;
            errorState.message = "";
            errorState.internalCode = "";
            vars.currentIndex = rowIndex + 1;
            vars.subProjectPrefix = this.form.projectPrefix;
            final StringArrayRef variables = new StringArrayRef(null);
            final BoolArrayRef stringFlags = new BoolArrayRef(null);
            CDadosCarregados.loadProjectVariables(this.form.projectPrefix, variables, stringFlags);
            vars.variaveisProject = variables.value;
            vars.variaveisStringProject = stringFlags.value;
            // The 100 local variables start empty and flagged as strings for each event run.
            for (int i = 0; i < 100; i++) {
                vars.m_variaveis[i] = "";
                vars.m_variaveisString[i] = true;
            }
            new EventRunner(this.form.handler, this.form).runEvent(this.form.formId, this.id, "X20", false, vars, null);
            this.currentRow = currentRow;
        }
        if (this.backgroundFill) {
            final ExecutorService service = this.fillExecutor;
            if (service != null) {
                try {
                    service.submit(new Runnable() {
                        @Override public void run() {
                            // Tasks still queued when a cancel arrives return without running
                            // their event.
                            if (LooperControl.this.fillCancelled) {
                                return;
                            }
                            final TempVars vars = new TempVars();
                            final ErrorState errorState = new ErrorState();
                            vars.errorState = errorState;
                            errorState.actionId = 0;
                            errorState.code = 0;
                            errorState.message = "";
                            errorState.internalCode = "";
                            vars.currentIndex = rowIndex + 1;
                            vars.subProjectPrefix = LooperControl.this.form.projectPrefix;
                            final StringArrayRef variables = new StringArrayRef(null);
                            final BoolArrayRef stringFlags = new BoolArrayRef(null);
                            CDadosCarregados.loadProjectVariables(LooperControl.this.form.projectPrefix, variables, stringFlags);
                            vars.variaveisProject = variables.value;
                            vars.variaveisStringProject = stringFlags.value;
                            for (int i = 0; i < 100; i++) {
                                vars.m_variaveis[i] = "";
                                vars.m_variaveisString[i] = true;
                            }
                            LooperControl.this.form.runningTasks.incrementAndGet();
                            final EventRunner runner = new EventRunner(LooperControl.this.form.handler, LooperControl.this.form);
                            runner.backgroundMode = true;
                            runner.runEvent(LooperControl.this.form.formId, LooperControl.this.id, "X29", true, vars, null);
                            LooperControl.this.form.runningTasks.decrementAndGet();
                        }
                    });
                }
                catch (RejectedExecutionException ex) {}
            }
        }
    }

    /**
     * Waits for any running fill before counting.
     */
    @Override public int getCount() {
        return this.getRowCount();
    }

    /**
     * An index of -1 cancels and waits for the fill, clears every row, and resets the adapter and
     * all row state, just as loadData does. An index of 0 or more that is inside the rows removes
     * that one row, and any other index is ignored.
     */
    void removeRow(final int index) {
        if (index == -1) {
            this.cancelFill(true);
            if (this.form.releaseOnClear) {
                this.releaseRows();
            }
            this.refreshRows();
            this.rowCount.set(0);
            CUtil.runOnHandler(true, this.form.handler, new UiAction() {
                @Override public void run() {
                    LooperControl.this.adapterRowCount.set(0);
                    final RecyclerView gridView = LooperControl.this.gridView;
                    if (gridView != null) {
                        gridView.setAdapter(null);
                    }
                }
            });
            this.lastRow = -1;
            this.currentRow = -1;
            this.rows = null;
            this.highlightedControl = null;
            this.columnWidths = null;
            this.rowHeights = null;
            this.rowCapacity = 0;
            return;
        }
        if (index >= 0) {
            final int count = this.getRowCount();
            if (index < count) {
                final int currentRow = this.currentRow;
                // Keeps the same record selected: with currentRow 5, removing row 2 leaves 4, and
                // removing row 5 clears both the selection and the highlight.
                if (currentRow == index) {
                    this.currentRow = -1;
                    this.updateHighlight(-1);
                }
                else if (currentRow > index) {
                    this.currentRow = currentRow - 1;
                }
                if (this.form.releaseOnClear) {
                    this.rows[index].release();
                }
                this.rows[index].clear();
                // The rows and their size overrides above the removed one shift down by one, so
                // all three arrays stay aligned.
                for (int i = index; i < count - 1; i++) {
                    this.rows[i] = this.rows[i + 1];
                    if (this.columnWidths != null) {
                        this.columnWidths[i] = this.columnWidths[i + 1];
                    }
                    if (this.rowHeights != null) {
                        this.rowHeights[i] = this.rowHeights[i + 1];
                    }
                }
                this.rowCount.decrementAndGet();
                // The adapter count is lowered on the handler, the same thread that raises it in
                // notifyRowsInserted.
                CUtil.runOnHandler(false, this.form.handler, new UiAction() {
                    @Override public void run() {
                        LooperControl.this.adapterRowCount.decrementAndGet();
                        final RecyclerView gridView = LooperControl.this.gridView;
                        if (gridView != null) {
                            final RowAdapter rowAdapter = (RowAdapter) gridView.getAdapter();
                            if (rowAdapter != null) {
                                rowAdapter.notifyItemRemoved(index);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * compareMode 3 compares numbers through StringToDouble, 2 compares text exactly, and any
     * other mode ignores case. A property above 0 is read through getControlProperty; otherwise
     * the control's value is used. Returns the first matching index at or after start, or -1.
     */
    int findRow(int start, final int controlId, final int property, final int compareMode, final String text) {
        final double number = compareMode == 3 ? CUtil.StringToDouble(text) : 0.0;
        if (this.rows != null) {
            // Search again after waiting for a running fill to finish.
            for (int pass = 0; pass < 2; pass++) {
                // start is not reset between passes, so after waitForFill the second pass scans
                // only rows added by the fill. For example, if 3 rows are built and none match,
                // the second pass starts at 3.
                for (; start < this.rowCount.get(); start++) {
                    final ControlList[] rows = this.rows;
                    if (rows != null && start < rows.length) {
                        final ControlList row = rows[start];
                        final FormControl control = row.getControl(controlId);
                        if (control != null) {
                            String value;
                            if (property > 0) {
                                value = row.getControlProperty(control, property);
                            }
                            else {
                                value = control.getValue();
                            }
                            if (compareMode == 3 ? CUtil.StringToDouble(value) == number
                                    : compareMode == 2 ? value.equals(text) : value.equalsIgnoreCase(text)) {
                                return start;
                            }
                        }
                    }
                }
                this.waitForFill(false);
            }
        }
        return -1;
    }

    /**
     * Waits for the whole fill. countRows returns the current count without waiting.
     */
    int getRowCount() {
        this.waitForFill(false);
        return this.rowCount.get();
    }

    public int countRows() {
        return this.rowCount.get();
    }

    @Override public View getView() {
        return this.container;
    }

    /**
     * A negative index, or one at or past the end, appends the row: with 4 rows, index 9 becomes
     * 4. A selected row at or after the insertion point moves up by one so it stays on the same
     * record. result receives the index actually used.
     */
    String insertRow(int index, final IntRef result) {
        final int count = this.getRowCount();
        if (index < 0 || index >= count) {
            index = count;
        }
        final int currentRow = this.currentRow;
        if (currentRow >= index) {
            this.currentRow = currentRow + 1;
        }
        this.createRow(index, CDadosCarregados.formulasEnabled, false);
        final int position = index;
        CUtil.runOnHandler(true, this.form.handler, new UiAction() {
            @Override public void run() {
                LooperControl.this.adapterRowCount.incrementAndGet();
                final RecyclerView gridView = LooperControl.this.gridView;
                // A grid with no adapter gets a new RowAdapter, which reads the rows as they are
                // now. Otherwise only the one insertion is reported.
                if (gridView != null && gridView.getAdapter() == null) {
                    final RowAdapter rowAdapter = new RowAdapter(LooperControl.this);
                    LooperControl.this.gridView.setAdapter(rowAdapter);
                }
                else if (gridView != null) {
                    gridView.getAdapter().notifyItemInserted(position);
                }
            }
        });
        result.value = index;
        return "";
    }

    @Override public String getValue() {
        return this.value;
    }

    /**
     * Returns false for an index outside the rows or fields. It waits for the fill only when
     * rowIndex is past the rows built so far.
     */
    boolean setCell(final int rowIndex, final int fieldIndex, final String s) {
        if (rowIndex < 0) {
            return false;
        }
        if (rowIndex >= this.rowCount.get() && rowIndex >= this.getRowCount()) {
            return false;
        }
        if (fieldIndex < 0) {
            return false;
        }
        if (fieldIndex >= this.fieldCount) {
            return false;
        }
        final int property = this.fieldSizes[fieldIndex];
        if (property > 0) {
            this.rows[rowIndex].setProperty(this.fieldIds[fieldIndex], property, s);
        }
        else {
            this.rows[rowIndex].setValue(this.fieldIds[fieldIndex], s);
        }
        return true;
    }

    /**
     * Grows the arrays when they are full, and shows the error and returns null if that fails.
     * Rows are built before the first growth only through loadData's allocateRows, which leaves
     * its slots null.
     */
    ControlList createRow(final int index, final boolean runFormulas, final boolean filling) {
        if (this.rowCount.get() >= this.rowCapacity) {
            final String error = this.growRows(true);
            if (!error.equals("")) {
                final String message = "Error filling a Looper!\r\n" + error;
                CUtil.showMessage("Error", message, this.form, this.form.handler);
                return null;
            }
        }
        // Inserting in the middle shifts rows and overrides up by one: with 5 rows and index 2,
        // rows 4, 3 and 2 move to 5, 4 and 3.
        if (index < this.rowCount.get()) {
            for (int i = this.rowCount.get(); i > index; i--) {
                this.rows[i] = this.rows[i - 1];
                if (this.columnWidths != null) {
                    this.columnWidths[i] = this.columnWidths[i - 1];
                }
                if (this.rowHeights != null) {
                    this.rowHeights[i] = this.rowHeights[i - 1];
                }
            }
        }
        // -1 means the new row has no width or height override.
        if (this.columnWidths != null) {
            this.columnWidths[index] = -1;
        }
        if (this.rowHeights != null) {
            this.rowHeights[index] = -1;
        }
        this.rows[index] = new ControlList();
        final ControlList row = this.rows[index];
        row.owner = this;
        // The row loads its controls through the readers opened by loadFieldDefinitions. rowCount
        // rises only afterwards, so waiting readers see a loaded row.
        row.load(this.form, this.id, 0, false, this.sqlReader, this.fieldReader);
        this.rowCount.incrementAndGet();
        if (filling || runFormulas) {
            // useMap is turned off when the first row has none of the six control kinds, so the
            // defaults and the map handling in fillRows are skipped.
            if (this.useMap && index == 0) {
                final ControlList first = this.rows[0];
                if (first.inputCount + first.outputCount + first.listCount + first.buttonCount + first.imageCount + first.shapeCount == 0) {
                    this.useMap = false;
                }
            }
            // This checks the global formulasEnabled, not runFormulas. With useMap on, fillRows
            // evaluates the row itself after the defaults.
            if (!this.useMap && CDadosCarregados.formulasEnabled) {
                final int currentRow = this.currentRow;
                this.currentRow = index;
                this.form.evaluateRow(null, 0, 0, this.rows[index], new HashMap<>(), false);
                this.currentRow = currentRow;
            }
        }
        return this.rows[index];
    }

    /**
     * Selects a row and can scroll to it. Without a highlightField, BORDER mode uses a single
     * border-only CellLayout that is created once and detached from its old row, and BACKGROUND
     * mode restores the old row's background to backgroundColor. An index at or past rowCount
     * clears the selection.
     */
    public void selectRow(final int index, final boolean scroll) {
        final int highlightField = this.highlightField;
        LinearLayoutManager manager = null;
        if (highlightField <= 0 && this.highlight == HighlightMode.BORDER) {
            final View frame = this.borderFrame;
            if (frame == null) {
                final CellLayout border = new CellLayout(this.form, null, this.form);
                this.borderFrame = border;
                border.borderOnly = true;
                border.setClickable(false);
                this.borderFrame.setBackgroundColor(0);
                this.borderFrame.setBorderColor(this.highlightColor);
            }
            else {
                final ViewGroup parent = (CellLayout) frame.getParent();
                if (parent != null) {
                    parent.removeView(this.borderFrame);
                }
            }
        }
        final int previous = this.currentRow;
        if (previous >= 0 && this.highlightField <= 0 && this.highlight == HighlightMode.BACKGROUND) {
            final View rowView = this.rows[previous].view;
            if (rowView != null) {
                rowView.setBackgroundColor(this.backgroundColor);
            }
        }
        // The old index decides below whether the "X6" selection event is posted, which happens
        // only when the selection actually changes.
        final int oldRow = this.currentRow;
        if (index >= this.rowCount.get()) {
            this.currentRow = -1;
        }
        else {
            this.currentRow = index;
        }
        if (this.currentRow >= 0) {
            try {
                if (this.viewTypes[this.form.layoutIndex] == 2) {
                    final HorizontalGridView grid = (HorizontalGridView) this.gridView;
                    if (grid != null) {
                        // scrollToPositionWithOffset with offset 0 puts the row at the start of
                        // the grid. scrollToPosition is used only when there is no
                        // GridLayoutManager.
                        if (scroll) {
                            try {
                                manager = (GridLayoutManager) grid.getLayoutManager();
                            }
                            catch (Exception ex) {}
                            if (manager != null) {
                                manager.scrollToPositionWithOffset(this.currentRow, 0);
                            }
                            else {
                                grid.scrollToPosition(this.currentRow);
                            }
                        }
                        grid.setSelectedPosition(this.currentRow);
                    }
                }
                else {
                    final VerticalGridView grid = (VerticalGridView) this.gridView;
                    if (grid != null) {
                        if (scroll) {
                            try {
                                manager = (GridLayoutManager) grid.getLayoutManager();
                            }
                            catch (Exception ex) {}
                            if (manager != null) {
                                manager.scrollToPositionWithOffset(this.currentRow, 0);
                            }
                            else {
                                grid.scrollToPosition(this.currentRow);
                            }
                        }
                        grid.setSelectedPosition(this.currentRow);
                    }
                }
            }
            catch (Exception ex) {}
            if (this.highlightField <= 0) {
                final HighlightMode mode = this.highlight;
                if (mode == HighlightMode.BORDER || mode == HighlightMode.BACKGROUND) {
                    final int selected = this.currentRow;
                    if (selected >= 0) {
                        final ControlList[] rows = this.rows;
                        if (rows != null && selected < rows.length) {
                            // Only a row whose view is currently bound can show the border or
                            // background. The border takes the cell's layout size.
                            final AbsoluteLayout rowView = rows[selected].view;
                            if (rowView != null) {
                                if (mode == HighlightMode.BORDER) {
                                    final CellLayout cell = (CellLayout) rowView;
                                    final CellLayout border = this.borderFrame;
                                    border.layoutWidth = cell.layoutWidth;
                                    border.layoutHeight = cell.layoutHeight;
                                    cell.addView(border, cell.getChildCount(), new AbsoluteLayout.LayoutParams(cell.layoutWidth, cell.layoutHeight, 0, 0));
                                }
                                else if (mode == HighlightMode.BACKGROUND) {
                                    ((CellLayout) rowView).setBackgroundColor(this.highlightColor);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs after the row-level styling, so the per-control highlight always follows the new
        // index, including -1.
        this.updateHighlight(index);
        if (this.currentRow != oldRow && this.fireSelectionEvent) {
            new EventRunner(new Handler(), this.form).postEvent(this.form.formId, this.id, "X6");
        }
    }

    /**
     * Matches by reference among the built rows, and does nothing when the row is not found.
     */
    public void selectRowItem(final ControlList row, final boolean scroll) {
        for (int i = 0; i < this.rowCount.get(); i++) {
            if (this.rows[i] == row) {
                this.selectRow(i, scroll);
                return;
            }
        }
    }

    /**
     * Reloads the rows for data source types other than 0 and 1 and returns "" or the error text.
     * Mode 1 fills on a new thread, except when fireRowFilled is set, in which case it becomes
     * mode 2 so the fill runs on this thread. Calls are serialized by loadInProgress, which is
     * polled while loadLock is held, so other callers block on the monitor.
     */
    String loadData(int mode) {
        if (this.fireRowFilled && mode == 1) {
            mode = 2;
        }
        synchronized (this.loadLock) {
            while (this.loadInProgress) {
                CUtil.sleep(100);
            }
            this.loadInProgress = true;
        }
        final int dataSourceType = this.dataSourceType;
        if (dataSourceType != 1 && dataSourceType != 0) {
            this.baseSql = "";
            // A running fill is cancelled and waited for before the rows are dropped.
            // fillCancelled is reset afterwards so the new fill can run.
            this.cancelFill(true);
            if (this.form.releaseOnClear) {
                this.releaseRows();
            }
            this.refreshRows();
            this.fillCancelled = false;
            this.rowCount.set(0);
            CUtil.runOnHandler(true, this.form.handler, new UiAction() {
                @Override public void run() {
                    LooperControl.this.adapterRowCount.set(0);
                    final RecyclerView gridView = LooperControl.this.gridView;
                    if (gridView != null) {
                        gridView.setAdapter(null);
                    }
                }
            });
            this.lastRow = -1;
            this.currentRow = -1;
            this.rows = null;
            this.highlightedControl = null;
            this.columnWidths = null;
            this.rowHeights = null;
            this.rowCapacity = 0;
            final TempVars vars = new TempVars();
            final ErrorState errorState = new ErrorState();
            vars.errorState = errorState;
            errorState.actionId = 0;
            errorState.code = 0;
            errorState.message = "";
            errorState.internalCode = "";
            // vars supplies project variables to the where, order and custom SQL expressions
            // evaluated below.
            vars.subProjectPrefix = this.form.projectPrefix;
            final StringArrayRef variables = new StringArrayRef(null);
            final BoolArrayRef stringFlags = new BoolArrayRef(null);
            CDadosCarregados.loadProjectVariables(this.form.projectPrefix, variables, stringFlags);
            vars.variaveisProject = variables.value;
            vars.variaveisStringProject = stringFlags.value;
            this.cursorState = null;
            final String error = this.prepareSql();
            if (!error.equals("")) {
                this.loadInProgress = false;
                return error;
            }
            final ExpressionEvaluator builder = new ExpressionEvaluator(this.form);
            final StringHolder sqlRef = new StringHolder("");
            String sql;
            if (this.dataSourceType == 2) {
                sql = "Select " + this.selectList + " From " + this.fromText;
                // With join conditions, the SQL becomes "Select list From tables Where joins". A
                // where expression is added after " And ", but one starting with ORDER BY or GROUP
                // BY, with one or two spaces, is appended as it stands: "a.x = 1" gives "Where
                // joins And a.x = 1".
                if (!this.whereText.equals("")) {
                    if (this.dbVersion.equals("2.4")) {
                        sql = sql + " Where " + this.whereText;
                        final String order = builder.convertExpression(this.orderClause, null, this.query.quoteNames, false, this.query.schemaPrefix, vars);
                        final String where = builder.convertExpression(this.whereClause, null, this.query.quoteNames, false, this.query.schemaPrefix, vars);
                        if (!where.equals("")) {
                            final String trimmed = where.trim();
                            if (!CUtil.left(trimmed, 8).equalsIgnoreCase("ORDER BY")
                                    && !CUtil.left(trimmed, 8).equalsIgnoreCase("GROUP BY")
                                    && !CUtil.left(trimmed, 9).equalsIgnoreCase("ORDER  BY")
                                    && !CUtil.left(trimmed, 9).equalsIgnoreCase("GROUP  BY")) {
                                sql = sql + " And " + trimmed;
                            }
                            else {
                                sql = sql + " " + trimmed;
                            }
                        }
                        if (!order.equals("")) {
                            sql = sql + " Order By " + order.trim();
                        }
                    }
                    else {
                        // evaluateString gets the base select through sqlRef and may change it.
                        // The changed text is the base that the Where clause is appended to.
                        sqlRef.value = sql;
                        final String where = builder.evaluateString(this.whereClause, vars, 1, 1, sqlRef, this.query.quoteNames, this.query.useNoLock, this.query.schemaPrefix, null, 0, null, 0);
                        final String base = sqlRef.value;
                        final String trimmed = where.trim();
                        sql = base + " Where " + this.whereText;
                        if (!trimmed.equals("")) {
                            sql = sql + " And " + trimmed;
                        }
                        final String order = builder.evaluateString(this.orderClause, vars, 1, 1, null, true, false, "", null, 0, null, 0).trim();
                        if (!order.equals("")) {
                            sql = sql + " Order By " + order;
                        }
                    }
                }
                else if (this.dbVersion.equals("2.4")) {
                    final String order = builder.convertExpression(this.orderClause, null, this.query.quoteNames, false, this.query.schemaPrefix, vars);
                    final String where = builder.convertExpression(this.whereClause, null, this.query.quoteNames, false, this.query.schemaPrefix, vars);
                    if (!where.equals("")) {
                        final String trimmed = where.trim();
                        if (!CUtil.left(trimmed, 8).equalsIgnoreCase("ORDER BY")
                                && !CUtil.left(trimmed, 8).equalsIgnoreCase("GROUP BY")
                                && !CUtil.left(trimmed, 9).equalsIgnoreCase("ORDER  BY")
                                && !CUtil.left(trimmed, 9).equalsIgnoreCase("GROUP  BY")) {
                            sql = sql + " Where " + trimmed;
                        }
                        else {
                            sql = sql + " " + trimmed;
                        }
                    }
                    if (!order.equals("")) {
                        sql = sql + " Order By " + order.trim();
                    }
                }
                else {
                    sqlRef.value = sql;
                    final String where = builder.evaluateString(this.whereClause, vars, 1, 1, sqlRef, this.query.quoteNames, this.query.useNoLock, this.query.schemaPrefix, null, 0, null, 0);
                    sql = sqlRef.value;
                    final String trimmed = where.trim();
                    if (!trimmed.equals("")) {
                        sql = sql + " Where " + trimmed;
                    }
                    final String order = builder.evaluateString(this.orderClause, vars, 1, 1, null, true, false, "", null, 0, null, 0).trim();
                    if (!order.equals("")) {
                        sql = sql + " Order By " + order;
                    }
                }
            }
            else {
                // Other data source types run customSql after expression evaluation.
                sql = builder.evaluateString(this.customSql, vars, 1, 1, null, true, false, "", null, 0, null, 0);
            }
            // rowCapacity is 0 until allocateRows sizes the arrays from the new result.
            this.rowCapacity = 0;
            this.baseSql = sql;
            if (this.query.usesPaging) {
                this.pageOffset = 0;
                this.usesSubquery = false;
                if (!CUtil.left(sql, 6).equalsIgnoreCase("pragma")) {
                    // A query with its own LIMIT is wrapped so the paging LIMIT applies to its result.
                    if (this.baseSql.toLowerCase().contains("limit")) {
                        this.pagedSql = "Select * From (" + this.baseSql + ") LIMIT " + this.pageSize + " OFFSET " + CUtil.IntToString(this.pageOffset);
                        this.usesSubquery = true;
                    }
                    else {
                        this.pagedSql = this.baseSql + " LIMIT " + this.pageSize + " OFFSET " + CUtil.IntToString(this.pageOffset);
                    }
                }
                else {
                    this.pagedSql = this.baseSql;
                }
            }
            if (!this.query.ReConnect()) {
                final String message = "Error connecting to database!\r\n" + this.query.errorMessage;
                this.loadInProgress = false;
                return message;
            }
            if (!this.query.Execute(this.query.usesPaging ? this.pagedSql : this.baseSql)) {
                final String message = "Error executing query!\r\n" + this.query.errorMessage;
                this.loadInProgress = false;
                this.query.FreeConnection();
                return message;
            }
            if (!this.query.usesPaging) {
                // Keep the whole result so the connection can be released.
                final CursorState state = this.cursorState = new CursorState();
                // detached is always true on this branch.
                state.detached = !this.query.usesPaging;
                if (this.query.GetRecordCount() > 0) {
                    // The data is copied only when there are records. Position -1 places the
                    // cursor before the first record until fillRows moves to it.
                    this.cursorState.data = this.query.detachData();
                }
                this.cursorState.recordCount = this.query.GetRecordCount();
                this.cursorState.columnCount = this.query.GetColumnCount();
                this.cursorState.position = -1;
                this.query.results = null;
                this.query.FreeConnection();
            }
            else {
                this.cursorState = null;
            }
            // The rows are sized from the record count, so createRow grows them only when later
            // pages arrive.
            this.allocateRows();
            if (mode == 1) {
                final int fillMode = mode;
                // The thread sets fillInProgress itself. loadInProgress is cleared once the thread
                // has started, so a later loadData can begin and cancel this fill through
                // cancelFill(true).
                new Thread(new Runnable() {
                    @Override public void run() {
                        LooperControl.this.fillInProgress = true;
                        LooperControl.this.fillCancelled = false;
                        LooperControl.this.fillRows(fillMode);
                        LooperControl.this.fillInProgress = false;
                    }
                }).start();
                CUtil.sleep(50);
            }
            else if (!this.fillRows(mode)) {
                this.loadInProgress = false;
                return "Error adding records to table control!";
            }
            this.loadInProgress = false;
            return "";
        }
        // Types 0 and 1 load nothing.
        this.loadInProgress = false;
        return "";
    }

    /**
     * Positions the container from the current layout's slot. When the layout index differs from
     * the one the grid was built for, the grid is recreated at viewIndex if the two layouts differ
     * in grid type or column count. Otherwise only its cell size changes and a new adapter rebinds
     * the cells. Each built row then relayouts.
     */
    @Override public void applyLayout() {
        final CMyFormDlg form = this.form;
        final int layoutIndex = form.layoutIndex;
        if (this.cellFrame != null) {
            this.container.setBounds(form.toDevice(this.fieldSlots[layoutIndex].getLeft(), 1), this.form.toDevice(this.fieldSlots[layoutIndex].getTop(), 2),
                    this.form.toDevice(this.fieldSlots[layoutIndex].getWidth(), 1), this.form.toDevice(this.fieldSlots[layoutIndex].getHeight(), 2));
        }
        final RecyclerView gridView = this.gridView;
        relayout: {
            if (gridView != null) {
                if (this.lastLayoutIndex != layoutIndex) {
                    final int[] viewTypes = this.viewTypes;
                    final int[] columnCounts = this.columnCounts;
                    // A different grid type or column count needs a new view.
                    if (viewTypes[0] != viewTypes[1] || columnCounts[0] != columnCounts[1]) {
                        final View view = this.getView();
                        final AbsoluteLayout parent = (AbsoluteLayout) view.getParent();
                        final int index = this.viewIndex;
                        this.destroyView();
                        parent.removeView(view);
                        this.createView(parent, index, this.form, null);
                        final RowAdapter rowAdapter = new RowAdapter(this);
                        this.gridView.setAdapter(rowAdapter);
                        break relayout;
                    }
                    if (viewTypes[layoutIndex] == 2) {
                        ((HorizontalGridView) gridView).setRowHeight(this.form.toDevice(this.cellSizes[layoutIndex].height, 2));
                    }
                    else {
                        ((VerticalGridView) gridView).setColumnWidth(this.form.toDevice(this.cellSizes[layoutIndex].width, 1));
                    }
                    final RowAdapter rowAdapter = new RowAdapter(this);
                    this.gridView.setAdapter(rowAdapter);
                }
                this.onShow();
                if (this.useRefreshLayout) {
                    this.refreshLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(this.form.toDevice(this.fieldSlots[layoutIndex].getWidth(), 1),
                            this.form.toDevice(this.fieldSlots[layoutIndex].getHeight(), 2), 0, 0));
                }
                else {
                    this.gridView.setLayoutParams(new AbsoluteLayout.LayoutParams(this.form.toDevice(this.fieldSlots[layoutIndex].getWidth(), 1),
                            this.form.toDevice(this.fieldSlots[layoutIndex].getHeight(), 2), 0, 0));
                }
            }
        }
        // Recorded before the rows relayout, so the next call compares against this layout.
        this.lastLayoutIndex = this.form.layoutIndex;
        for (int i = 0; i < this.countRows(); i++) {
            this.rows[i].relayout();
        }
    }

    /**
     * Capacity is the record count plus 25: 40 records give 65 slots, left null until createRow
     * fills them. A grid that exists gets a new adapter, which reads adapterRowCount, and loadData
     * has set that to 0.
     */
    void allocateRows() {
        int capacity;
        if (this.cursorState == null) {
            capacity = this.query.GetRecordCount();
        }
        else {
            capacity = CUtil.cursorRecordCount(this.cursorState);
        }
        capacity += 25;
        this.rowCapacity = capacity;
        this.rows = new ControlList[capacity];
        if (this.gridView != null) {
            CUtil.runOnHandler(true, this.form.handler, new UiAction() {
                @Override public void run() {
                    final LooperControl control = LooperControl.this;
                    if (control.gridView != null) {
                        final RowAdapter rowAdapter = new RowAdapter(control);
                        LooperControl.this.gridView.setAdapter(rowAdapter);
                    }
                }
            });
        }
    }

    /**
     * A negative index sets the default cell height for the current layout, drops every per-row
     * height, updates a horizontal grid's row height and rebinds the rows through a new adapter.
     * Otherwise it waits for that row and stores a height override.
     */
    public void setRowHeight(final int index, final int height) {
        if (index < 0) {
            CUtil.runOnHandler(true, this.form.handler, new UiAction() {
                @Override public void run() {
                    final LooperControl control = LooperControl.this;
                    control.rowHeights = null;
                    final IntPair[] cellSizes = control.cellSizes;
                    final CMyFormDlg form = control.form;
                    final int layoutIndex = form.layoutIndex;
                    final int value = cellSizes[layoutIndex].height = height;
                    final RecyclerView gridView = control.gridView;
                    if (gridView != null) {
                        if (control.viewTypes[layoutIndex] == 2) {
                            ((HorizontalGridView) gridView).setRowHeight(form.toDevice(value, 2));
                        }
                        final RowAdapter rowAdapter = new RowAdapter(LooperControl.this);
                        LooperControl.this.gridView.setAdapter(rowAdapter);
                    }
                }
            });
            return;
        }
        this.waitForRow(index);
        // The override array is made on first use, sized to the full rows array after the fill has
        // finished, and filled with -1 to mean no override. An index past that length is ignored.
        if (this.rowHeights == null) {
            this.waitForFill(false);
            final int length = this.rows.length;
            if (index >= length) {
                return;
            }
            Arrays.fill(this.rowHeights = new int[length], -1);
        }
        final int[] heights = this.rowHeights;
        if (index < heights.length) {
            heights[index] = height;
        }
        CUtil.runOnHandler(true, this.form.handler, new UiAction() {
            @Override public void run() {
                final RecyclerView gridView = LooperControl.this.gridView;
                if (gridView != null) {
                    final RowAdapter rowAdapter = (RowAdapter) gridView.getAdapter();
                    if (rowAdapter != null) {
                        rowAdapter.notifyItemChanged(index);
                    }
                }
            }
        });
    }

    /**
     * A background that converts to a negative number gives color 0; otherwise the color is
     * resolved for the project. selectRow also uses backgroundColor to restore a row's background.
     */
    @Override public void setBackground(final String background) {
        this.background = background;
        if (CUtil.StringToInt(background) < 0) {
            this.backgroundColor = 0;
        }
        else {
            this.backgroundColor = CUtil.resolveColor(background, this.form.projectPrefix);
        }
        try {
            if (this.gridView != null) {
                this.cellFrame.setBackgroundColor(this.backgroundColor);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * The width counterpart of setRowHeight. A negative index sets the default cell width and
     * applies it to a vertical grid's column width.
     */
    public void setColumnWidth(final int index, final int width) {
        if (index < 0) {
            CUtil.runOnHandler(true, this.form.handler, new UiAction() {
                @Override public void run() {
                    final LooperControl control = LooperControl.this;
                    control.columnWidths = null;
                    final IntPair[] cellSizes = control.cellSizes;
                    final CMyFormDlg form = control.form;
                    final int layoutIndex = form.layoutIndex;
                    final int value = cellSizes[layoutIndex].width = width;
                    final RecyclerView gridView = control.gridView;
                    if (gridView != null) {
                        if (control.viewTypes[layoutIndex] != 2) {
                            ((VerticalGridView) gridView).setColumnWidth(form.toDevice(value, 1));
                        }
                        final RowAdapter rowAdapter = new RowAdapter(LooperControl.this);
                        LooperControl.this.gridView.setAdapter(rowAdapter);
                    }
                }
            });
            return;
        }
        this.waitForRow(index);
        if (this.columnWidths == null) {
            this.waitForFill(false);
            final int length = this.rows.length;
            if (index >= length) {
                return;
            }
            Arrays.fill(this.columnWidths = new int[length], -1);
        }
        final int[] widths = this.columnWidths;
        if (index < widths.length) {
            widths[index] = width;
        }
        CUtil.runOnHandler(true, this.form.handler, new UiAction() {
            @Override public void run() {
                final RecyclerView gridView = LooperControl.this.gridView;
                if (gridView != null) {
                    final RowAdapter rowAdapter = (RowAdapter) gridView.getAdapter();
                    if (rowAdapter != null) {
                        rowAdapter.notifyItemChanged(index);
                    }
                }
            }
        });
    }

    /**
     * Produced by toHighlightMode. It decides which property updateHighlight saves and sets, and
     * whether selectRow draws a border or a background.
     */
    public enum HighlightMode {
        NONE,
        BORDER,
        BACKGROUND,
        VISIBLE
    }

    /**
     * True only while the thread started by loadData runs fillRows. waitForRow and waitForFill
     * poll it.
     */
    private volatile boolean fillInProgress = false;
    /**
     * A pool for the "X29" row events, made by each fill that uses them and shut down when the
     * fill ends or is cancelled.
     */
    private volatile ExecutorService fillExecutor = null;
    /**
     * Counts callers waiting in waitForRow or waitForFill. A nonzero count stops the threaded
     * fill's per-row sleep.
     */
    volatile AtomicInteger pendingOps = new AtomicInteger(0);
    private volatile boolean fillCancelled = false;
    /**
     * Guarded by loadLock, so only one loadData runs at a time.
     */
    private volatile boolean loadInProgress = false;
    private final Object loadLock = new Object();
    /**
     * These flags stay true until setEvents rewrites them.
     */
    boolean fireSelectionEvent = true;
    boolean fireRowFilled = true;
    boolean backgroundFill = true;
    boolean refreshEvent = true;
    /**
     * The length of rows and of the override arrays, and 0 after a clear.
     */
    int rowCapacity;
    /**
     * Indexed by layout: 2 selects a horizontal grid, and any other value a vertical one.
     */
    int[] viewTypes = new int[2];
    IntPair[] cellSizes = new IntPair[2];
    /**
     * Columns for a vertical grid, rows for a horizontal one.
     */
    int[] columnCounts = new int[2];
    int itemCacheSize = 10;
    int backgroundColor;
    DbConnection query = null;
    /**
     * The detached result of a non-paged query. When null, fillRows reads from query.
     */
    CursorState cursorState = null;
    boolean sqlPrepared = false;
    /**
     * The connection id that the prepared SQL pieces belong to.
     */
    String preparedKey = "";
    int pageOffset = 0;
    String baseSql = "";
    String whereText = "";
    String fromText = "";
    String selectList = "";
    String pagedSql = "";
    /**
     * The page size as text. It must match the step of 200 used for pageOffset in fillRows.
     */
    String pageSize = CUtil.IntToString(200);
    boolean usesSubquery = false;
    public CellLayout cellFrame = null;
    public RecyclerView gridView = null;
    private SwipeRefreshLayout refreshLayout = null;
    boolean refreshing = false;
    boolean useRefreshLayout = false;
    boolean useDecoration = false;
    public int highlightColor = CUtil.parseColor("041164204", "");
    public HighlightMode highlight = HighlightMode.NONE;
    CellLayout borderFrame = null;
    /**
     * The id of the control that is highlighted inside each row. A value of 0 or less makes
     * selectRow style the whole row.
     */
    int highlightField = -1;
    FormControl highlightedControl = null;
    /**
     * The value that the highlighted control had before highlighting, restored by the next
     * updateHighlight.
     */
    String highlightValue = "-2";
    DbQuery sqlReader = null;
    DbQuery fieldReader = null;
    String whereClause = "";
    String orderClause = "";
    int dataSourceType = 0;
    String tableName = "";
    String fromClause = "";
    String customSql = "";
    /**
     * Rows built by the fill, as opposed to adapterRowCount, the rows reported to the adapter and
     * changed only by actions posted to the form handler.
     */
    AtomicInteger rowCount = new AtomicInteger(0);
    AtomicInteger adapterRowCount = new AtomicInteger(0);
    int currentRow = -1;
    int lastRow = -1;
    ControlList[] rows = null;
    /**
     * Per-row width and height overrides that stay aligned with rows. An entry of -1 means no
     * override, and null means none has been set.
     */
    int[] columnWidths = null;
    int[] rowHeights = null;
    int fieldCount = 0;
    /**
     * fieldIds, fieldSizes and fieldOrder are parallel arrays of length fieldCount, filled by
     * loadFieldDefinitions.
     */
    int[] fieldIds = null;
    int[] fieldSizes = null;
    int[] fieldOrder = null;
    int lastLayoutIndex;
    String dbVersion = "";
    /**
     * When set, fillRows applies row defaults and runs formulas itself. createRow turns it off
     * when the first row has no controls.
     */
    boolean useMap = false;
    /**
     * Passed to runRowDefaults as 1 when set and 2 otherwise.
     */
    boolean reverseOrder = false;
}
