-- A project with a form per kind of control, on data in the same database. ";" separates the
-- options and array values of a design: the script writes it as char(59).
Insert Into MFFRM Values (2, 'CHECK', 'Check boxes');
Insert Into MFFRM Values (3, 'RADIO', 'Radio groups');
Insert Into MFFRM Values (4, 'LIST', 'List boxes');
Insert Into MFFRM Values (5, 'CHART', 'Charts');
Insert Into MFFRM Values (6, 'IMAGE', 'Images');
Insert Into MFFRM Values (7, 'LOOPER', 'Looper');
Insert Into MFFRM Values (8, 'SCROLL', 'Scroll area');
Insert Into MFFRM Values (9, 'BUTTONS', 'Buttons and labels');
Create Table COLORS (CODE Text, NAME Text, QTY Integer);
Insert Into COLORS Values ('R', 'Red', 5), ('G', 'Green', 3), ('B', 'Blue', 8);
Create Table ITEMS (N Integer, NAME Text);
With Recursive S(N) As (Select 1 Union All Select N + 1 From S Where N < 250) Insert Into ITEMS Select N, 'Item ' || N From S;

-- CHECK: a check box bound to VAR(2) and LVAR(1) whose X8 and X9 write STATUS, a toggle and a switch
Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLVAL, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLBRD, CTLOPC) Values
  (2, 21, 1, 'CHECKBOX', 'AGREE', 'Agree', '0', 10, 10, 200, 30, 12, 0, 'X8' || char(59) || 'X9'),
  (2, 22, 2, 'CHECKBOX', 'BOLD', 'Bold', '1', 10, 50, 100, 40, 12, 0, ''),
  (2, 23, 3, 'CHECKBOX', 'WIFI', 'Wi-Fi', '0', 10, 100, 200, 40, 12, 0, ''),
  (2, 24, 4, 'LABEL', 'STATUS', '', '', 10, 150, 200, 30, 12, 0, '');
Insert Into MFPRP Values (2, 21, 'primaryId', '2'), (2, 21, 'secondaryId', '1'), (2, 22, 'style', 'TOGGLE'), (2, 23, 'style', 'SWITCH');
Insert Into MFEVT Values (2, 21, 'X8', 1, '', 'CTRL(24)', '"checked"'), (2, 21, 'X9', 1, '', 'CTRL(24)', '"unchecked"');

-- RADIO: the sizes of MFPGR, then the colours (label NAME, value CODE) in two columns, black on white,
-- bound to VAR(3), X6 writes CHOICE. BROKEN's query fails.
Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLVAL, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLCOR, CTLFND, CTLBRD, CTLOPC) Values
  (3, 31, 1, 'RADIOGROUP', 'SIZE', '', '', 10, 10, 300, 120, 12, '000000000', '255255255', 1, 'X6'),
  (3, 32, 2, 'LABEL', 'CHOICE', '', '', 10, 140, 200, 30, 12, '', '', 0, ''),
  (3, 33, 3, 'RADIOGROUP', 'BROKEN', '', '', 10, 180, 300, 40, 12, '000000000', '255255255', 0, '');
Insert Into MFPRP Values (3, 31, 'sourceType', '2'), (3, 31, 'tableType', '2'), (3, 31, 'backgroundColorName', 'COLORS'),
  (3, 31, 'valueColumn', 'NAME'), (3, 31, 'secondColumn', 'CODE'), (3, 31, 'columns', '2'), (3, 31, 'eventCode', '3'),
  (3, 33, 'tableType', '3'), (3, 33, 'textColorName', '"Select NOPE From COLORS"'), (3, 33, 'columns', '1');
Insert Into MFPGR Values (3, 31, 'S', 'Small', 1), (3, 31, 'L', 'Large', 2);
Insert Into MFEVT Values (3, 31, 'X6', 1, '', 'CTRL(32)', 'CTRL(31)');

-- LIST: the colours (label NAME, value CODE) by code, then the answer of MFPGR, bound to VAR(4), X6
-- writes PICKED. EMPTY finds no rows, BROKEN's query fails.
Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLVAL, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLBRD, CTLOPC) Values
  (4, 41, 1, 'LISTBOX', 'COLOR', '', '', 10, 10, 200, 200, 12, 1, 'X1' || char(59) || 'X6'),
  (4, 42, 2, 'LABEL', 'PICKED', '', '', 10, 220, 200, 30, 12, 0, ''),
  (4, 43, 3, 'LISTBOX', 'EMPTY', '', '', 10, 260, 200, 60, 12, 0, ''),
  (4, 44, 4, 'LISTBOX', 'BROKEN', '', '', 10, 330, 200, 60, 12, 0, '');
Insert Into MFPRP Values (4, 41, 'sourceType', '3'), (4, 41, 'queryType', '2'), (4, 41, 'tableAlias', 'COLORS'),
  (4, 41, 'valueColumn', 'NAME'), (4, 41, 'secondaryColumn', 'CODE'), (4, 41, 'orderClause', '"CODE"'), (4, 41, 'fieldRefA', '4'),
  (4, 41, 'setHint', 'Pick a colour'),
  (4, 43, 'queryType', '3'), (4, 43, 'sqlExpression', '"Select NAME, CODE From COLORS Where QTY > 100"'), (4, 43, 'accessMode', '2'),
  (4, 44, 'queryType', '3'), (4, 44, 'sqlExpression', '"Select NOPE From COLORS"');
Insert Into MFPGR Values (4, 41, '-', 'None', 1);
Insert Into MFEVT Values (4, 41, 'X6', 1, '', 'CTRL(42)', 'CTRL(41)');

-- CHART: a pie of the quantities from an SQL text, bars and a line from the columns of COLORS
Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLVAL, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLBRD, CTLOPC) Values
  (5, 51, 1, 'CHART', 'SHARES', 'Shares', '', 10, 10, 300, 130, 12, 1, ''),
  (5, 52, 2, 'CHART', 'STOCK', 'Stock', '', 10, 145, 300, 130, 12, 1, ''),
  (5, 53, 3, 'CHART', 'TREND', 'Trend', '', 10, 280, 300, 130, 12, 1, '');
Insert Into MFPRP Values (5, 51, 'chartType', '1'), (5, 51, 'dataSourceType', '3'), (5, 51, 'sqlExpression', '"Select NAME, QTY, '''' From COLORS"'),
  (5, 52, 'chartType', '2'), (5, 52, 'dataSourceType', '2'), (5, 52, 'fromClause', 'COLORS'), (5, 52, 'labelColumn', 'NAME'),
  (5, 52, 'valueColumn', 'QTY'), (5, 52, 'sortColumn', ''''''), (5, 52, 'rangeLabel', 'Units'),
  (5, 53, 'chartType', '3'), (5, 53, 'dataSourceType', '2'), (5, 53, 'fromClause', 'COLORS'), (5, 53, 'labelColumn', 'NAME'),
  (5, 53, 'valueColumn', 'QTY'), (5, 53, 'sortColumn', '''''');

-- IMAGE: photo.png of the data folder fitted (a tap writes LVAR(0)), zoomable, and as a button with
-- pressed.png for its pressed state
Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLVAL, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLBRD, CTLOPC) Values
  (6, 61, 1, 'IMAGE', 'PHOTO', 'Photo', 'photo.png', 10, 10, 100, 100, 12, 0, 'X1'),
  (6, 62, 2, 'IMAGE', 'ZOOM', '', 'photo.png', 120, 10, 100, 100, 12, 0, ''),
  (6, 63, 3, 'IMAGE', 'PRESS', '', 'photo.png', 10, 120, 100, 100, 12, 0, '');
Insert Into MFPRP Values (6, 61, 'setScaleMode', '3'), (6, 62, 'setScaleMode', '5'),
  (6, 63, 'setScaleMode', '2'), (6, 63, 'stateMode', '3'), (6, 63, 'setPressedImagePath', 'pressed.png');
Insert Into MFEVT Values (6, 61, 'X1', 1, '', 'LVAR(0)', '"tapped"');

-- LOOPER: the rows of ITEMS (NAME and N into the row's labels), counted by X20 into LVAR(0), X6
-- writes the picked row's name to PICKED. FIRST200 shows the first 200 from an SQL text.
Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLVAL, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLBRD, CTLOPC) Values
  (7, 71, 1, 'LOOPER', 'ITEMS', '', '', 10, 10, 300, 200, 12, 1, 'X6' || char(59) || 'X20'),
  (7, 72, 2, 'LABEL', 'PICKED', '', '', 10, 220, 200, 30, 12, 0, ''),
  (7, 73, 3, 'LOOPER', 'FIRST200', '', '', 10, 260, 300, 100, 12, 1, ''),
  (71, 711, 1, 'LABEL', 'NAME', '', '', 0, 0, 200, 30, 12, 0, ''),
  (71, 712, 2, 'LABEL', 'N', '', '', 200, 0, 100, 30, 12, 0, ''),
  (73, 731, 1, 'LABEL', 'NAME', '', '', 0, 0, 300, 30, 12, 0, '');
Insert Into MFPRP Values (7, 71, 'dataSourceType', '2'), (7, 71, 'viewTypes', '1' || char(59) || '1'), (7, 71, 'columnCounts', '1' || char(59) || '1'),
  (7, 71, 'cellSizes.width', '300' || char(59) || '300'), (7, 71, 'cellSizes.height', '30' || char(59) || '30'), (7, 71, 'highlight', 'BACKGROUND'),
  (7, 73, 'dataSourceType', '3'), (7, 73, 'customSql', '"Select NAME From ITEMS Where N <= 200"'), (7, 73, 'viewTypes', '1' || char(59) || '1'),
  (7, 73, 'columnCounts', '1' || char(59) || '1'), (7, 73, 'cellSizes.width', '300' || char(59) || '300'), (7, 73, 'cellSizes.height', '30' || char(59) || '30');
Insert Into MFPTD (PTDIDC, PTDIDP, PTDSCI, PTDPAR, PTDORD, PTDTCT, PTDTPR, PTDIND) Values
  (71, 'ITEMS', 'NAME', 0, 1, 'CTRL(711)', 0, 0), (71, 'ITEMS', 'N', 0, 2, 'CTRL(712)', 0, 0), (73, '', '', 0, 1, 'CTRL(731)', 0, 1);
Insert Into MFEVT Values (7, 71, 'X20', 1, '', 'LVAR(0)', 'LVAR(0)' || char(17) || '101+' || char(17) || '1011'),
  (7, 71, 'X6', 1, '', 'CTRL(72)', 'CTRL(711)');

-- SCROLL: three sections of 150 stacked in an area 200 high, each with a label
Insert Into MFCTL (CTLIDJ, CTLIDX, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLVAL, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLBRD, CTLOPC) Values
  (8, 0, 81, 1, 'SCROLLAREA', 'AREA', '', '', 10, 10, 300, 200, 12, 1, ''),
  (81, 1, 811, 1, 'LABEL', 'FIRST', 'First', '', 10, 10, 200, 30, 12, 0, ''),
  (81, 2, 812, 1, 'LABEL', 'SECOND', 'Second', '', 10, 10, 200, 30, 12, 0, ''),
  (81, 3, 813, 1, 'LABEL', 'THIRD', 'Third', '', 10, 100, 200, 30, 12, 0, '');
Insert Into MFPRP Values (8, 81, 'layoutModes', '1' || char(59) || '1'), (8, 81, 'sizes', '300' || char(59) || '300');
Insert Into MFPTD (PTDIDC, PTDPAR, PTDORD, PTDWDT, PTDWD2, PTDVSB, PTDBCR) Values
  (81, 0, 1, 150, 150, 1, '255255200'), (81, 0, 2, 150, 150, 1, '200255200'), (81, 0, 3, 150, 150, 1, '200200255');

-- BUTTONS: a long press on HOLD writes NOTE, a bold red label on blue at the bottom right
Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLVAL, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLSTL, CTLCOR, CTLFND, CTLALN, CTLBRD, CTLOPC) Values
  (9, 91, 1, 'BUTTON', 'HOLD', 'Hold', '', 10, 10, 100, 40, 12, 0, '', '', 'CENTER', 1, 'X18'),
  (9, 92, 2, 'LABEL', 'NOTE', 'Note', '', 10, 60, 200, 40, 16, 1, '255000000', '000000255', 'BOTTOM_RIGHT', 0, '');
Insert Into MFEVT Values (9, 91, 'X18', 1, '', 'CTRL(92)', '"held"')
