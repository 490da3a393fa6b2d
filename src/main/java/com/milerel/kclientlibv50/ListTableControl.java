/*
 * Implements a grid form field that reads its column definitions from the project's MFPTD metadata
 * table, builds header buttons and one list view (or two side-by-side lists when columns are
 * frozen), and fills them from a DbRecordSet query. Cell values live in column-major arrays
 * (cellValues[col][row]) that grow on demand and are read by the row adapter through formatCell
 * and getCellColors. loadData prepares the query through prepareQuery, sizes the arrays in
 * allocateRows and copies records in fillRows, either inline or on a worker thread that publishes
 * its progress through addRows. While that thread runs, readers such as getRowCount and
 * getCellValue block in waitForLoad or waitForRow. setMultiRow, setHeaderOptions and setEvents
 * must be called before create, because buildColumns and configureList read their flags once.
 * Selection changes copy the selected row into form or project variables and raise event codes
 * through FieldEventSender.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Field type 9 of the form engine. Everything about the grid is kept in parallel per-column arrays
 * indexed by the position buildColumns read from the metadata, so each array must be reallocated
 * together when columnCount changes.
 */
public class ListTableControl extends FormField {
    /**
     * MODE_MULTI and MODE_LOOKUP share the value 2, so a lookupMode of 2 satisfies a comparison
     * against either one; selectRow compares lookupMode with MODE_MULTI.
     */
    static int MODE_SINGLE = 1;
    static int MODE_MULTI = 2;
    static int MODE_LOOKUP = 2;
    static int MODE_FILTER = 3;
    // Data source
    int dataSourceMode = 0;
    /**
     * Connection arguments passed to DbRecordSet.open by prepareQuery when dataSourceMode is not
     * 2; in mode 2 the table name comes from the column metadata instead.
     */
    String filterTable = "";
    String filterKey = "";
    /**
     * When this equals "2.4", loadData builds the where and order parts with buildLegacyClause;
     * any other value uses buildClause.
     */
    String queryVersion = "";
    String whereExpr = "";
    String orderExpr = "";
    /**
     * Full query text used by loadData for data source modes other than 2; buildClause expands it
     * with the project variables before it is executed.
     */
    String customQuery = "";
    /**
     * Marks that the select, from and join parts and the open connection are ready. prepareQuery
     * clears it whenever CDadosCarregados.dataVersion no longer matches preparedVersion, which
     * forces a reconnect and rebuild.
     */
    boolean queryPrepared = false;
    /**
     * Set at the end of a successful buildColumns so that a second create does not add the lists
     * and buttons again; an early return on a metadata error leaves it false, so the next create
     * retries.
     */
    boolean built = false;
    String preparedVersion = "";
    /**
     * Record set opened by prepareQuery and freed by fillRows after the last page, by prepareQuery
     * before reopening, or by loadData when the query fails.
     */
    DbRecordSet connection = null;
    /**
     * Row offset of the page currently requested when the connection uses paged queries; it starts
     * at 0 in loadData and advances by 200 per full page in fillRows.
     */
    int pageOffset = 0;
    String baseQuery = "";
    String whereClause = "";
    String fromClause = "";
    String selectColumns = "";
    String limitQuery = "";
    /**
     * Page size text used in the LIMIT clause; fillRows advances pageOffset by the same 200 and
     * treats a page with at least 200 records as full, so both numbers must change together.
     */
    String limitClause = CUtil.IntToString(200);
    /**
     * True while the worker thread started by loadData is inside fillRows; waitForLoad and
     * waitForRow poll it every 100 ms.
     */
    volatile boolean loading = false;
    /**
     * Number of threads currently blocked in waitForLoad or waitForRow. While it is non-zero, the
     * background fill skips its per-row throttling sleep so that waiting readers are released
     * sooner.
     */
    volatile AtomicInteger pendingLoads = new AtomicInteger(0);
    /**
     * Polled by fillRows between rows and pages; cancelLoading sets it and callers reset it to
     * false after the loader has stopped.
     */
    volatile boolean cancelLoad = false;
    /**
     * Serialises loadData calls; see the comment inside loadData for how it is taken and released.
     */
    volatile boolean busy = false;
    // Options
    boolean multiRow = false;
    boolean wrapRows = false;
    /**
     * Selection mode passed to setMultiRow; selectRow treats a change of the highlighted index as
     * a row change when this equals MODE_MULTI.
     */
    int lookupMode = 0;
    boolean scrollEnabled = false;
    boolean flingEnabled = false;
    boolean headerHidden = false;
    boolean transparent = false;
    // Rows data
    AtomicInteger rowCount = new AtomicInteger(0);
    // Quantidade de linhas já comunicada ao adapter na thread de UI
    AtomicInteger pendingRowUpdates = new AtomicInteger(0);
    /**
     * Number of rows the cell arrays can hold. It is volatile because the loader thread grows the
     * arrays while the UI thread reads through the adapter; zero means the arrays are unallocated.
     */
    volatile int rowCapacity = 0;
    /**
     * True when at least one column's PTDMLT metadata value is "1".
     */
    boolean hasCheckedColumn = false;
    /**
     * Index of the selected row, or -1 for none. setSelectedRow resets it to -1 for an index
     * beyond the loaded rows, and deleteRow(-1) and loadData reset it when clearing.
     */
    int selectedRow = -1;
    int lastRow = -1;
    int lastSelection = -1;
    /**
     * Index last highlighted through onItemHighlighted; selectRow replaces it with pendingIndex
     * and compares the old and new values in multi mode.
     */
    int currentIndex = -1;
    int pendingIndex = -1;
    // Totals support
    boolean hasTotals = false;
    int totalsRow = -1;
    int totalRowPos = -1;
    // Color cache table
    int[][] cellBackColors = null;
    boolean[][] cellBackColorSet = null;
    int[][] cellTextColors = null;
    boolean[][] cellTextColorSet = null;
    // Colunas
    int columnCount;
    /**
     * Column-major cell storage: cellValues[col][row] holds the raw database text, and only the
     * first rowCount rows are valid. loadData nulls the inner arrays; allocateRows and
     * growCapacity replace them.
     */
    String[][] cellValues;
    /**
     * Used only in data source mode 3: the zero-based record field that feeds each grid column,
     * taken from PTDIND minus one.
     */
    int[] sourceColumnIndex;
    /**
     * Display order of the columns. buildColumns sets it to the identity mapping, and the layout
     * methods place buttons and widths in this order.
     */
    int[] columnOrder;
    String[] headerTexts;
    Button[] cellButtons;
    /**
     * Aggregate code per column, as handled by fillRows: 5 keeps the minimum, 6 the maximum, 3 an
     * average of the summed values, 4 the row count, 7 shows aggregateLabels text, and any other
     * code above 1 keeps a running sum. Codes 0 and 1 add nothing to the totals row.
     */
    int[] columnAggregates;
    String[] aggregateLabels;
    double[] aggregateValues;
    /**
     * Column type code: 1 text, 2 number (metadata type 9 is stored as 2), 3 date, 4 time, 8 date
     * and time. Other codes are shown unformatted.
     */
    int[] columnKinds;
    /**
     * Decimal places for number columns, computed from decimalExpressions; -1 means formatCell
     * leaves the stored digits unrounded.
     */
    int[] decimalPlaces;
    /**
     * Maximum shown length for text columns; -1 disables truncation.
     */
    int[] fixedLengths;
    /**
     * displayMasks format what the grid shows, while valueMasks format what getCellValue and the
     * target variables receive and are reversed by findRowByText before searching.
     */
    String[] displayMasks;
    String[] valueMasks;
    String[] suffixes;
    String[] decimalExpressions;
    /**
     * Number sign display: 2 prefixes "+" to positive values, 3 drops the first character of
     * negative values; any other value leaves the sign as formatted.
     */
    int[] signModes;
    String[] valueExpressions;
    String[] separatorExpressions;
    String[] thousandsSeparators;
    String[] decimalSeparators;
    boolean[] zeroPadded;
    String[] zeroExpressions;
    String[] zeroTexts;
    String[] formatExpressions;
    boolean[] columnEnabled;
    /**
     * Visibility as 0 or 1. Widths are multiplied by it everywhere, so a hidden column keeps its
     * slot with zero width instead of being removed from the arrays.
     */
    int[] columnVisible;
    /**
     * Variable numbers filled with the selected row's value: targetFieldIds in 0..999 are set with
     * a null form, targetFormIds in 0..99 on this form, and -1 means no variable.
     */
    int[] targetFieldIds;
    int[] targetFormIds;
    int[] columnAlign;
    /**
     * Design-unit widths per orientation, indexed [orientation][col]. A value of -1, written by
     * defineColumn, marks a width measured in pixels that updateColumnLayout must not recompute.
     */
    int[][] columnRawWidths;
    /**
     * Current pixel width of each column, before multiplying by columnVisible.
     */
    int[] columnWidths;
    // Estilo
    int textStyleFlags;
    Typeface cellTypeface;
    /**
     * Height in pixels of the header button row and the offset of the lists below it; replaced by
     * a value measured from the header button text when buttons are shown.
     */
    int rowHeight = 40;
    int headerFontStyle;
    String headerColor;
    Typeface headerTypeface;
    int headerStyle;
    String buttonColor;
    int frozenColumns = 0;
    /**
     * Header text size per orientation; index 1 is derived from index 0 in setHeaderOptions.
     */
    int[] headerTextSizes = new int[2];
    int backgroundColor;
    int selectColor;
    int defaultTextColor;
    int colorEven;
    int colorOdd;
    // indica que a largura inicial permite que todos os campos sejam exibidos
    boolean fitsWidth = false;
    // Controle de eventos
    boolean clickEnabled = true;
    boolean focusEnabled = true;
    boolean blurEnabled = true;
    boolean changeEnabled = true;
    boolean doubleTapEnabled = true;
    boolean pressEnabled = true;
    boolean buttonClickEnabled = true;
    boolean selectEnabled = true;
    boolean longPressEnabled = true;
    // Ações de teclas
    int actionCount;
    int[] actionParams;
    int[] actionTypes;
    ActionEntry[] actions;
    /**
     * listLeft is the only list, or holds the frozen columns when frozenColumns > 0, in which case
     * listRight holds the rest and both share one adapter.
     */
    ScrollableListView listLeft = null;
    ScrollableListView listRight = null;
    boolean showButtons;
    int totalWidth;
    /**
     * Multi-row offset for each orientation (0 and 1), chosen through form.orientation.
     */
    int[] multiRowOffsets = new int[2];
    int multiRowOffset = 0;
    int dividerStyle = 0;
    int dividerColor = 0;
    /**
     * View tree: rootLayout holds headerLayout, which holds headerAreaStub (a horizontally
     * scrolling host). buttonLayout carries the non-frozen header buttons plus a list and sits
     * inside headerAreaStub, so buttons and rows scroll sideways together.
     */
    AbsoluteLayout buttonLayout = null;
    AbsoluteLayout rootLayout = null;
    public HeaderLayout headerLayout = null;
    public ScrollHost headerAreaStub = null;

    /**
     * posAndSize holds one bounds entry per orientation, and every geometry accessor reads the
     * entry at form.orientation. actionCount starts at -1 so key actions load on first use.
     */
    public ListTableControl() {
        fieldType = 9;
        fieldState = 0;
        posAndSize = new FieldBounds[2];
        posAndSize[0] = new FieldBounds();
        posAndSize[1] = new FieldBounds();
        multiRowOffsets[0] = 0;
        multiRowOffsets[1] = 0;
        defaultValue = "";
        backColor = "000000000";
        backgroundColor = 0;
        selectColor = Color.rgb(0, 0, 255);
        defaultTextColor = Color.rgb(255, 255, 255);
        actionCount = -1;
    }

    @Override
    public void setHeight(int height) {
        // In orientation 1 with design platform 2 the design value is scaled before storing; other
        // combinations store it unchanged. updateLayout reapplies the geometry only once the view
        // exists.
        int value = form.orientation == 1 && CDadosCarregados.designPlatform == 2 ? form.scaleY(height) : height;
        posAndSize[form.orientation].setHeight(value);
        if (rootLayout != null) {
            updateLayout();
        }
    }

    /**
     * Requires create to have built rootLayout; createInternal uses the form position both as id
     * and as child index.
     */
    public void setViewId(int id) {
        viewId = id;
        rootLayout.setId(id);
    }

    @Override
    public void setCallback(FormField.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setTextColor(String color) {
        textColor = color;
        if (listLeft != null) {
            BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setSupportItem(String item) {
        supportItem = item;
    }

    @Override
    public void setWidth(int width) {
        // Same scaling rule as setHeight, applied on the horizontal axis with scaleX.
        int value = form.orientation == 1 && CDadosCarregados.designPlatform == 2 ? form.scaleX(width) : width;
        posAndSize[form.orientation].setWidth(value);
        if (rootLayout != null) {
            updateLayout();
        }
    }

    @Override
    public void setX(int left) {
        // The scaled design value is kept in posAndSize, and only the layout parameters receive
        // pixels through toPixels (axis 1 horizontal, axis 2 vertical).
        if (form.orientation == 1 && CDadosCarregados.designPlatform == 2) {
            left = form.scaleX(left);
        }
        posAndSize[form.orientation].setX(left);
        if (rootLayout != null) {
            AbsoluteLayout.LayoutParams l = (AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams();
            l.x = form.toPixels(left, 1);
            rootLayout.setLayoutParams(l);
        }
    }

    @Override
    public void setY(int top) {
        if (form.orientation == 1 && CDadosCarregados.designPlatform == 2) {
            top = form.scaleY(top);
        }
        posAndSize[form.orientation].setY(top);
        if (rootLayout != null) {
            AbsoluteLayout.LayoutParams l = (AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams();
            l.y = form.toPixels(top, 2);
            rootLayout.setLayoutParams(l);
        }
    }

    @Override
    public void applyFont() {
        // fontStyle codes map to bits: 1 and 5 give bold, 3 and 7 italic, 4 and 6 both. The
        // typeface is fetched again on every call, and list changes run on the UI thread.
        textStyleFlags = 0;
        if (fontStyle == 1 || fontStyle == 4 || fontStyle == 5 || fontStyle == 6)
            textStyleFlags |= Typeface.BOLD;
        if (fontStyle == 3 || fontStyle == 4 || fontStyle == 6 || fontStyle == 7)
            textStyleFlags |= Typeface.ITALIC;
        cellTypeface = CUtil.GetTypeface(fontName, fontStyle, form.subProjectPrefix);
        // Copies multiRowOffset into the current orientation's slot only when it is zero or
        // negative.
        if (multiRowOffset <= 0) {
            multiRowOffsets[form.orientation] = multiRowOffset;
        }
        if (listLeft != null) {
            CUtil.RunOnUiThread(false, form.uiContext, new UiTask() {
                @Override
                public void run() {
                    if (showButtons) {
                        if (cellButtons != null) {
                            for (int col = 0; col < columnCount; col++) {
                                if (cellButtons[col] != null) {
                                    Button button = cellButtons[col];
                                    button.setTextSize(CDadosCarregados.textSizeUnit, form.scaleTextSize(headerTextSizes[form.orientation]));
                                    // Row height is measured once, from the first header button,
                                    // using a sample string with tall and descending glyphs and a
                                    // factor of 1.6; text bounds 20 px high give a rowHeight of
                                    // 32. The other buttons then take that same height.
                                    if (col == 0) {
                                        Rect bounds = new Rect();
                                        button.getPaint().getTextBounds("XIJPxijp09", 0, 10, bounds);
                                        rowHeight = (int) (bounds.height() * 1.6);
                                    }
                                    AbsoluteLayout.LayoutParams l = (AbsoluteLayout.LayoutParams) button.getLayoutParams();
                                    l.height = rowHeight;
                                    button.setLayoutParams(l);
                                }
                            }
                        }
                        // With header buttons the lists start at y = rowHeight and lose that
                        // height. For example, a control 300 px high with rowHeight 32 leaves 268
                        // px of rows; the frozen case resizes both lists.
                        if (frozenColumns > 0) {
                            AbsoluteLayout.LayoutParams l = (AbsoluteLayout.LayoutParams) listLeft.getLayoutParams();
                            l.height = form.toPixels(posAndSize[form.orientation].getHeight(), 2) - rowHeight;
                            l.y = rowHeight;
                            listLeft.setLayoutParams(l);
                            AbsoluteLayout.LayoutParams r = (AbsoluteLayout.LayoutParams) listRight.getLayoutParams();
                            r.height = form.toPixels(posAndSize[form.orientation].getHeight(), 2) - rowHeight;
                            r.y = rowHeight;
                            listRight.setLayoutParams(r);
                        } else {
                            AbsoluteLayout.LayoutParams l = (AbsoluteLayout.LayoutParams) listLeft.getLayoutParams();
                            l.height = form.toPixels(posAndSize[form.orientation].getHeight(), 2) - rowHeight;
                            l.y = rowHeight;
                            listLeft.setLayoutParams(l);
                        }
                    }
                    BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // INVISIBLE keeps the control's space in the form; the container is then asked to lay out
        // again.
        if (rootLayout != null) {
            rootLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            container.refreshLayout();
        }
    }

    /**
     * Aplica o formato da coluna ao valor de uma célula (casas decimais, sinal,
     * separadores, máscaras de data/hora e sufixo).
     */
    String formatCell(int row, int col, String value) {
        // Linha vazia antes dos totais
        if (row == totalsRow) {
            return value;
        }
        // Linha de totais: só formata colunas com cálculo numérico
        if (row == totalRowPos) {
            // In the totals row, aggregate codes 0, 1 and 7 return the stored text (7 is a label).
            // Computed totals continue into number formatting, which rounds the nine-decimal text
            // written by fillRows.
            if (columnAggregates[col] <= 1 || columnAggregates[col] == 7) {
                return value;
            }
        }
        // A text column is cut to fixedLengths characters through CUtil.Left; -1 skips this.
        if (columnKinds[col] == 1) { // text
            if (fixedLengths[col] >= 0) {
                value = CUtil.Left(value, fixedLengths[col]);
            }
        } else if (columnKinds[col] == 2) { // number
            // A non-empty zero expression replaces any value that parses to 0.0 with zeroTexts,
            // skipping every later step including the suffix.
            if (!zeroExpressions[col].equals("") && CUtil.StringToDouble(value) == 0.0) {
                return zeroTexts[col];
            }
            // FormatDouble is called with width 12, the column's decimals and its zero-padding
            // flag; with decimalPlaces -1 the stored text passes on unchanged.
            if (decimalPlaces[col] >= 0) {
                value = CUtil.FormatDouble(CUtil.StringToDouble(value), 12, decimalPlaces[col], zeroPadded[col]);
            }
            double number = CUtil.StringToDouble(value);
            // The sign test uses the number re-parsed after rounding, so a value that rounds to
            // zero gets no "+".
            if (signModes[col] == 2) {
                if (number > 0.0) {
                    value = "+" + value;
                }
            } else if (signModes[col] == 3 && number < 0.0) {
                value = CUtil.SkipLeft(value, 1);
            }
            // Grouping splits off the sign and any decimals, then takes the integer digits three
            // at a time from the right. Assuming CUtil.Right returns the last three characters,
            // "-1234567.50" with separator "." and decimal "," becomes "-1.234.567,50".
            if (!thousandsSeparators[col].equals("")) {
                String sign;
                if (!value.startsWith("-") && !value.startsWith("+")) {
                    sign = "";
                } else {
                    sign = CUtil.Left(value, 1);
                    value = CUtil.SkipLeft(value, 1);
                }
                String decimals;
                if (value.indexOf('.') < 0) {
                    decimals = "";
                } else {
                    String integerPart = CUtil.GetToken(value, 0, '.');
                    decimals = CUtil.GetToken(value, 1, '.');
                    value = integerPart;
                }
                String grouped = "";
                for (; !value.equals(""); value = CUtil.Left(value, value.length() - 3)) {
                    if (grouped.equals("")) {
                        grouped = CUtil.Right(value, 3);
                    } else {
                        grouped = CUtil.Right(value, 3) + thousandsSeparators[col] + grouped;
                    }
                }
                value = decimals.equals("") ? sign + grouped : sign + grouped + decimalSeparators[col] + decimals;
            } else {
                // Without a thousands separator only the decimal point is swapped;
                // decimalSeparators is at least "." after buildColumns.
                value = value.replace(".", decimalSeparators[col]);
            }
        } else if (columnKinds[col] == 3) { // Data
            // Date, time and date-time values are reformatted only when a display mask is set; an
            // empty mask shows the stored text.
            if (!displayMasks[col].equals("")) {
                value = CUtil.FormatDate(value, displayMasks[col]);
            }
        } else if (columnKinds[col] == 4) { // Hora
            if (!displayMasks[col].equals("")) {
                value = CUtil.FormatTime(value, displayMasks[col]);
            }
        } else if (columnKinds[col] == 8) { // DateTime
            if (!displayMasks[col].equals("")) {
                value = CUtil.FormatDateTime(value, displayMasks[col]);
            }
        }
        // A non-empty suffix, evaluated from formatExpressions in buildColumns or loadData, is
        // appended after all other formatting.
        return !suffixes[col].equals("") ? value + suffixes[col] : value;
    }

    /**
     * Reads the key actions of this field from MFACT, leaving out events whose codes start with X,
     * V or S. If the query fails, the method returns before actionCount is written, so a count of
     * -1 makes the next key press try again; a successful read of zero rows stores 0 and stops
     * further attempts.
     */
    void loadActions() {
        String sSQL = "Select ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA From " + form.subProjectPrefix + "MFACT Where ACTIDJ = " + form.formId
                + " And ACTIDC = " + CUtil.IntToString(fieldId)
                + " And ACTEVN Not Like 'X%' COLLATE NOCASE And ACTEVN Not Like 'V%' COLLATE NOCASE And ACTEVN Not Like 'S%' COLLATE NOCASE Order By ACTORD Asc";
        DbCursor sqlCursorData = new DbCursor(CDadosCarregados.database);
        if (!sqlCursorData.executeQuery(sSQL)) {
            CUtil.ShowMessage("Error", "Error reading the actions of the page!", form, form.uiContext);
            sqlCursorData.close();
            return;
        }
        int count = sqlCursorData.getRowCount();
        actionCount = count;
        if (count == 0) {
            sqlCursorData.close();
            return;
        }
        actions = new ActionEntry[count];
        actionTypes = new int[count];
        actionParams = new int[count];
        sqlCursorData.moveFirst();
        int i = 0;
        while (!sqlCursorData.isEof()) {
            actions[i] = new ActionEntry();
            // Column 0 (ACTEVN) becomes the key code in actionParams that onActionKey compares
            // with the pressed key; column 1 is the action type, 2 the parameter and 4 the action
            // id.
            actions[i].parameter = sqlCursorData.getString(2);
            actions[i].actionId = CUtil.StringToInt(sqlCursorData.getString(4));
            actionTypes[i] = CUtil.StringToInt(sqlCursorData.getString(1));
            actionParams[i] = CUtil.StringToInt(sqlCursorData.getString(0));
            sqlCursorData.moveNext();
            i++;
        }
        sqlCursorData.close();
    }

    /**
     * Compares the summed visible column widths with the control width in pixels, allowing 1%: at
     * 500 px wide, columns totalling up to 505 px still count as fitting.
     */
    void updateFitsWidth() {
        double width = form.toPixels(posAndSize[form.orientation].getWidth(), 1);
        fitsWidth = totalWidth <= (int) (width * 1.01);
    }

    /**
     * Empties every target variable of every column. The last boolean passed to setVariable is
     * true for non-numeric columns.
     */
    void clearTargetVariables() {
        for (int c = 0; c < columnCount; c++) {
            if (targetFieldIds[c] >= 0 && targetFieldIds[c] < 1000) {
                CDadosCarregados.setVariable(null, null, targetFieldIds[c], "", true, columnKinds[c] != 2, form.subProjectPrefix);
            }
            if (targetFormIds[c] >= 0 && targetFormIds[c] < 100) {
                CDadosCarregados.setVariable(form, null, targetFormIds[c], "", true, columnKinds[c] != 2, form.subProjectPrefix);
            }
        }
    }

    /**
     * Atualiza as variáveis associadas às colunas com os valores da linha indicada,
     * ou com vazio se row < 0.
     */
    void updateTargetVariables(int nRow) {
        // A null cell or a negative row yields an empty value, and value masks (not display masks)
        // are applied, so variables receive the same text that getCellValue returns.
        for (int c = 0; c < columnCount; c++) {
            boolean hasTarget = targetFieldIds[c] >= 0 && targetFieldIds[c] < 1000;
            if (targetFormIds[c] >= 0 && targetFormIds[c] < 100) {
                hasTarget = true;
            }
            if (hasTarget) {
                String reference;
                if (nRow < 0 || (reference = cellValues[c][nRow]) == null) {
                    reference = "";
                }
                if (columnKinds[c] == 3) {
                    if (!valueMasks[c].equals("")) {
                        reference = CUtil.FormatDate(reference, valueMasks[c]);
                    }
                } else if (columnKinds[c] == 4) {
                    if (!valueMasks[c].equals("")) {
                        reference = CUtil.FormatTime(reference, valueMasks[c]);
                    }
                } else if (columnKinds[c] == 8 && !valueMasks[c].equals("")) {
                    reference = CUtil.FormatDateTime(reference, valueMasks[c]);
                }
                if (targetFieldIds[c] >= 0 && targetFieldIds[c] < 1000) {
                    CDadosCarregados.setVariable(null, null, targetFieldIds[c], reference, true, columnKinds[c] != 2, form.subProjectPrefix);
                }
                if (targetFormIds[c] >= 0 && targetFormIds[c] < 100) {
                    CDadosCarregados.setVariable(form, null, targetFormIds[c], reference, true, columnKinds[c] != 2, form.subProjectPrefix);
                }
            }
        }
    }

    /**
     * Rebuilds from scratch if a view already exists. A supplied view becomes rootLayout; forList
     * without a view leaves rootLayout untouched and skips attaching it to spContext.
     */
    public boolean createInternal(AbsoluteLayout spContext, int pos, Context context, View view, boolean forList) {
        if (rootLayout != null) {
            destroy();
        }
        if (view == null) {
            if (rootLayout == null && !forList) {
                rootLayout = new AbsoluteLayout(form);
                rootLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            rootLayout = (AbsoluteLayout) view;
        }
        // Cria o layout onde ficarão os cabeçalhos e o list
        if (headerLayout == null) {
            headerLayout = new HeaderLayout(form, null, context);
            headerAreaStub = new ScrollHost(this, context);
            headerAreaStub.setBackgroundColor(Color.TRANSPARENT);
        }
        headerAreaStub.setHorizontalScrollBarEnabled(true);
        headerAreaStub.setFocusable(true);
        // Reapplies stored appearance through the setters; each of them touches views only where
        // those already exist.
        setFont(font);
        setTextColor(textColor);
        setBackColor(backColor);
        setAlignment(alignment);
        setEnabled(enabled);
        applyFont();
        setBorderStyle(borderStyle);
        if (!forList) {
            // No parent means the first attach: the view id and the child index both use pos.
            // Otherwise only its position and size are refreshed.
            if (getView().getParent() == null) {
                setViewId(pos);
                if (spContext != null) {
                    spContext.addView(getView(), pos,
                            new AbsoluteLayout.LayoutParams(
                                    form.toPixels(posAndSize[form.orientation].getWidth(), 1),
                                    form.toPixels(posAndSize[form.orientation].getHeight(), 2),
                                    form.toPixels(posAndSize[form.orientation].getLeft(), 1),
                                    form.toPixels(posAndSize[form.orientation].getTop(), 2)));
                }
            } else {
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) rootLayout.getLayoutParams();
                lp.x = form.toPixels(posAndSize[form.orientation].getLeft(), 1);
                lp.y = form.toPixels(posAndSize[form.orientation].getTop(), 2);
                lp.width = form.toPixels(posAndSize[form.orientation].getWidth(), 1);
                lp.height = form.toPixels(posAndSize[form.orientation].getHeight(), 2);
                rootLayout.setLayoutParams(lp);
            }
            rootLayout.addView(headerLayout, new AbsoluteLayout.LayoutParams(
                    form.toPixels(posAndSize[form.orientation].getWidth(), 1),
                    form.toPixels(posAndSize[form.orientation].getHeight(), 2), 0, 0));
        }
        // Must follow the headerLayout setup, since buildColumns adds the lists and buttons into
        // headerLayout and headerAreaStub; listLeft exists only after this call.
        buildColumns();
        // keyCaptureMode 1 handles key-down, 2 key-up and 3 both. The listener returns false so
        // the list still moves its selection; form.processKey runs only when onActionKey reports
        // that neither the press event nor a key action took the key.
        listLeft.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                form.lastKeyEvent = event;
                boolean captureKey = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (CDadosCarregados.keyCaptureMode == 1 || CDadosCarregados.keyCaptureMode == 3) {
                        captureKey = true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (CDadosCarregados.keyCaptureMode == 2 || CDadosCarregados.keyCaptureMode == 3) {
                        captureKey = true;
                    }
                }
                if (!captureKey) {
                    return false;
                }
                if (onActionKey(KeyCodes.fromAndroid(keyCode))) {
                    form.processKey(KeyCodes.fromAndroid(keyCode));
                }
                return false;
            }
        });
        // The frozen-column layout has a second list that needs the same key handling.
        if (listRight != null) {
            listRight.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    form.lastKeyEvent = event;
                    boolean captureKey = false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (CDadosCarregados.keyCaptureMode == 1 || CDadosCarregados.keyCaptureMode == 3) {
                            captureKey = true;
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (CDadosCarregados.keyCaptureMode == 2 || CDadosCarregados.keyCaptureMode == 3) {
                            captureKey = true;
                        }
                    }
                    if (!captureKey) {
                        return false;
                    }
                    if (onActionKey(KeyCodes.fromAndroid(keyCode))) {
                        form.processKey(KeyCodes.fromAndroid(keyCode));
                    }
                    return false;
                }
            });
        }
        // Configurar clique
        if (clickEnabled) {
            // A click on the header area sends event X1 for this field.
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, "X1");
                }
            });
        }
        if (longPressEnabled) {
            // Long click sends X18 and returns false, so the view does not treat the long press as
            // consumed.
            headerLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, "X18");
                    return false;
                }
            });
        }
        return true;
    }

    /**
     * First counts the column rows to size the arrays, then reads the full definitions ordered by
     * PTDORD; the cursor position c follows that order, so index c in every array is the same
     * column.
     */
    void buildColumns() {
        if (built) {
            return;
        }
        // Recupera as colunas
        String sSQL = "Select PTDLBL From " + form.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(fieldId) + " And PTDPAR = 0";
        DbCursor sqlCursorData = new DbCursor(CDadosCarregados.database);
        if (!sqlCursorData.executeQuery(sSQL)) {
            CUtil.ShowMessage("Error", "Error reading the columns from the ListView!", form, form.uiContext);
            sqlCursorData.close();
            return;
        }
        columnCount = sqlCursorData.getRowCount();
        // Frozen columns cannot exceed the real column count; otherwise the split would index past
        // the arrays.
        if (frozenColumns > columnCount) {
            frozenColumns = columnCount;
        }
        if (dataSourceMode == 3) {
            sourceColumnIndex = new int[columnCount];
        }
        cellValues = new String[columnCount][];
        if (multiRow) {
            cellBackColors = new int[columnCount][];
            cellBackColorSet = new boolean[columnCount][];
            cellTextColors = new int[columnCount][];
            cellTextColorSet = new boolean[columnCount][];
        }
        columnOrder = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            cellValues[i] = null;
            columnOrder[i] = i;
            if (multiRow) {
                cellBackColors[i] = null;
                cellBackColorSet[i] = null;
                cellTextColors[i] = null;
                cellTextColorSet[i] = null;
            }
        }
        // Zero capacity means the first insertRow or fillRows call grows or allocates the cell
        // arrays.
        rowCapacity = 0;
        sqlCursorData.close();
        sqlCursorData = new DbCursor(CDadosCarregados.database);
        // Configura os campos, elementos de header e colunas
        int n = columnCount;
        // With no columns the per-column arrays stay null; later loops over columnCount do not
        // touch them.
        if (n != 0) {
            targetFieldIds = new int[n];
            targetFormIds = new int[n];
            columnAlign = new int[n];
            columnWidths = new int[n];
            columnRawWidths = new int[2][n];
            headerTexts = new String[n];
            cellButtons = new Button[n];
            columnKinds = new int[n];
            decimalPlaces = new int[n];
            fixedLengths = new int[n];
            displayMasks = new String[n];
            valueMasks = new String[n];
            columnAggregates = new int[n];
            aggregateLabels = new String[n];
            aggregateValues = new double[n];
            columnEnabled = new boolean[n];
            columnVisible = new int[n];
            signModes = new int[n];
            thousandsSeparators = new String[n];
            decimalSeparators = new String[n];
            zeroPadded = new boolean[n];
            suffixes = new String[n];
            zeroTexts = new String[n];
            decimalExpressions = new String[n];
            valueExpressions = new String[n];
            separatorExpressions = new String[n];
            formatExpressions = new String[n];
            zeroExpressions = new String[n];
            for (int i = 0; i < columnCount; i++) {
                targetFieldIds[i] = -1;
                targetFormIds[i] = -1;
            }
        }
        // Field positions used below: 1 width, 3 field variable, 5 alignment, 6 decimals
        // expression, 7 header text, 8 aggregate, 9 label, 10 form variable, 11 source index, 12
        // type, 13 max length, 14/15 masks, 16 flag, 17 visibility, 18 sign, 19/20 separator
        // expressions, 21 zero padding, 22 suffix, 23 second width, 24 zero expression. Position 4
        // is a constant.
        String query = "Select PTDLBL, PTDWDT, PTDORD, PTDVAR, '1', PTDALI, PTDRND, PTDTXT, PTDCAL, PTDCAT, PTDLVR, PTDIND, PTDIPT, PTDMXL, PTDMSK, PTDMKV, PTDMLT, PTDVSB, PTDSGN, PTDTSP, PTDDSP, PTDRZS, PTDSFX, PTDWD2, PTDZCV From "
                + form.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(fieldId) + " And PTDPAR = 0 Order By PTDORD Asc";
        if (!sqlCursorData.executeQuery(query)) {
            CUtil.ShowMessage("Error", "Error reading the columns from the ListView!", form, form.uiContext);
            sqlCursorData.close();
            return;
        }
        sqlCursorData.moveFirst();
        hasCheckedColumn = false;
        int c = 0;
        String aux;
        while (!sqlCursorData.isEof()) {
            columnAlign[c] = CUtil.StringToInt(sqlCursorData.getString(5));
            columnRawWidths[0][c] = CUtil.StringToInt(sqlCursorData.getString(1));
            // The orientation-1 width is derived by scaleX on platforms 1 and 2, read from PTDWD2
            // on platform 3, and otherwise copied from orientation 0.
            if (CDadosCarregados.designPlatform == 1 || CDadosCarregados.designPlatform == 2) {
                columnRawWidths[1][c] = form.scaleX(columnRawWidths[0][c]);
            } else if (CDadosCarregados.designPlatform == 3) {
                columnRawWidths[1][c] = CUtil.StringToInt(sqlCursorData.getString(23));
            } else {
                columnRawWidths[1][c] = columnRawWidths[0][c];
            }
            if (form.orientation != 0) {
                if (CDadosCarregados.designPlatform == 1 || CDadosCarregados.designPlatform == 2) {
                    columnWidths[c] = form.toPixels(form.scaleX(columnRawWidths[form.orientation][c]), 1);
                } else {
                    columnWidths[c] = form.toPixels(columnRawWidths[form.orientation][c], 1);
                }
            } else {
                columnWidths[c] = form.toPixels(columnRawWidths[form.orientation][c], 1);
            }
            headerTexts[c] = sqlCursorData.getString(7);
            targetFieldIds[c] = CUtil.StringToInt(sqlCursorData.getString(3));
            targetFormIds[c] = CUtil.StringToInt(sqlCursorData.getString(10));
            columnKinds[c] = CUtil.StringToInt(sqlCursorData.getString(12));
            // Type code 9 is handled exactly like a number column from here on.
            if (columnKinds[c] == 9) {
                columnKinds[c] = 2;
            }
            if (columnKinds[c] == 1) { // text
                decimalPlaces[c] = 0;
                aux = sqlCursorData.getString(13);
                // An empty maximum length means no truncation (-1), while "0" would truncate to
                // nothing.
                if (aux.equals("")) {
                    fixedLengths[c] = -1;
                } else {
                    fixedLengths[c] = CUtil.StringToInt(aux);
                }
                displayMasks[c] = "";
                valueMasks[c] = "";
            } else if (columnKinds[c] == 2) { // number
                decimalExpressions[c] = sqlCursorData.getString(6);
                fixedLengths[c] = -1;
                displayMasks[c] = "";
                valueMasks[c] = "";
                signModes[c] = CUtil.StringToInt(sqlCursorData.getString(18));
                valueExpressions[c] = sqlCursorData.getString(19);
                separatorExpressions[c] = sqlCursorData.getString(20);
                zeroPadded[c] = CUtil.StringToInt(sqlCursorData.getString(21)) == 1;
                zeroExpressions[c] = sqlCursorData.getString(24);
            } else if (columnKinds[c] == 3) { // Data
                decimalPlaces[c] = 0;
                fixedLengths[c] = -1;
                displayMasks[c] = sqlCursorData.getString(14);
                valueMasks[c] = sqlCursorData.getString(15);
            } else if (columnKinds[c] == 4) { // Hora
                decimalPlaces[c] = 0;
                fixedLengths[c] = -1;
                displayMasks[c] = sqlCursorData.getString(14);
                valueMasks[c] = sqlCursorData.getString(15);
            } else if (columnKinds[c] == 8) { // DateTime
                decimalPlaces[c] = 0;
                fixedLengths[c] = -1;
                displayMasks[c] = sqlCursorData.getString(14);
                valueMasks[c] = sqlCursorData.getString(15);
            } else {
                decimalPlaces[c] = 0;
                fixedLengths[c] = -1;
                displayMasks[c] = "";
                valueMasks[c] = "";
            }
            columnAggregates[c] = CUtil.StringToInt(sqlCursorData.getString(8));
            aggregateLabels[c] = sqlCursorData.getString(9);
            aggregateValues[c] = 0.0;
            columnEnabled[c] = sqlCursorData.getString(16).equals("1");
            if (columnEnabled[c]) {
                hasCheckedColumn = true;
            }
            if (dataSourceMode == 3) {
                // PTDIND is one-based in the metadata, while the record set fields are read
                // zero-based by fillRows.
                sourceColumnIndex[c] = CUtil.StringToInt(sqlCursorData.getString(11)) - 1;
            }
            columnVisible[c] = CUtil.StringToInt(sqlCursorData.getString(17));
            formatExpressions[c] = sqlCursorData.getString(22);
            // These expressions are evaluated here without variables and again in loadData with
            // the project variables, so values that depend on variables are correct only after a
            // load.
            if (columnKinds[c] == 2) {
                if (decimalExpressions[c].equals("")) {
                    decimalPlaces[c] = -1;
                } else {
                    decimalPlaces[c] = CUtil.StringToInt(form.CalculaExpressaoNum(decimalExpressions[c], null));
                }
                thousandsSeparators[c] = form.CalculaExpressaoStr(valueExpressions[c], null);
                decimalSeparators[c] = form.CalculaExpressaoStr(separatorExpressions[c], null);
                if (decimalSeparators[c].equals("")) {
                    decimalSeparators[c] = ".";
                }
                // Identical separators would make the output ambiguous, so grouping is turned off:
                // with both set to ",", 1234.5 shows as "1234,5".
                if (thousandsSeparators[c].equals(decimalSeparators[c])) {
                    thousandsSeparators[c] = "";
                }
                zeroTexts[c] = form.CalculaExpressaoStr(zeroExpressions[c], null);
            }
            suffixes[c] = form.CalculaExpressaoStr(formatExpressions[c], null);
            // Any non-zero visibility becomes 1, so width × visible is either 0 or the full width.
            if (columnVisible[c] != 0) {
                columnVisible[c] = 1; // fixa em 0 ou 1 somente
            }
            c++;
            sqlCursorData.moveNext();
        }
        sqlCursorData.close();
        totalWidth = 0;
        int leftStubSize = 0;
        int rightStubSize = 0;
        // Resets each target variable and sums the visible widths, split into the frozen (left)
        // and scrolling (right) parts when columns are frozen.
        for (c = 0; c < columnCount; c++) {
            // Limpa a variável da coluna c
            if (targetFieldIds[c] >= 0 && targetFieldIds[c] < 1000) {
                CDadosCarregados.setVariable(null, null, targetFieldIds[c], "", false, true, form.subProjectPrefix);
            }
            if (targetFormIds[c] >= 0 && targetFormIds[c] < 100) {
                CDadosCarregados.setVariable(form, null, targetFormIds[c], "", false, true, form.subProjectPrefix);
            }
            totalWidth += columnWidths[c] * columnVisible[c];
            if (frozenColumns > 0) {
                if (c < frozenColumns) {
                    leftStubSize += columnWidths[c] * columnVisible[c];
                } else {
                    rightStubSize += columnWidths[c] * columnVisible[c];
                }
            }
        }
        // Each list is linked to the other, and the left list's vertical scroll bar is hidden, so
        // the frozen and scrolling halves move as one with a single scroll bar.
        configureList(listLeft = new ScrollableListView(this, form));
        if (frozenColumns > 0) {
            configureList(listRight = new ScrollableListView(this, form));
            listLeft.linkWith(listRight);
            listRight.linkWith(listLeft);
            listLeft.setVerticalScrollBarEnabled(false);
        }
        // Header buttons: frozen-column buttons go straight into headerLayout, and the others go
        // into buttonLayout, which sits inside the scrolling headerAreaStub together with the list
        // below them.
        if (showButtons) {
            buttonLayout = new AbsoluteLayout(form);
            buttonLayout.setBackgroundColor(Color.TRANSPARENT);
            int hLeftStubSize = 0;
            int hRightStubSize = 0;
            for (int col = 0; col < columnCount; col++) {
                Button btn = new Button(form);
                btn.setText(headerTexts[col]);
                btn.setTypeface(headerTypeface, headerStyle);
                btn.setTextSize(CDadosCarregados.textSizeUnit, form.scaleTextSize(headerTextSizes[form.orientation]));
                if (columnAlign[col] == 2) {
                    btn.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                } else if (columnAlign[col] == 3) {
                    btn.setGravity(Gravity.RIGHT + Gravity.CENTER_VERTICAL);
                } else {
                    btn.setGravity(Gravity.LEFT + Gravity.CENTER_VERTICAL);
                }
                btn.setTextColor(CUtil.ParseColor(headerColor, form.subProjectPrefix));
                // buttonColor -1 draws no background, -2 tints the stock drawable light gray, and
                // any other value tints it with the parsed color; the drawable variant follows the
                // border style.
                if (CUtil.StringToInt(buttonColor) == -1) {
                    // transparente
                    btn.setBackgroundColor(Color.TRANSPARENT);
                } else if (CUtil.StringToInt(buttonColor) == -2) {
                    // cinza
                    if (borderStyle == FormField.BorderStyle.STANDARD) {
                        btn.setBackgroundDrawable(btn.getResources().getDrawable(com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_default_small_border));
                    } else {
                        btn.setBackgroundDrawable(btn.getResources().getDrawable(com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_default_small));
                    }
                    btn.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                } else { // personalizada
                    if (borderStyle == FormField.BorderStyle.STANDARD) {
                        btn.setBackgroundDrawable(btn.getResources().getDrawable(com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_default_small_border));
                    } else {
                        btn.setBackgroundDrawable(btn.getResources().getDrawable(com.sysdevmobile.MSSTabletV51.R.drawable.my_btn_default_small));
                    }
                    btn.getBackground().setColorFilter(CUtil.ParseColor(buttonColor, form.subProjectPrefix), PorterDuff.Mode.MULTIPLY);
                }
                btn.setPadding(5, 0, 5, 0);
                btn.setIncludeFontPadding(false);
                // Only the first button is measured, and later buttons use its rowHeight, so all
                // header buttons share one height.
                if (col == 0) {
                    Rect bounds = new Rect();
                    btn.getPaint().getTextBounds("XIJPxijp09", 0, 10, bounds);
                    rowHeight = (int) (bounds.height() * 1.6);
                }
                if (buttonClickEnabled) {
                    // The clicked column is published one-based in CDadosCarregados.clickedColumn
                    // before X16 is sent; clicks on a disabled control send nothing.
                    final int column = col;
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (enabled) {
                                CDadosCarregados.clickedColumn = column + 1;
                                new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, "X16");
                            }
                        }
                    });
                }
                // Buttons are placed left to right at the running offset of the visible widths; a
                // hidden column gets a zero-width button at the same offset as the next one.
                if (frozenColumns > 0) {
                    if (col >= frozenColumns) {
                        buttonLayout.addView(btn, col - frozenColumns, new AbsoluteLayout.LayoutParams(Math.max(columnWidths[col] * columnVisible[col], 0), rowHeight, hRightStubSize, 0));
                        hRightStubSize += columnWidths[col] * columnVisible[col];
                    } else {
                        headerLayout.addView(btn, col, new AbsoluteLayout.LayoutParams(Math.max(columnWidths[col] * columnVisible[col], 0), rowHeight, hLeftStubSize, 0));
                        hLeftStubSize += columnWidths[col] * columnVisible[col];
                    }
                } else {
                    buttonLayout.addView(btn, col, new AbsoluteLayout.LayoutParams(Math.max(columnWidths[col] * columnVisible[col], 0), rowHeight, hLeftStubSize, 0));
                    hLeftStubSize += columnWidths[col] * columnVisible[col];
                }
                cellButtons[col] = btn;
            }
            // The lists sit under the header row at y = rowHeight. In the frozen case the
            // scrolling host starts at leftStubSize and takes the rest of the control's width.
            if (frozenColumns > 0) {
                headerLayout.addView(listLeft, frozenColumns,
                        new AbsoluteLayout.LayoutParams(leftStubSize, form.toPixels(posAndSize[form.orientation].getHeight(), 2) - rowHeight, 0, rowHeight));
                buttonLayout.addView(listRight, columnCount - frozenColumns,
                        new AbsoluteLayout.LayoutParams(rightStubSize, form.toPixels(posAndSize[form.orientation].getHeight(), 2) - rowHeight, 0, rowHeight));
                headerAreaStub.addView(buttonLayout, 0,
                        new AbsoluteLayout.LayoutParams(rightStubSize, form.toPixels(posAndSize[form.orientation].getHeight(), 2), 0, 0));
                headerLayout.addView(headerAreaStub, frozenColumns + 1,
                        new AbsoluteLayout.LayoutParams(form.toPixels(posAndSize[form.orientation].getWidth(), 1) - leftStubSize,
                                form.toPixels(posAndSize[form.orientation].getHeight(), 2), leftStubSize, 0));
            } else {
                buttonLayout.addView(listLeft, columnCount,
                        new AbsoluteLayout.LayoutParams(totalWidth, form.toPixels(posAndSize[form.orientation].getHeight(), 2) - rowHeight, 0, rowHeight));
                headerAreaStub.addView(buttonLayout, 0,
                        new AbsoluteLayout.LayoutParams(totalWidth, form.toPixels(posAndSize[form.orientation].getHeight(), 2), 0, 0));
                headerLayout.addView(headerAreaStub, 0,
                        new AbsoluteLayout.LayoutParams(form.toPixels(posAndSize[form.orientation].getWidth(), 1),
                                form.toPixels(posAndSize[form.orientation].getHeight(), 2), 0, 0));
            }
        } else if (frozenColumns > 0) {
            headerLayout.addView(listLeft, 0,
                    new AbsoluteLayout.LayoutParams(leftStubSize, form.toPixels(posAndSize[form.orientation].getHeight(), 2), 0, 0));
            headerAreaStub.addView(listRight, 0,
                    new AbsoluteLayout.LayoutParams(rightStubSize, form.toPixels(posAndSize[form.orientation].getHeight(), 2), 0, 0));
            headerLayout.addView(headerAreaStub, 1,
                    new AbsoluteLayout.LayoutParams(form.toPixels(posAndSize[form.orientation].getWidth(), 1) - leftStubSize,
                            form.toPixels(posAndSize[form.orientation].getHeight(), 2), leftStubSize, 0));
        } else {
            headerAreaStub.addView(listLeft, 0,
                    new AbsoluteLayout.LayoutParams(totalWidth, form.toPixels(posAndSize[form.orientation].getHeight(), 2), 0, 0));
            headerLayout.addView(headerAreaStub, 0,
                    new AbsoluteLayout.LayoutParams(form.toPixels(posAndSize[form.orientation].getWidth(), 1),
                            form.toPixels(posAndSize[form.orientation].getHeight(), 2), 0, 0));
        }
        // Marks the build complete; updateFitsWidth needs the totalWidth computed above.
        built = true;
        updateFitsWidth();
    }

    /**
     * Abre a ligação e monta as partes da query (colunas, tabelas e junções).
     * Devolve a mensagem de erro, ou vazio.
     */
    String prepareQuery() {
        // A prepared query is dropped when the global data version changed since it was built.
        if (queryPrepared && !preparedVersion.equals(CDadosCarregados.dataVersion)) {
            queryPrepared = false;
        }
        // Nothing is prepared without columns. In mode 1 the method returns without opening a
        // connection, and loadData does not run for that mode.
        if (columnCount != 0 && !queryPrepared) {
            if (dataSourceMode == 1) {
                return "";
            }
            // The previous connection is freed before reopening, so only one record set is held at
            // a time.
            if (connection != null) {
                connection.FreeConnection();
            }
            connection = new DbRecordSet();
            whereClause = "";
            fromClause = "";
            selectColumns = "";
            DbCursor sqlCursorData = new DbCursor(CDadosCarregados.database);
            boolean opened;
            // In mode 2 the table of the first column row is passed to open as its third argument;
            // any other mode opens with filterKey and filterTable.
            if (dataSourceMode == 2) {
                if (!sqlCursorData.executeQuery("Select PTDIDP From " + form.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(fieldId) + " And PTDPAR = 0")) {
                    String error = "Error reading the columns from the ListView!\r\n" + sqlCursorData.lastError;
                    sqlCursorData.close();
                    connection = null;
                    return error;
                }
                sqlCursorData.moveFirst();
                if (sqlCursorData.isEof()) {
                    connection = null;
                    sqlCursorData.close();
                    return "Error reading the columns from the ListView!\r\nNo table to use was found!";
                }
                opened = connection.open(form.subProjectPrefix, "", sqlCursorData.getString(0), true);
            } else {
                opened = connection.open(filterKey, filterTable, "", true);
            }
            if (!opened) {
                String error = connection.lastError;
                connection = null;
                sqlCursorData.close();
                return error;
            }
            // Select list in column order. A column with no source field selects '' so that field
            // position col still matches grid column col when fillRows reads by index in mode 2.
            if (dataSourceMode == 2) {
                if (!sqlCursorData.executeQuery("Select PTDIDP, PTDSCI, PTDORD From " + form.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(fieldId)
                        + " And PTDPAR = 0 Order By PTDORD Asc")) {
                    String error = "Error reading the columns from the ListView!\r\n" + sqlCursorData.lastError;
                    sqlCursorData.close();
                    connection.FreeConnection();
                    connection = null;
                    return error;
                }
                sqlCursorData.moveFirst();
                int columnIndex = 0;
                while (!sqlCursorData.isEof()) {
                    if (columnIndex != 0) {
                        selectColumns = selectColumns + ", ";
                    }
                    if (sqlCursorData.getString(1).equals("")) {
                        selectColumns = selectColumns + "''";
                    } else if (connection.quoteNames) {
                        selectColumns = selectColumns + connection.tablePrefix + "\"" + sqlCursorData.getString(0) + "\".\"" + sqlCursorData.getString(1) + "\"";
                    } else {
                        selectColumns = selectColumns + connection.tablePrefix + sqlCursorData.getString(0) + "." + sqlCursorData.getString(1);
                    }
                    columnIndex++;
                    sqlCursorData.moveNext();
                }
                // One from entry per distinct table (Group By PTDIDP), with the table hint
                // appended when the connection sets noLock.
                if (!sqlCursorData.executeQuery("Select PTDIDP From " + form.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(fieldId)
                        + " And PTDIDP<>'' Group By PTDIDP")) {
                    String error = "Error reading the columns from the ListView!\r\n" + sqlCursorData.lastError;
                    sqlCursorData.close();
                    connection.FreeConnection();
                    connection = null;
                    return error;
                }
                sqlCursorData.moveFirst();
                int tableIndex = 0;
                while (!sqlCursorData.isEof()) {
                    if (tableIndex != 0) {
                        fromClause = fromClause + ", ";
                    }
                    if (connection.quoteNames) {
                        if (connection.noLock) {
                            fromClause = fromClause + connection.tablePrefix + "\"" + sqlCursorData.getString(0) + "\" WITH (nolock)";
                        } else {
                            fromClause = fromClause + connection.tablePrefix + "\"" + sqlCursorData.getString(0) + "\"";
                        }
                    } else if (connection.noLock) {
                        fromClause = fromClause + connection.tablePrefix + sqlCursorData.getString(0) + " WITH (nolock)";
                    } else {
                        fromClause = fromClause + connection.tablePrefix + sqlCursorData.getString(0);
                    }
                    tableIndex++;
                    sqlCursorData.moveNext();
                }
                // Join conditions: rows are grouped by PTDPAR, and each row equals the previous
                // row of its group. For a group 1 of A.x, B.y and C.z this yields "B.y = A.x And
                // C.z = B.y"; the first row of each group only becomes previousColumn, because
                // previousGroup starts at 0 and groups are above 0.
                if (!sqlCursorData.executeQuery("Select PTDIDP, PTDSCI, PTDPAR, PTDORD From " + form.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(fieldId)
                        + " And PTDPAR > 0 Order By PTDPAR, PTDORD")) {
                    String error = "Error reading the columns from the ListView!\r\n" + sqlCursorData.lastError;
                    sqlCursorData.close();
                    connection.FreeConnection();
                    connection = null;
                    return error;
                }
                sqlCursorData.moveFirst();
                // Colunas com o mesmo PTDPAR ligam-se à coluna anterior
                String previousColumn = "";
                int previousGroup = 0;
                int joinCount = 0;
                while (!sqlCursorData.isEof()) {
                    if (previousGroup == CUtil.StringToInt(sqlCursorData.getString(2))) {
                        if (joinCount != 0) {
                            whereClause = whereClause + " And ";
                        }
                        if (connection.quoteNames) {
                            whereClause = whereClause + connection.tablePrefix + "\"" + sqlCursorData.getString(0) + "\".\"" + sqlCursorData.getString(1) + "\" = " + previousColumn;
                        } else {
                            whereClause = whereClause + connection.tablePrefix + sqlCursorData.getString(0) + "." + sqlCursorData.getString(1) + " = " + previousColumn;
                        }
                        joinCount++;
                    }
                    previousGroup = CUtil.StringToInt(sqlCursorData.getString(2));
                    previousColumn = connection.quoteNames
                            ? connection.tablePrefix + "\"" + sqlCursorData.getString(0) + "\".\"" + sqlCursorData.getString(1) + "\""
                            : connection.tablePrefix + sqlCursorData.getString(0) + "." + sqlCursorData.getString(1);
                    sqlCursorData.moveNext();
                }
            }
            // The version is recorded so a later data version change triggers a rebuild.
            queryPrepared = true;
            preparedVersion = CDadosCarregados.dataVersion;
            sqlCursorData.close();
        }
        return "";
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    /**
     * Aumenta a capacidade das tabelas de células, copiando as linhas existentes.
     */
    String growCapacity(boolean whileLoading) {
        // New capacity is old × 2 + 1000 (0 → 1000 → 3000 → 7000). Rows are copied into fresh
        // arrays that replace the old ones only after all copies succeed, and catching Error also
        // turns an allocation failure into the returned message.
        try {
            int count = columnCount;
            String[][] values = new String[count][];
            // Color arrays are copied only when their column-0 inner array exists; setCellColors
            // allocates all columns together, so column 0 stands for all of them.
            boolean copyBackColors = multiRow && cellBackColorSet != null && cellBackColorSet[0] != null;
            int[][] backColors;
            boolean[][] backColorSet;
            if (copyBackColors) {
                backColors = new int[count][];
                backColorSet = new boolean[count][];
            } else {
                backColors = null;
                backColorSet = null;
            }
            boolean copyTextColors = multiRow && cellTextColorSet != null && cellTextColorSet[0] != null;
            int[][] textColors = null;
            boolean[][] textColorSet;
            if (copyTextColors) {
                textColors = new int[count][];
                textColorSet = new boolean[count][];
            } else {
                textColorSet = null;
            }
            for (int col = 0; col < columnCount; col++) {
                values[col] = new String[rowCapacity * 2 + 1000];
                if (copyBackColors) {
                    backColors[col] = new int[rowCapacity * 2 + 1000];
                    backColorSet[col] = new boolean[rowCapacity * 2 + 1000];
                }
                if (copyTextColors) {
                    textColors[col] = new int[rowCapacity * 2 + 1000];
                    textColorSet[col] = new boolean[rowCapacity * 2 + 1000];
                }
            }
            // The loader thread passes true because getRowCount would wait for loading to end, and
            // loading stays true while that same thread runs, so it would never return.
            int rows = whileLoading ? rowCount.get() : getRowCount();
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columnCount; col++) {
                    values[col][row] = cellValues[col][row];
                    if (copyBackColors) {
                        backColors[col][row] = cellBackColors[col][row];
                        backColorSet[col][row] = cellBackColorSet[col][row];
                    }
                    if (copyTextColors) {
                        textColors[col][row] = cellTextColors[col][row];
                        textColorSet[col][row] = cellTextColorSet[col][row];
                    }
                }
            }
            cellValues = values;
            if (copyBackColors) {
                cellBackColors = backColors;
                cellBackColorSet = backColorSet;
            }
            if (copyTextColors) {
                cellTextColors = textColors;
                cellTextColorSet = textColorSet;
            }
            rowCapacity = rowCapacity * 2 + 1000;
            return "";
        } catch (Exception e) {
            return e.toString();
        } catch (Error e) {
            return e.toString();
        }
    }

    /**
     * Remove a linha indicada, ou todas se row == -1.
     */
    void deleteRow(int row) {
        // Row -1 clears everything: any background load is stopped and waited for, cancelLoad is
        // reset for later loads, and the adapters are removed on the UI thread.
        if (row == -1) {
            cancelLoading(true);
            cancelLoad = false;
            rowCount.set(0);
            CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
                @Override
                public void run() {
                    pendingRowUpdates.set(0);
                    listLeft.setAdapter(null);
                    if (listRight != null) {
                        listRight.setAdapter(null);
                    }
                }
            });
            lastSelection = -1;
            lastRow = -1;
            selectedRow = -1;
            return;
        }
        // Rows after the removed one move up by one, and the freed last row is blanked with its
        // color overrides cleared. getRowCount waits for any running load first.
        int count = getRowCount();
        int last = count - 1;
        for (; row < last; row++) {
            for (int col = 0; col < columnCount; col++) {
                cellValues[col][row] = cellValues[col][row + 1];
                if (multiRow && cellBackColors != null && cellBackColorSet[col] != null) {
                    cellBackColors[col][row] = cellBackColors[col][row + 1];
                    cellBackColorSet[col][row] = cellBackColorSet[col][row + 1];
                }
                if (multiRow && cellTextColors != null && cellTextColorSet[col] != null) {
                    cellTextColors[col][row] = cellTextColors[col][row + 1];
                    cellTextColorSet[col][row] = cellTextColorSet[col][row + 1];
                }
            }
        }
        for (int col = 0; col < columnCount; col++) {
            cellValues[col][last] = "";
            if (multiRow && cellBackColors != null && cellBackColorSet[col] != null) {
                cellBackColors[col][last] = Color.rgb(0, 0, 0);
                cellBackColorSet[col][last] = false;
            }
            if (multiRow && cellTextColors != null && cellTextColorSet[col] != null) {
                cellTextColors[col][last] = Color.rgb(0, 0, 0);
                cellTextColorSet[col][last] = false;
            }
        }
        // The stored count drops at once; the adapter-facing counter drops on the UI thread, where
        // the selection is reapplied with scrolling.
        rowCount.decrementAndGet();
        CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
            @Override
            public void run() {
                pendingRowUpdates.decrementAndGet();
                BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                setSelectedRow(getSelectedRow(), true, false);
            }
        });
    }

    /**
     * Exact double comparison of each parsed cell against value. The first pass scans the loaded
     * rows; after waitForLoad the second pass continues from where the first stopped instead of
     * restarting at start.
     */
    int findRowByNumber(int start, int col, double value) {
        if (col >= columnCount) {
            return -1;
        }
        // Segunda passagem depois de esperar pelo fim do carregamento
        for (int pass = 0; pass < 2; pass++) {
            for (; start < rowCount.get(); start++) {
                if (CUtil.StringToDouble(cellValues[col][start]) == value) {
                    return start;
                }
            }
            waitForLoad();
        }
        return -1;
    }

    // Controle de eventos
    @Override
    public void setEvents(String events) {
        // Every event starts disabled, and each listed code switches one on, so an empty string
        // leaves all of them off. The listeners in createInternal and configureList are attached
        // according to these flags, so this must run before create.
        clickEnabled = false;
        focusEnabled = false;
        blurEnabled = false;
        changeEnabled = false;
        doubleTapEnabled = false;
        pressEnabled = false;
        buttonClickEnabled = false;
        selectEnabled = false;
        longPressEnabled = false;
        if (events.equals("")) return;
        CMyToken token = new CMyToken(events, CDadosCarregados.tokenSeparator);
        while (token.HasTokens()) {
            String event = token.GetNextToken();
            if (event.equalsIgnoreCase("X1")) {
                clickEnabled = true;
            } else if (event.equalsIgnoreCase("X2")) {
                focusEnabled = true;
            } else if (event.equalsIgnoreCase("X3")) {
                blurEnabled = true;
            } else if (event.equalsIgnoreCase("X6")) {
                changeEnabled = true;
            } else if (event.equalsIgnoreCase("X7")) {
                doubleTapEnabled = true;
            } else if (event.equalsIgnoreCase("X15")) {
                pressEnabled = true;
            } else if (event.equalsIgnoreCase("X16")) {
                buttonClickEnabled = true;
            } else if (event.equalsIgnoreCase("X17")) {
                selectEnabled = true;
            } else if (event.equalsIgnoreCase("X18")) {
                longPressEnabled = true;
            }
        }
    }

    /**
     * The search text is first converted with the column's value mask into the stored form, so
     * callers pass text in the format getCellValue returns. It uses the same two-pass wait as
     * findRowByNumber.
     */
    int findRowByText(int start, int col, boolean caseSensitive, String text) {
        if (col >= columnCount) {
            return -1;
        }
        if (columnKinds[col] == 3) {
            if (!valueMasks[col].equals("")) {
                text = CUtil.UnformatDate(text, valueMasks[col]);
            }
        } else if (columnKinds[col] == 4) {
            if (!valueMasks[col].equals("")) {
                text = CUtil.UnformatTime(text, valueMasks[col]);
            }
        } else if (columnKinds[col] == 8 && !valueMasks[col].equals("")) {
            text = CUtil.UnformatDateTime(text, valueMasks[col]);
        }
        for (int pass = 0; pass < 2; pass++) {
            for (; start < rowCount.get(); start++) {
                String value = cellValues[col][start];
                if (caseSensitive) {
                    if (value.equals(text)) {
                        return start;
                    }
                } else if (value.equalsIgnoreCase(text)) {
                    return start;
                }
            }
            waitForLoad();
        }
        return -1;
    }

    /**
     * Fills only the non-null holders and returns false for a control without multiRow or an
     * out-of-range cell. Without an override the background alternates colorEven (row 0, 2, …) and
     * colorOdd, and the text uses textColor.
     */
    boolean getCellColors(int row, int col, IntHolder backColorResult, IntHolder textColorResult) {
        if (!multiRow) {
            return false;
        }
        if (row >= getRowCount()) {
            return false;
        }
        if (col >= columnCount) {
            return false;
        }
        if (row < 0) {
            return false;
        }
        if (col < 0) {
            return false;
        }
        if (backColorResult != null) {
            if (cellBackColorSet[col] == null) {
                backColorResult.value = row % 2 != 0 ? colorOdd : colorEven;
            } else if (cellBackColorSet[col][row]) {
                backColorResult.value = cellBackColors[col][row];
            } else {
                backColorResult.value = row % 2 != 0 ? colorOdd : colorEven;
            }
        }
        if (textColorResult != null) {
            if (cellTextColorSet[col] == null) {
                textColorResult.value = CUtil.ParseColor(textColor, form.subProjectPrefix);
            } else if (cellTextColorSet[col][row]) {
                textColorResult.value = cellTextColors[col][row];
            } else {
                textColorResult.value = CUtil.ParseColor(textColor, form.subProjectPrefix);
            }
        }
        return true;
    }

    /**
     * Waits until any background load ends, so the count covers every loaded row, including the
     * totals rows.
     */
    int getRowCount() {
        waitForLoad();
        return rowCount.get();
    }

    /**
     * Waits only when row is within 10 of the loaded edge. The result has the column's value mask
     * applied, and an unloaded or null cell gives "".
     */
    String getCellValue(int row, int col) {
        if (row + 10 > rowCount.get()) {
            waitForRow(row);
        }
        if (row < rowCount.get()) {
            String value = cellValues[col][row];
            if (value == null) {
                return "";
            }
            if (columnKinds[col] == 3) {
                if (!valueMasks[col].equals("")) {
                    value = CUtil.FormatDate(value, valueMasks[col]);
                }
            } else if (columnKinds[col] == 4) {
                if (!valueMasks[col].equals("")) {
                    value = CUtil.FormatTime(value, valueMasks[col]);
                }
            } else if (columnKinds[col] == 8 && !valueMasks[col].equals("")) {
                value = CUtil.FormatDateTime(value, valueMasks[col]);
            }
            return value;
        }
        return "";
    }

    @Override
    public boolean create(AbsoluteLayout s, int pos, Context context, View itemView) {
        return createInternal(s, pos, context, itemView, false);
    }

    /**
     * Insere uma linha vazia na posição indicada, ou no fim se a posição for inválida.
     */
    String insertRow(int position, boolean refresh, IntHolder insertedRow) {
        // getRowCount waits for any running load first. A valid position shifts the following rows
        // down; an invalid one appends at count. Capacity grows when count reaches rowCapacity,
        // because the shift writes index count.
        final int count = getRowCount();
        if (position >= 0 && position < count) {
            if (count >= rowCapacity) {
                String error = growCapacity(false);
                if (!error.equals("")) {
                    return error;
                }
            }
            shiftRowsDown(position);
            rowCount.incrementAndGet();
            for (int col = 0; col < columnCount; col++) {
                // The new cells are written with refresh off; when refresh is set, the selection
                // is reapplied instead.
                setCellValue(position, col, "", false, refresh);
                if (multiRow && cellBackColorSet != null && cellBackColorSet[col] != null) {
                    cellBackColorSet[col][position] = false;
                }
                if (multiRow && cellTextColorSet != null && cellTextColorSet[col] != null) {
                    cellTextColorSet[col][position] = false;
                }
            }
        } else {
            if (count >= rowCapacity) {
                String error = growCapacity(false);
                if (!error.equals("")) {
                    return error;
                }
            }
            rowCount.incrementAndGet();
            for (int col = 0; col < columnCount; col++) {
                setCellValue(count, col, "", false, refresh);
                if (multiRow && cellBackColorSet != null && cellBackColorSet[col] != null) {
                    cellBackColorSet[col][count] = false;
                }
                if (multiRow && cellTextColorSet != null && cellTextColorSet[col] != null) {
                    cellTextColorSet[col][count] = false;
                }
            }
            position = count;
        }
        // The counter is raised on the UI thread. When the grid was empty, a new adapter is
        // attached, since deleteRow(-1) and loadData leave the lists without one.
        CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
            @Override
            public void run() {
                pendingRowUpdates.incrementAndGet();
                if (count == 0) {
                    RowAdapter adapter = new RowAdapter(ListTableControl.this);
                    listLeft.setAdapter(adapter);
                    if (listRight != null) {
                        listRight.setAdapter(adapter);
                    }
                }
            }
        });
        insertedRow.value = position;
        return "";
    }

    /**
     * Define a cor de fundo e/ou de texto de uma célula; row ou col negativos abrangem todas.
     */
    boolean setCellColors(int row, int col, boolean setBack, int backColorValue, boolean setText, int textColorValue, boolean refresh) {
        // Negative row or col widens the range to every row or column: row -1, col 2 colors column
        // 2 in rows 0..count-1. Returns false without multiRow or when an index is at or past the
        // end.
        if (!multiRow) {
            return false;
        }
        int count = getRowCount();
        if (row >= count) {
            return false;
        }
        int cols = columnCount;
        if (col >= cols) {
            return false;
        }
        int lastRowIndex;
        if (row < 0) {
            lastRowIndex = count - 1;
            row = 0;
        } else {
            lastRowIndex = row;
        }
        int lastCol;
        if (col < 0) {
            lastCol = cols - 1;
            col = 0;
        } else {
            lastCol = col;
        }
        if (setBack) {
            // The first override allocates inner arrays for every column at the current capacity,
            // marking the existing rows as unset.
            if (cellBackColorSet[col] == null) {
                for (int c = 0; c < columnCount; c++) {
                    cellBackColors[c] = new int[rowCapacity];
                    cellBackColorSet[c] = new boolean[rowCapacity];
                    for (int r = 0; r < count; r++) {
                        cellBackColorSet[c][r] = false;
                    }
                }
            }
            for (int c = col; c <= lastCol; c++) {
                for (int r = row; r <= lastRowIndex; r++) {
                    cellBackColors[c][r] = backColorValue;
                    cellBackColorSet[c][r] = true;
                }
            }
        }
        if (setText) {
            if (cellTextColorSet[col] == null) {
                for (int c = 0; c < columnCount; c++) {
                    cellTextColors[c] = new int[rowCapacity];
                    cellTextColorSet[c] = new boolean[rowCapacity];
                    for (int r = 0; r < count; r++) {
                        cellTextColorSet[c][r] = false;
                    }
                }
            }
            for (int c = col; c <= lastCol; c++) {
                for (int r = row; r <= lastRowIndex; r++) {
                    cellTextColors[c][r] = textColorValue;
                    cellTextColorSet[c][r] = true;
                }
            }
        }
        if (refresh) {
            CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
                @Override
                public void run() {
                    BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        return true;
    }

    @Override
    public boolean destroy() {
        // Removes the key and header listeners and empties rootLayout; headerLayout and the lists
        // stay referenced, and built stays true.
        if (listLeft != null) listLeft.setOnKeyListener(null);
        if (listRight != null) listRight.setOnKeyListener(null);
        if (headerLayout != null) {
            if (clickEnabled) {
                headerLayout.setOnClickListener(null);
            }
            if (longPressEnabled) {
                headerLayout.setOnLongClickListener(null);
            }
        }
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        return true;
    }

    /**
     * Waits when the row is near the loaded edge. The bounds check calls getRowCount (a full wait)
     * only when row is past the rows loaded so far.
     */
    boolean setCellValue(int row, int col, String value, boolean refresh, boolean updateSelection) {
        if (row + 10 > rowCount.get()) {
            waitForRow(row);
        }
        if (row >= rowCount.get() && row >= getRowCount()) {
            return false;
        }
        if (col < 0) {
            return false;
        }
        if (col >= columnCount) {
            return false;
        }
        cellValues[col][row] = value;
        if (refresh) {
            CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
                @Override
                public void run() {
                    BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        if (updateSelection) {
            CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
                @Override
                public void run() {
                    setSelectedRow(getSelectedRow(), false, false);
                }
            });
        }
        return true;
    }

    /**
     * Records the row, repaints and copies the row into the target variables. When the row changed
     * (or, in multi mode, the highlighted index changed), X6 is sent and the given event follows
     * it; otherwise the event is sent alone.
     */
    void selectRow(int nRow, String event) {
        int lastSelectedRow = selectedRow;
        int oldIndex = currentIndex;
        selectedRow = nRow;
        currentIndex = pendingIndex;
        BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateTargetVariables(nRow);
        boolean changedRow = false;
        if (changeEnabled && (lastSelectedRow != nRow || multiRow && lookupMode == MODE_MULTI && currentIndex != oldIndex)) {
            changedRow = true;
            FieldEventSender sender = new FieldEventSender(new Handler(), form);
            if (event.equals("")) {
                sender.sendEvent(form.formId, fieldId, "X6");
            } else {
                sender.sendEventThen(form.formId, fieldId, "X6", event);
            }
        }
        if (!changedRow && !event.equals("")) {
            new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, event);
        }
    }

    @Override
    public String getCaption() {
        return caption;
    }

    /**
     * Loads actions lazily and sends X15 when press events are on. The result is true only when
     * neither the press event reported handling nor a key action ran, which tells the caller to
     * pass the key to form.processKey.
     */
    boolean onActionKey(int key) {
        if (actionCount == -1) {
            loadActions();
        }
        CDadosCarregados.lastKeyCode = key;
        boolean handled = pressEnabled && new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, "X15");
        boolean hasAction = false;
        if (actionCount > 0) {
            for (int i = 0; i < actionCount; i++) {
                if (actionParams[i] == key) {
                    hasAction = true;
                    break;
                }
            }
        }
        boolean executed = false;
        if (hasAction) {
            executed = new FieldEventSender(new Handler(), form).runKeyActions(actionCount, actions, actionTypes, fieldId, key, actionParams, null);
        }
        return !handled && !executed;
    }

    @Override
    public int getItemCount() {
        return getRowCount();
    }

    /**
     * Records the highlighted index that selectRow later compares in multi mode, and repaints so
     * rows can show it.
     */
    public void onItemHighlighted(int position) {
        currentIndex = position;
        BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getHeight() {
        return posAndSize[form.orientation].getHeight();
    }

    /**
     * A row at or beyond the loaded count becomes -1 and empties the target variables. X6 is sent
     * only with fireEvent, a changed selection and change events enabled.
     */
    boolean setSelectedRow(int row, boolean scroll, boolean fireEvent) {
        if (scroll) {
            listLeft.setSelection(row);
            if (listRight != null) {
                listRight.setSelection(row);
            }
        }
        int previousRow = selectedRow;
        selectedRow = row;
        if (scroll) {
            BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        if (row == -1) {
            clearTargetVariables();
        } else if (row >= rowCount.get()) {
            selectedRow = -1;
            clearTargetVariables();
        } else {
            updateTargetVariables(row);
            if (scroll) {
                listLeft.setSelection(row);
                if (listRight != null) {
                    listRight.setSelection(row);
                }
            }
        }
        if (fireEvent && previousRow != selectedRow && changeEnabled) {
            new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, "X6");
        }
        return true;
    }

    /**
     * Executa a query e carrega as linhas; com loadMode == 1 o carregamento corre numa thread.
     */
    String loadData(int loadMode) {
        // Calls are serialised by polling busy every 100 ms, under the table's lock so that only
        // one caller sees busy cleared and sets it. Every return path below clears busy again; a
        // path that did not would block all later loads.
        synchronized (this) {
            while (busy) {
                CUtil.Sleep(100);
            }
            busy = true;
        }
        // Only data source modes other than 0 and 1 load rows; the rest of the method resets the
        // grid, builds the query and fills it.
        if (dataSourceMode != 1 && dataSourceMode != 0) {
            baseQuery = "";
            // Any running loader is stopped and waited for before the arrays it writes are
            // replaced.
            cancelLoading(true);
            cancelLoad = false;
            if (columnCount == 0) {
                busy = false;
                return "";
            }
            rowCount.set(0);
            CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
                @Override
                public void run() {
                    pendingRowUpdates.set(0);
                    listLeft.setAdapter(null);
                    if (listRight != null) {
                        listRight.setAdapter(null);
                    }
                }
            });
            lastSelection = -1;
            lastRow = -1;
            selectedRow = -1;
            // Project variables are loaded into a temporary context for the clause builders and
            // the column expressions below.
            TempVars vars = new TempVars();
            ErrorInfo errorInfo = new ErrorInfo();
            vars.errorState = errorInfo;
            errorInfo.line = 0;
            errorInfo.code = 0;
            errorInfo.message = "";
            errorInfo.details = "";
            vars.subProjectPrefix = form.subProjectPrefix;
            ProjectVariables numericVars = new ProjectVariables(null);
            ProjectStringVariables stringVars = new ProjectStringVariables(null);
            CDadosCarregados.loadProjectVariables(form.subProjectPrefix, numericVars, stringVars);
            vars.variaveisProject = numericVars.values;
            vars.variaveisStringProject = stringVars.values;
            // Variables are emptied because the selection has just been reset to -1.
            clearTargetVariables();
            String error = prepareQuery();
            if (!error.equals("")) {
                busy = false;
                return error;
            }
            if (connection == null) {
                busy = false;
                return "";
            }
            QueryBuilder builder = new QueryBuilder(form);
            StringRef queryRef = new StringRef("");
            String query;
            // Mode 2 query: the prepared select and from parts, the join conditions as the Where
            // clause, then the user filter and ordering.
            if (dataSourceMode == 2) {
                query = "Select " + selectColumns + " From " + fromClause;
                if (!whereClause.equals("")) {
                    if (queryVersion.equals("2.4")) {
                        query = query + " Where " + whereClause;
                        String order = builder.buildLegacyClause(orderExpr, null, connection.quoteNames, false, connection.tablePrefix, vars);
                        String where = builder.buildLegacyClause(whereExpr, null, connection.quoteNames, false, connection.tablePrefix, vars);
                        if (!where.equals("")) {
                            String trimmed = where.trim();
                            // A legacy filter that starts with ORDER BY or GROUP BY (with one or
                            // two spaces) is appended as is instead of being joined with And.
                            if (!CUtil.Left(trimmed, 8).equalsIgnoreCase("ORDER BY")
                                    && !CUtil.Left(trimmed, 8).equalsIgnoreCase("GROUP BY")
                                    && !CUtil.Left(trimmed, 9).equalsIgnoreCase("ORDER  BY")
                                    && !CUtil.Left(trimmed, 9).equalsIgnoreCase("GROUP  BY")) {
                                query = query + " And " + trimmed;
                            } else {
                                query = query + " " + trimmed;
                            }
                        }
                        if (!order.equals("")) {
                            query = query + " Order By " + order.trim();
                        }
                    } else {
                        // buildClause receives the query through queryRef and may rewrite it, so
                        // the query is re-read from queryRef.value before the join conditions are
                        // added.
                        queryRef.value = query;
                        String where = builder.buildClause(whereExpr, vars, 1, 1, queryRef, connection.quoteNames, connection.noLock, connection.tablePrefix, null, 0, null, 0).trim();
                        query = queryRef.value + " Where " + whereClause;
                        if (!where.equals("")) {
                            query = query + " And " + where;
                        }
                        String order = builder.buildClause(orderExpr, vars, 1, 1, null, true, false, "", null, 0, null, 0).trim();
                        if (!order.equals("")) {
                            query = query + " Order By " + order;
                        }
                    }
                } else if (queryVersion.equals("2.4")) {
                    String order = builder.buildLegacyClause(orderExpr, null, connection.quoteNames, false, connection.tablePrefix, vars);
                    String where = builder.buildLegacyClause(whereExpr, null, connection.quoteNames, false, connection.tablePrefix, vars);
                    if (!where.equals("")) {
                        String trimmed = where.trim();
                        if (!CUtil.Left(trimmed, 8).equalsIgnoreCase("ORDER BY")
                                && !CUtil.Left(trimmed, 8).equalsIgnoreCase("GROUP BY")
                                && !CUtil.Left(trimmed, 9).equalsIgnoreCase("ORDER  BY")
                                && !CUtil.Left(trimmed, 9).equalsIgnoreCase("GROUP  BY")) {
                            query = query + " Where " + trimmed;
                        } else {
                            query = query + " " + trimmed;
                        }
                    }
                    if (!order.equals("")) {
                        query = query + " Order By " + order.trim();
                    }
                } else {
                    queryRef.value = query;
                    String where = builder.buildClause(whereExpr, vars, 1, 1, queryRef, connection.quoteNames, connection.noLock, connection.tablePrefix, null, 0, null, 0).trim();
                    query = queryRef.value;
                    if (!where.equals("")) {
                        query = query + " Where " + where;
                    }
                    String order = builder.buildClause(orderExpr, vars, 1, 1, null, true, false, "", null, 0, null, 0).trim();
                    if (!order.equals("")) {
                        query = query + " Order By " + order;
                    }
                }
            } else {
                query = builder.buildClause(customQuery, vars, 1, 1, null, true, false, "", null, 0, null, 0);
            }
            // The old rows are released; allocateRows then sizes the arrays from the new record
            // count.
            for (int col = 0; col < columnCount; col++) {
                cellValues[col] = null;
                if (multiRow && cellBackColors != null) {
                    cellBackColors[col] = null;
                    cellBackColorSet[col] = null;
                }
                if (multiRow && cellTextColors != null) {
                    cellTextColors[col] = null;
                    cellTextColorSet[col] = null;
                }
            }
            rowCapacity = 0;
            hasTotals = false;
            totalsRow = -1;
            totalRowPos = -1;
            // Totals are enabled by any aggregate above 1, and the number formatting settings are
            // re-evaluated now that the project variables are available.
            for (int col = 0; col < columnCount; col++) {
                if (columnAggregates[col] > 1) {
                    aggregateValues[col] = 0.0;
                    hasTotals = true;
                }
                if (columnKinds[col] == 2) {
                    if (decimalExpressions[col].equals("")) {
                        decimalPlaces[col] = -1;
                    } else {
                        decimalPlaces[col] = CUtil.StringToInt(form.CalculaExpressaoNum(decimalExpressions[col], null));
                    }
                    thousandsSeparators[col] = form.CalculaExpressaoStr(valueExpressions[col], vars);
                    decimalSeparators[col] = form.CalculaExpressaoStr(separatorExpressions[col], vars);
                    if (decimalSeparators[col].equals("")) {
                        decimalSeparators[col] = ".";
                    }
                    if (thousandsSeparators[col].equals(decimalSeparators[col])) {
                        thousandsSeparators[col] = "";
                    }
                    zeroTexts[col] = form.CalculaExpressaoStr(zeroExpressions[col], vars);
                }
                suffixes[col] = form.CalculaExpressaoStr(formatExpressions[col], vars);
            }
            baseQuery = query;
            if (connection.pagedQueries) {
                pageOffset = 0;
                if (!CUtil.Left(query, 6).equalsIgnoreCase("pragma")) {
                    limitQuery = baseQuery + " LIMIT " + limitClause + " OFFSET " + CUtil.IntToString(pageOffset);
                } else {
                    limitQuery = baseQuery;
                }
            }
            if (!connection.Execute(connection.pagedQueries ? limitQuery : baseQuery)) {
                String message = "Error executing query!\r\n" + connection.lastError;
                connection.FreeConnection();
                busy = false;
                return message;
            }
            allocateRows();
            // With loadMode 1 the rows are copied on a new thread and the method returns ""
            // without waiting, so errors from fillRows appear only as messages. Other modes fill
            // inline and report failure.
            if (loadMode == 1) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loading = true;
                        cancelLoad = false;
                        fillRows(loadMode);
                        loading = false;
                    }
                }).start();
                CUtil.Sleep(50);
            } else if (!fillRows(loadMode)) {
                busy = false;
                return "Error adding records to table control!";
            }
            busy = false;
            return "";
        }
        busy = false;
        return "";
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    /**
     * Capacity is the record count plus 2 for the blank and totals rows plus 100 spare: 50 records
     * give 152. A fresh adapter is attached on the UI thread.
     */
    void allocateRows() {
        rowCapacity = connection.GetRecordCount() + 2 + 100;
        for (int col = 0; col < columnCount; col++) {
            cellValues[col] = new String[rowCapacity];
        }
        CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
            @Override
            public void run() {
                RowAdapter adapter = new RowAdapter(ListTableControl.this);
                listLeft.setAdapter(adapter);
                if (listRight != null) {
                    listRight.setAdapter(adapter);
                }
            }
        });
    }

    @Override
    public String getSupportItem() {
        return supportItem;
    }

    /**
     * Does nothing unless mr is true, so a control keeps its single-row defaults. A negative
     * frozen column count is stored as 0.
     */
    void setMultiRow(boolean mr, boolean wr, int offsetA, int offsetL,
                     boolean transp, int clrEven, int clrOdd, int clrSelect, int clrText, int selMode, boolean scrollEn, boolean flingEn, boolean noHeader, int frozenCol) {
        if (!mr) return;
        multiRow = mr;
        wrapRows = wr;
        colorEven = clrEven;
        colorOdd = clrOdd;
        selectColor = clrSelect;
        defaultTextColor = clrText;
        lookupMode = selMode;
        scrollEnabled = scrollEn;
        flingEnabled = flingEn;
        headerHidden = noHeader;
        if (mr) {
            multiRowOffsets[0] = offsetA;
            multiRowOffsets[1] = offsetL;
            multiRowOffset = multiRowOffsets[form.orientation];
        }
        transparent = transp;
        frozenColumns = frozenCol;
        if (frozenCol < 0) frozenColumns = 0;
    }

    /**
     * Header size 0 or below becomes 10. The orientation-1 size is scaled on platforms 1 and 2, or
     * uses the font size ratio on platform 3: size 10 with font sizes 12 and 18 gives 15.
     */
    public void setHeaderOptions(boolean hasButtons, int tPortrait, String fontColor, int fontStyleCode, String btnColor) {
        showButtons = hasButtons;
        headerTextSizes[0] = tPortrait;
        headerColor = StringResolver.resolve(fontColor, form.subProjectPrefix);
        headerFontStyle = fontStyleCode;
        buttonColor = StringResolver.resolve(btnColor, form.subProjectPrefix);
        // Calcular a outra fonte
        if (headerTextSizes[0] <= 0) headerTextSizes[0] = 10;
        if (CDadosCarregados.designPlatform == 1 || CDadosCarregados.designPlatform == 2) {
            headerTextSizes[1] = form.scaleY(headerTextSizes[0]);
        } else if (CDadosCarregados.designPlatform == 3) {
            headerTextSizes[1] = (int) (headerTextSizes[0] * ((double) fontSizes[1] / fontSizes[0]));
        } else {
            headerTextSizes[1] = headerTextSizes[0];
        }
        headerStyle = Typeface.NORMAL;
        if (headerFontStyle == 1 || headerFontStyle == 4 || headerFontStyle == 5 || headerFontStyle == 6)
            headerStyle |= Typeface.BOLD;
        if (headerFontStyle == 3 || headerFontStyle == 4 || headerFontStyle == 6 || headerFontStyle == 7)
            headerStyle |= Typeface.ITALIC;
        headerTypeface = CUtil.GetTypeface(fontName, headerFontStyle, form.subProjectPrefix);
    }

    @Override
    public int getWidth() {
        return posAndSize[form.orientation].getWidth();
    }

    /**
     * Changes the visibility multiplier and re-lays out columns and buttons; col must be a valid
     * index.
     */
    void setHiddenColumn(int col, boolean visible) {
        if (visible) {
            columnVisible[col] = 1;
        } else {
            columnVisible[col] = 0;
        }
        updateColumnLayout();
    }

    @Override
    public int getX() {
        return posAndSize[form.orientation].getX();
    }

    /**
     * Define a largura de uma coluna; com largura negativa mede o conteúdo
     * (e o cabeçalho, se for -2).
     */
    void defineColumn(int col, int fixedWidth, int maxRows) {
        // Marks the width as measured so updateColumnLayout keeps it. A non-negative fixedWidth is
        // converted from design units to pixels.
        columnRawWidths[form.orientation][col] = -1;
        if (fixedWidth >= 0) {
            columnWidths[col] = form.toPixels(fixedWidth, 1);
        } else {
            RowAdapter adapter = (RowAdapter) listLeft.getAdapter();
            TextView tv = new TextView(form);
            tv.setSingleLine(true);
            tv.setTypeface(cellTypeface, textStyleFlags);
            tv.setTextSize(CDadosCarregados.textSizeUnit, form.scaleTextSize(fontSizes[form.orientation]));
            // The text width of each row (up to maxRows, or all rows when maxRows ≤ 0) plus a
            // margin of 0.6 × rowHeight is measured: with rowHeight 32 the margin is 19 px. A
            // failed measurement counts as 0.
            int margin = (int) (rowHeight * 0.6);
            int w = 0;
            for (int row = 0; row < rowCount.get() && (row < maxRows || maxRows <= 0); row++) {
                int w2 = 0;
                try {
                    w2 = (int) tv.getPaint().measureText(formatCell(row, col, cellValues[col][row])) + margin;
                } catch (Exception e) {
                }
                w = Math.max(w, w2);
            }
            if (fixedWidth == -2) {
                // Contabiliza os cabeçalhos na largura
                TextView tv2 = new TextView(form);
                tv2.setSingleLine(true);
                tv2.setTypeface(headerTypeface, headerStyle);
                tv2.setTextSize(CDadosCarregados.textSizeUnit, form.scaleTextSize(headerTextSizes[form.orientation]));
                int w2 = 0;
                try {
                    w2 = (int) tv2.getPaint().measureText(headerTexts[col]) + margin;
                } catch (Exception e) {
                }
                w = Math.max(w, w2);
            }
            columnWidths[col] = w;
            // A última coluna ocupa o espaço que sobrar
            if (col == columnCount - 1) {
                int listWidth = 0;
                for (int c = 0; c < columnCount - 1; c++) {
                    listWidth += columnWidths[c] * columnVisible[c];
                }
                int availableWidth = headerLayout.getLayoutParams().width;
                if (columnWidths[col] * columnVisible[col] + listWidth < availableWidth) {
                    columnWidths[col] = availableWidth - listWidth;
                }
            }
        }
    }

    @Override
    public int getY() {
        return posAndSize[form.orientation].getY();
    }

    void configureList(final ScrollableListView list) {
        // Divider styles 0 and 3 draw no divider; the others draw a 1 px line in dividerColor.
        if (dividerStyle != 0 && dividerStyle != 3) {
            list.setDivider(new ColorDrawable(dividerColor));
            list.setDividerHeight(1);
        } else {
            list.setDividerHeight(0);
        }
        list.setFocusable(true);
        list.setFocusableInTouchMode(true);
        if (transparent) {
            list.setBackgroundColor(Color.TRANSPARENT);
            list.setCacheColorHint(0);
            list.setScrollingCacheEnabled(false);
        } else {
            list.setBackgroundColor(backgroundColor);
        }
        list.setEnabled(enabled);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // A tap selects the row without an extra event and returns focus to the list.
                selectRow(position, "");
                list.requestFocus();
            }
        });
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
                // Selection from keyboard movement only counts once a row has been selected.
                if (selectedRow >= 0) {
                    selectRow(position, "");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> a) {
            }
        });
        if (focusEnabled || blurEnabled) {
            list.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean focus) {
                    if (focus && focusEnabled) {
                        new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, "X2");
                    }
                    if (!focus && blurEnabled) {
                        new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, "X3");
                    }
                }
            });
        }
        // Configurar clique
        if (doubleTapEnabled || clickEnabled || longPressEnabled) {
            // Touch gestures map the touch point to a row, trying the left list and then the
            // right. A hit selects the row and chains the gesture's event; a miss sends the event
            // for the field alone.
            final GestureDetector gestureDetector = new GestureDetector(form, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTapEnabled) {
                        int position = listLeft.pointToPosition((int) e.getX(), (int) e.getY());
                        if (position == AdapterView.INVALID_POSITION && listRight != null) {
                            position = listRight.pointToPosition((int) e.getX(), (int) e.getY());
                        }
                        if (position != AdapterView.INVALID_POSITION) {
                            selectRow(position, "X7");
                        } else {
                            new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, "X7");
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Any focused field loses focus on a long press, even when long-press events
                    // are disabled.
                    FieldContainer owner = container;
                    FocusableField focused = owner.focusedField;
                    if (focused != null) {
                        focused.setFocus(owner, false); // tira o foco atual
                    }
                    if (longPressEnabled) {
                        int position = listLeft.pointToPosition((int) e.getX(), (int) e.getY());
                        if (position == AdapterView.INVALID_POSITION && listRight != null) {
                            position = listRight.pointToPosition((int) e.getX(), (int) e.getY());
                        }
                        if (position != AdapterView.INVALID_POSITION) {
                            selectRow(position, "X18");
                        } else {
                            new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, "X18");
                        }
                    }
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (clickEnabled) {
                        int position = listLeft.pointToPosition((int) e.getX(), (int) e.getY());
                        if (position == AdapterView.INVALID_POSITION && listRight != null) {
                            position = listRight.pointToPosition((int) e.getX(), (int) e.getY());
                        }
                        if (position != AdapterView.INVALID_POSITION) {
                            selectRow(position, "X1");
                        } else {
                            new FieldEventSender(new Handler(), form).sendEvent(form.formId, fieldId, "X1");
                        }
                        return true;
                    }
                    return false;
                }
            });
            list.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The touch is consumed only when the detector handles it, such as an enabled
                    // double tap or single tap.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    @Override
    public void updateLayout() {
        // Reapplies geometry for the current orientation, then column widths, and subtracts the
        // header row from the list heights when buttons are shown.
        int orientation = form.orientation;
        if (rootLayout != null) {
            rootLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    form.toPixels(posAndSize[orientation].getWidth(), 1),
                    form.toPixels(posAndSize[orientation].getHeight(), 2),
                    form.toPixels(posAndSize[orientation].getX(), 1),
                    form.toPixels(posAndSize[orientation].getY(), 2)));
        }
        if (headerLayout != null) {
            applyFont();
            headerLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    form.toPixels(posAndSize[orientation].getWidth(), 1),
                    form.toPixels(posAndSize[orientation].getHeight(), 2), 0, 0));
            updateColumnLayout();
        }
        updateFitsWidth();
        if (listLeft != null) {
            ViewGroup.LayoutParams lp = listLeft.getLayoutParams();
            if (showButtons) {
                lp.height = form.toPixels(posAndSize[form.orientation].getHeight(), 2) - rowHeight;
            } else {
                lp.height = form.toPixels(posAndSize[form.orientation].getHeight(), 2);
            }
        }
        if (listRight != null) {
            ViewGroup.LayoutParams lp = listRight.getLayoutParams();
            if (showButtons) {
                lp.height = form.toPixels(posAndSize[form.orientation].getHeight(), 2) - rowHeight;
            } else {
                lp.height = form.toPixels(posAndSize[form.orientation].getHeight(), 2);
            }
        }
        if (showButtons) {
            if (buttonLayout != null) {
                ViewGroup.LayoutParams lp = buttonLayout.getLayoutParams();
                lp.height = form.toPixels(posAndSize[form.orientation].getHeight(), 2);
            }
        }
    }

    /**
     * Moves rows position..count-1 down by one, starting from the end so nothing is overwritten;
     * the caller must ensure index count is within capacity.
     */
    void shiftRowsDown(int position) {
        for (int row = getRowCount(); row > position; row--) {
            for (int col = 0; col < columnCount; col++) {
                cellValues[col][row] = cellValues[col][row - 1];
                if (multiRow && cellBackColors != null && cellBackColorSet[col] != null) {
                    cellBackColors[col][row] = cellBackColors[col][row - 1];
                    cellBackColorSet[col][row] = cellBackColorSet[col][row - 1];
                }
                if (multiRow && cellTextColors != null && cellTextColorSet[col] != null) {
                    cellTextColors[col][row] = cellTextColors[col][row - 1];
                    cellTextColorSet[col][row] = cellTextColorSet[col][row - 1];
                }
            }
        }
    }

    @Override
    public void setBackColor(String color) {
        backColor = color;
        backgroundColor = CUtil.ParseColor(color, form.subProjectPrefix);
        try {
            if (headerLayout != null) {
                if (transparent) {
                    headerLayout.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    headerLayout.setBackgroundColor(backgroundColor);
                }
            }
            if (listLeft != null) {
                if (transparent) {
                    listLeft.setBackgroundColor(Color.TRANSPARENT);
                    listLeft.setCacheColorHint(0);
                    listLeft.setScrollingCacheEnabled(false);
                } else {
                    listLeft.setBackgroundColor(backgroundColor);
                }
                if (listRight != null) {
                    if (transparent) {
                        listRight.setBackgroundColor(Color.TRANSPARENT);
                        listRight.setCacheColorHint(0);
                        listRight.setScrollingCacheEnabled(false);
                    } else {
                        listRight.setBackgroundColor(backgroundColor);
                    }
                }
                BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only sets cancelLoad while a loader runs. Callers reset cancelLoad to false after waiting,
     * so the next load is not cancelled at once.
     */
    void cancelLoading(boolean wait) {
        if (loading) {
            cancelLoad = true;
            if (wait) {
                waitForLoad();
            }
        }
    }

    /**
     * Lê os registos da ligação para as células, por páginas quando a ligação o exige,
     * e acrescenta as linhas de totais.
     */
    boolean fillRows(int loadMode) {
        // Background fills are counted in backgroundLoaders so that each loader can slow itself by
        // one millisecond per other loader.
        if (loadMode == 1) {
            CDadosCarregados.backgroundLoaders.incrementAndGet();
        }
        int recordCount = connection.GetRecordCount();
        int row = 0;
        int pending = 0;
        // The outer loop handles pages. A page of 200 or more records triggers the next OFFSET, so
        // 450 records arrive as 200, 200 and 50, and the short page ends the loop.
        while (recordCount > 0 && !cancelLoad) {
            connection.MoveFirst();
            while (!connection.IsEOF() && !cancelLoad) {
                // Rows written but not yet counted are published before growing, because
                // growCapacity copies only rowCount rows and would drop them. Keeping two rows
                // spare leaves room for the blank and totals rows.
                if (row + 2 >= rowCapacity) {
                    addRows(pending);
                    String error = growCapacity(true);
                    if (!error.equals("")) {
                        if (loadMode == 1) {
                            CDadosCarregados.backgroundLoaders.decrementAndGet();
                        }
                        String message = "Error filling a ListView!\r\n" + error;
                        CUtil.ShowMessage("Error", message, form, form.uiContext);
                        return false;
                    }
                    pending = 0;
                }
                for (int col = 0; col < columnCount; col++) {
                    int field = dataSourceMode == 3 ? sourceColumnIndex[col] : col;
                    cellValues[col][row] = connection.GetFieldValueString(field);
                    // Minimum and maximum start from row 0's value; sums simply add. A non-numeric
                    // cell parses to whatever StringToDouble gives.
                    if (columnAggregates[col] == 5) {
                        double number = CUtil.StringToDouble(cellValues[col][row]);
                        if (row == 0 || number < aggregateValues[col]) {
                            aggregateValues[col] = number;
                        }
                    } else if (columnAggregates[col] == 6) {
                        double number = CUtil.StringToDouble(cellValues[col][row]);
                        if (row == 0 || number > aggregateValues[col]) {
                            aggregateValues[col] = number;
                        }
                    } else if (columnAggregates[col] > 1) {
                        aggregateValues[col] += CUtil.StringToDouble(cellValues[col][row]);
                    }
                    if (col == 0) {
                        pending++;
                    }
                }
                // On cancellation the partly filled row is not counted.
                if (cancelLoad) {
                    break;
                }
                row++;
                // Every 50 rows the pending rows are published so the list grows while loading;
                // mode 3 publishes only when the capacity grows and at the end.
                if (row % 50 == 0 && loadMode != 3) {
                    addRows(pending);
                    pending = 0;
                }
                // The throttle sleeps once per row, in milliseconds equal to the number of other
                // background loaders, and is skipped while a reader is waiting.
                if (loadMode == 1 && pendingLoads.get() == 0) {
                    int delay = CDadosCarregados.backgroundLoaders.get() - 1;
                    if (delay > 0) {
                        CUtil.Sleep(delay);
                    }
                }
                connection.MoveNext();
            }
            if (cancelLoad) {
                break;
            }
            if (connection.pagedQueries && recordCount >= 200) {
                pageOffset += 200;
                if (!CUtil.Left(baseQuery, 6).equalsIgnoreCase("pragma")) {
                    limitQuery = baseQuery + " LIMIT " + limitClause + " OFFSET " + CUtil.LongToString(pageOffset);
                } else {
                    limitQuery = baseQuery;
                }
                if (!connection.Execute(limitQuery)) {
                    if (loadMode == 1) {
                        CDadosCarregados.backgroundLoaders.decrementAndGet();
                    }
                    String message = "Error filling a ListView!\r\n" + connection.lastError;
                    CUtil.ShowMessage("Error", message, form, form.uiContext);
                    return false;
                }
                recordCount = connection.GetRecordCount();
                continue;
            }
            recordCount = 0;
        }
        if (loadMode != 3) {
            addRows(pending);
            pending = 0;
        }
        connection.FreeConnection();
        // Totals use the rows still pending: with 10 records, row 10 is the blank row and row 11
        // the totals row. Average divides the sum by the record count, and count stores it.
        if (hasTotals) {
            // Linha vazia seguida da linha de totais
            for (int col = 0; col < columnCount; col++) {
                cellValues[col][rowCount.get() + pending] = "";
            }
            totalsRow = row;
            pending++;
            int totalsPosition = row + 1;
            for (int col = 0; col < columnCount; col++) {
                cellValues[col][rowCount.get() + pending] = "";
                if (columnAggregates[col] > 1) {
                    if (columnAggregates[col] == 3) {
                        if (row > 0) {
                            aggregateValues[col] = aggregateValues[col] / row;
                        }
                    } else if (columnAggregates[col] == 4) {
                        aggregateValues[col] = row;
                    }
                    if (columnAggregates[col] == 7) {
                        cellValues[col][rowCount.get() + pending] = aggregateLabels[col];
                    } else {
                        cellValues[col][rowCount.get() + pending] = CUtil.FormatDouble(aggregateValues[col], 12, 9, false);
                    }
                }
            }
            pending++;
            totalRowPos = totalsPosition;
        }
        // The final rows, including any totals, become visible here.
        addRows(pending);
        if (loadMode == 1) {
            CDadosCarregados.backgroundLoaders.decrementAndGet();
        }
        return true;
    }

    @Override
    public void setBorderStyle(FormField.BorderStyle style) {
        borderStyle = style;
        if (headerLayout != null) {
            // A standard border draws the frame and adds asymmetric padding; other styles remove
            // both.
            headerLayout.bordered = style == FormField.BorderStyle.STANDARD;
            if (style == FormField.BorderStyle.STANDARD) {
                headerLayout.setPadding(2, 1, 1, 2);
            } else {
                headerLayout.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * rowCount grows at once on the calling thread, while the adapter-facing counter grows later
     * on the UI thread, keeping the adapter consistent with what it was told.
     */
    void addRows(final int count) {
        rowCount.addAndGet(count);
        CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
            @Override
            public void run() {
                pendingRowUpdates.addAndGet(count);
                BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void setCaption(String cpt) {
        caption = cpt;
    }

    /**
     * Places the buttons in columnOrder, one pixel narrower than their column, on the frozen or
     * scrolling side.
     */
    void layoutHeaderButtons() {
        CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
            @Override
            public void run() {
                if (showButtons) {
                    int leftOffset = 0;
                    int rightOffset = 0;
                    for (int i = 0; i < columnCount; i++) {
                        int col = columnOrder[i];
                        if (frozenColumns > 0 && i >= frozenColumns) {
                            cellButtons[col].setLayoutParams(new AbsoluteLayout.LayoutParams(
                                    Math.max(columnWidths[col] * columnVisible[col] - 1, 0), rowHeight, rightOffset, 0));
                            rightOffset += columnWidths[col] * columnVisible[col];
                        } else {
                            cellButtons[col].setLayoutParams(new AbsoluteLayout.LayoutParams(
                                    Math.max(columnWidths[col] * columnVisible[col] - 1, 0), rowHeight, leftOffset, 0));
                            leftOffset += columnWidths[col] * columnVisible[col];
                        }
                    }
                }
                if (rowCount.get() > 0 && listLeft != null) {
                    BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean estado) {
        // Stores the state for later-built lists and applies it to the existing views.
        enabled = estado;
        if (rootLayout != null) {
            rootLayout.setEnabled(estado);
            container.refreshLayout();
        }
        if (listLeft != null) listLeft.setEnabled(estado);
        if (listRight != null) listRight.setEnabled(estado);
    }

    /**
     * Recalcula as larguras das colunas e reposiciona botões e listas.
     */
    void updateColumnLayout() {
        // On the UI thread, widths are recomputed from design units except those marked -1, and
        // the buttons, scrolling host and list widths are placed in columnOrder.
        CUtil.RunOnUiThread(true, form.uiContext, new UiTask() {
            @Override
            public void run() {
                totalWidth = 0;
                int orientation = form.orientation;
                for (int col = 0; col < columnCount; col++) {
                    if (columnRawWidths[orientation][col] >= 0) {
                        if (orientation != 0 && (CDadosCarregados.designPlatform == 1 || CDadosCarregados.designPlatform == 2)) {
                            columnWidths[col] = form.toPixels(form.scaleX(columnRawWidths[orientation][col]), 1);
                        } else {
                            columnWidths[col] = form.toPixels(columnRawWidths[orientation][col], 1);
                        }
                    }
                }
                int leftWidth = 0;
                int rightWidth = 0;
                int leftOffset = 0;
                int rightOffset = 0;
                for (int i = 0; i < columnCount; i++) {
                    int col = columnOrder[i];
                    int width = columnWidths[col] * columnVisible[col];
                    totalWidth += width;
                    if (frozenColumns > 0) {
                        if (i < frozenColumns) {
                            leftWidth += width;
                        } else {
                            rightWidth += width;
                        }
                    }
                    if (showButtons) {
                        if (frozenColumns > 0 && i >= frozenColumns) {
                            cellButtons[col].setLayoutParams(new AbsoluteLayout.LayoutParams(width, rowHeight, rightOffset, 0));
                            rightOffset += width;
                        } else {
                            cellButtons[col].setLayoutParams(new AbsoluteLayout.LayoutParams(width, rowHeight, leftOffset, 0));
                            leftOffset += width;
                        }
                    }
                }
                if (frozenColumns > 0) {
                    headerAreaStub.setLayoutParams(new AbsoluteLayout.LayoutParams(
                            form.toPixels(posAndSize[orientation].getWidth(), 1) - leftWidth,
                            form.toPixels(posAndSize[orientation].getHeight(), 2), leftWidth, 0));
                } else {
                    headerAreaStub.setLayoutParams(new AbsoluteLayout.LayoutParams(
                            form.toPixels(posAndSize[orientation].getWidth(), 1),
                            form.toPixels(posAndSize[orientation].getHeight(), 2), 0, 0));
                }
                try {
                    if (listRight == null) {
                        ((AbsoluteLayout.LayoutParams) listLeft.getLayoutParams()).width = totalWidth;
                    } else {
                        ((AbsoluteLayout.LayoutParams) listLeft.getLayoutParams()).width = leftWidth;
                        ((AbsoluteLayout.LayoutParams) listRight.getLayoutParams()).width = rightWidth;
                    }
                } catch (Exception e) {
                }
                if (rowCount.get() > 0 && listLeft != null) {
                    BaseAdapter adapter = (RowAdapter) listLeft.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                updateFitsWidth();
            }
        });
    }

    @Override
    public void focus() {
        if (rootLayout != null) {
            rootLayout.requestFocus();
        }
    }

    /**
     * Espera, durante o carregamento, até a linha indicada (mais uma margem) estar disponível.
     */
    public void waitForRow(int row) {
        // Registers as a waiter so the loader stops throttling, then waits until row + 10 is
        // loaded or loading ends; row 5 waits for 16 loaded rows.
        pendingLoads.incrementAndGet();
        int target = row + 10;
        if (target >= rowCount.get()) {
            while (loading && target >= rowCount.get()) {
                CUtil.Sleep(100);
            }
        }
        pendingLoads.decrementAndGet();
    }

    /**
     * Blocks in 100 ms steps until the background fill ends; it returns at once when no load is
     * running.
     */
    void waitForLoad() {
        pendingLoads.incrementAndGet();
        while (loading) {
            CUtil.Sleep(100);
        }
        pendingLoads.decrementAndGet();
    }
}
