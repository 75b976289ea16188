-- The design database of a project (main project: no table prefix).
-- Forms, and the controls each form (or a container control: CTLIDJ is its owner) holds
Create Table MFFRM (FRMIDJ Integer Primary Key, FRMNOM Text, FRMTIT Text);
Create Table MFCTL (CTLIDJ Integer, CTLIDX Integer Default 0, CTLIDC Integer, CTLORD Integer, CTLTIP Text, CTLNOM Text,
  CTLTXT Text, CTLVAL Text, CTLPX Integer, CTLPY Integer, CTLLRG Integer, CTLALT Integer, CTLFNT Text, CTLTAM Integer,
  CTLSTL Integer, CTLCOR Text, CTLFND Text, CTLALN Text, CTLBRD Integer, CTLOPC Text);
-- Event actions: if the condition holds (or is empty), the target gets the expression's value
Create Table MFEVT (EVTIDJ Integer, EVTIDC Integer, EVTCOD Text, EVTORD Integer, EVTCND Text, EVTTGT Text, EVTEXP Text);
-- Variables by name: VARIDJ 0 for the project's VAR(n), a form's id for its LVAR(n); VARTIP 1 text
Create Table MFVAR (VARIDJ Integer, VARIDV Integer, VARNOM Text, VARTIP Integer);
-- A control's answers, a container's columns and sections
Create Table MFPGR (PGRIDJ Integer, PGRIDC Integer, PGRRSP Text, PGRSCR Text, PGRPOS Integer);
Create Table MFPTD (PTDIDC Integer, PTDIDP Text, PTDSCI Text, PTDPAR Integer, PTDORD Integer, PTDTCT Text, PTDTPR Integer,
  PTDIND Integer, PTDWDT Integer, PTDWD2 Integer, PTDVSB Integer, PTDBCR Text);
-- A control's own design: a field of the control (or a method, with its arguments) and its value
Create Table MFPRP (PRPIDJ Integer, PRPIDC Integer, PRPNOM Text, PRPVAL Text);
-- Synchronisation settings
Create Table MFSYN (SYNNUM Integer, SYNTIP Integer, SYNPRT Integer, SYNBDR Integer, SYNPAR Text, SYNDTB Integer, SYNSTB Integer,
  SYNFLX Integer, SYNTMO Integer, SYNTNT Integer, SYNTMW Integer, SYNREC Text, SYNALT Text, SYNNOM Text, SYNSRV Text, SYNTEL Text,
  SYNUSR Text, SYNPWD Text, SYNMPW Text, SYNCMG Integer, SYNENC Integer, SYNIUC Integer, SYNIIC Integer, SYNSCF Text, SYNSPK Text,
  SYNCCB Text, SYNCCP Text, SYNDSC Text);
-- Texts per language, resources and system values (PRJ_NAME, PRJ_VERSION, DB_VERSION)
Create Table MFLBL (LBLIDL Integer, LBLIDR Integer, LBLVAL Text);
Create Table MFRES (RESIDR Text, RESVAL Text);
Create Table MFSYS (SYSKEY Text, SYSVAL Text)
