-- A project with one form, "MAIN": a title, a button ADD and a counter. Expressions are
-- pre-tokenised: char(17) + kind (1 arithmetic, 3 comparison) + level "01" on each side of an operator.
Insert Into MFFRM Values (1, 'MAIN', 'Orders');
Insert Into MFSYS Values ('PRJ_NAME', 'DEMO');
Insert Into MFSYS Values ('PRJ_VERSION', '1.2');
Insert Into MFVAR Values (1, 0, 'COUNT', 0);
Insert Into MFVAR Values (1, 1, 'GREETING', 1);
Insert Into MFVAR Values (0, 5, 'TOTAL', 0);
Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLALN, CTLBRD, CTLOPC)
  Values (1, 1, 1, 'LABEL', 'TITLE', 'Hello', 10, 10, 200, 30, 14, 'CENTER_LEFT', 0, '');
Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLALN, CTLBRD, CTLOPC)
  Values (1, 2, 2, 'BUTTON', 'ADD', 'Add', 10, 50, 100, 40, 12, 'CENTER', 1, 'X1');
Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLALN, CTLBRD, CTLOPC)
  Values (1, 3, 3, 'LABEL', 'COUNTER', 'Count: 0', 120, 50, 100, 40, 12, 'CENTER', 1, '');
-- ADD: LVAR(0) = LVAR(0) + 1; COUNTER = "Count: " + LVAR(0); if LVAR(0) >= 3, TITLE = "Done"
Insert Into MFEVT Values (1, 2, 'X1', 1, '', 'LVAR(0)', 'LVAR(0)' || char(17) || '101+' || char(17) || '1011');
Insert Into MFEVT Values (1, 2, 'X1', 2, '', 'CTRL(3)', '"Count: "' || char(17) || '101+' || char(17) || '101LVAR(0)');
Insert Into MFEVT Values (1, 2, 'X1', 3, 'LVAR(0)' || char(17) || '301>=' || char(17) || '3013', 'CTRL(1)', '"Done"')
