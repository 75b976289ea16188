/*
 * Holds the options of an endpointconfig command, reads them out of an ASCII command line and
 * writes them back into one. Each option has a field and an entry in a shared presence map.
 * FromString and the setters fill fields and mark entries, and ToString emits only marked options,
 * in a fixed order, as " .name value" pairs after the command word. Value options are looked up by
 * name in the dot-split line and parsed to int, enum or string, while each en/ds option is a bare
 * flag whose presence alone sets it. After construction a mark only ever moves from false to true,
 * so a reused object keeps options from earlier parses or setter calls.
 */
package com.zebra.ASCII_SDK;

import com.zebra.rfid.api3.ENUM_EP_OPERATION;
import com.zebra.rfid.api3.ENUM_EP_PROTOCOL_TYPE;
import com.zebra.rfid.api3.ENUM_EP_QOS;
import com.zebra.rfid.api3.ENUM_EP_TYPE;
import com.zebra.rfid.api3.ENUM_HOST_VERIFY;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Instances are mutable and reusable, but nothing clears fields or presence marks, so a fresh
 * instance is needed to build a command from scratch rather than from a previous one.
 */
public class Command_EndpointConfig extends Command {

	/**
	 * Written first by ToString; the text is already lower case, so the toLowerCase call there
	 * leaves it unchanged.
	 */
	public static final String commandName = "endpointconfig";
	
	/**
	 * The enum-typed options (operation, type, protocol, hostvfy and the four QoS fields) are
	 * written out through getEnumValue, so that method's value, not the Java constant name,
	 * reaches the command line.
	 */
	private ENUM_EP_OPERATION operation;
	private String epname;
	private ENUM_EP_TYPE type;
	private ENUM_EP_PROTOCOL_TYPE protocol;
	private String url;
	/**
	 * port, keepalive, rcdelaymin, rcdelaymax and hbinterval are primitives: they read 0 until
	 * set, and even 0 is written out once the option is marked.
	 */
	private int port;
	private int keepalive;
	private String clientid;
	private String tenantid;
	/**
	 * Each en/ds pair is held as two independent booleans; nothing here keeps them exclusive, so
	 * when both are true ToString emits both names.
	 */
	private boolean encleanss;
	private boolean dscleanss;
	private int rcdelaymin;
	private int rcdelaymax;
	private ENUM_HOST_VERIFY hostvfy;
	private String username;
	private String password;
	private ENUM_EP_QOS qossub;
	private boolean enretsub;
	private boolean dsretsub;
	private String subname;
	private ENUM_EP_QOS qospub1;
	private boolean enretpub1;
	private boolean dsretpub1;
	private String pub1name;
	private ENUM_EP_QOS qospub2;
	private boolean enretpub2;
	private boolean dsretpub2;
	private String pub2name;
	private ENUM_EP_QOS qoslw;
	private boolean enretlw;
	private boolean dsretlw;
	private String lwname;
	private boolean entermstevt;
	private boolean dstermstevt;
	private boolean enfwupevt;
	private boolean dsfwupevt;
	private boolean enntwevt;
	private boolean dsntwevt;
	private boolean enexceptevt;
	private boolean dsexceptevt;
	private boolean enntpevt;
	private boolean dsntpevt;
	private boolean enpwrevt;
	private boolean dspwrevt;
	private boolean enbatstevt;
	private boolean dsbatstevt;
	private boolean entmpevt;
	private boolean dstmpevt;
	private boolean enfiledlevt;
	private boolean dsfiledlevt;
	private boolean enhrtbtevt;
	private boolean dshrtbtevt;
	private int hbinterval;
	private boolean enhbbtstatevt;
	private boolean dshbbtstatevt;
	private String keyalg;
	private String certname;
	private String keyname;
	private String cacertname;
	/**
	 * FromString has no branch for noexec, so only setNoexec can mark and set it.
	 */
	private boolean noexec;
	
	/**
	 * One key per option, seeded false by the constructor and read by ToString through an unboxed
	 * get. A new option needs its key seeded there, because get returns null for a missing key and
	 * unboxing that null throws NullPointerException.
	 */
	private Map<String, Boolean> _paramPresentDict = new HashMap<String, Boolean>();
	
	/**
	 * Seeds each option as absent so ToString's lookups always find a key; the fields themselves
	 * keep Java defaults (null, 0, false).
	 */
	public Command_EndpointConfig() {
		_paramPresentDict.put("operation", false);
		_paramPresentDict.put("epname", false);
		_paramPresentDict.put("type", false);
		_paramPresentDict.put("protocol", false);
		_paramPresentDict.put("url", false);
		_paramPresentDict.put("port", false);
		_paramPresentDict.put("keepalive", false);
		_paramPresentDict.put("tenantid", false);
		_paramPresentDict.put("encleanss", false);
		_paramPresentDict.put("dscleanss", false);
		_paramPresentDict.put("rcdelaymin", false);
		_paramPresentDict.put("rcdelaymax", false);
		_paramPresentDict.put("hostvfy", false);
		_paramPresentDict.put("username", false);
		_paramPresentDict.put("password", false);
		_paramPresentDict.put("clientid", false);
		_paramPresentDict.put("qossub", false);
		_paramPresentDict.put("enretsub", false);
		_paramPresentDict.put("dsretsub", false);
		_paramPresentDict.put("subname", false);
		_paramPresentDict.put("qospub1", false);
		_paramPresentDict.put("enretpub1", false);
		_paramPresentDict.put("dsretpub1", false);
		_paramPresentDict.put("pub1name", false);
		_paramPresentDict.put("qospub2", false);
		_paramPresentDict.put("enretpub2", false);
		_paramPresentDict.put("dsretpub2", false);
		_paramPresentDict.put("pub2name", false);
		_paramPresentDict.put("qoslw", false);
		_paramPresentDict.put("enretlw", false);
		_paramPresentDict.put("dsretlw", false);
		_paramPresentDict.put("lwname", false);
		_paramPresentDict.put("entermstevt", false);
		_paramPresentDict.put("dstermstevt", false);
		_paramPresentDict.put("enfwupevt", false);
		_paramPresentDict.put("dsfwupevt", false);
		_paramPresentDict.put("enntwevt", false);
		_paramPresentDict.put("dsntwevt", false);
		_paramPresentDict.put("enexceptevt", false);
		_paramPresentDict.put("dsexceptevt", false);
		_paramPresentDict.put("enntpevt", false);
		_paramPresentDict.put("dsntpevt", false);
		_paramPresentDict.put("enpwrevt", false);
		_paramPresentDict.put("dspwrevt", false);
		_paramPresentDict.put("enbatstevt", false);
		_paramPresentDict.put("dsbatstevt", false);
		_paramPresentDict.put("entmpevt", false);
		_paramPresentDict.put("dstmpevt", false);
		_paramPresentDict.put("enfiledlevt", false);
		_paramPresentDict.put("dsfiledlevt", false);
		_paramPresentDict.put("enhrtbtevt", false);
		_paramPresentDict.put("dshrtbtevt", false);
		_paramPresentDict.put("hbinterval", false);
		_paramPresentDict.put("enhbbtstatevt", false);
		_paramPresentDict.put("dshbbtstatevt", false);
		_paramPresentDict.put("keyalg", false);
		_paramPresentDict.put("certname", false);
		_paramPresentDict.put("keyname", false);
		_paramPresentDict.put("cacertname", false);
		_paramPresentDict.put("noexec", false);
	}

	/**
	 * Parses only the text before the first comma, split on dots into nodes that are searched by
	 * option name. Each option found overwrites its field and is marked present. Absent value
	 * options are left untouched, so earlier values survive, while absent en/ds flags are reset to
	 * false.
	 */
	@Override
	public void FromString(String ASCII_String) {
		String cmdstr = ASCII_String.split(",")[0]; // Sep cmd parameters and event parameters
		// split takes a regex, so the dot is escaped. A line "endpointconfig .epname ep1 .port
		// 443" yields the nodes "endpointconfig ", "epname ep1 " and "port 443".
		String nodes[] = cmdstr.split("\\.");

		// Reassigned before each test, so a result for one option never carries into the next.
		String value = "";
		
		value = ASCIIUtil.GetNodeValue(nodes, "operation");
		// isNullOrBlank covers both a missing node and one with no text, and in either case the
		// field and its mark are left as they were.
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.operation = ENUM_EP_OPERATION.getEnum(value);
			_paramPresentDict.put("operation", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "epname");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.epname = value;
			_paramPresentDict.put("epname", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "type");
		// type, like protocol below, is converted by its enum's getEnum lookup; what that yields
		// for unknown text is decided by the enum, not here.
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.type = ENUM_EP_TYPE.getEnum(value);
			_paramPresentDict.put("type", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "protocol");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.protocol = ENUM_EP_PROTOCOL_TYPE.getEnum(value);
			_paramPresentDict.put("protocol", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "url");
		// The value fetched above only decides whether the branch runs and is then discarded; the
		// stored URL comes from a space split of the same text instead.
		if(!ASCIIUtil.isNullOrBlank(value)) {
			// The URL itself contains dots, so take the raw token that follows ".url"
			String []cmdParam = cmdstr.split(",")[0].split(" ");
			// Scans space-separated tokens for the first that trims to exactly ".url". For
			// example, the tokens "endpointconfig", ".url" and "a.b.c" give url "a.b.c". A URL
			// holding a space would be cut at that space.
			for (int i=0; i<cmdParam.length; i++) {
				if (cmdParam[i].trim().equals(".url")) {
					// When ".url" is the last token no value follows, so url keeps whatever it
					// held before, while the mark below is still set.
					if (i+1 < cmdParam.length) {
						this.url = cmdParam[i+1].trim();
					}
					break;
				}
			}

			_paramPresentDict.put("url", true);
		}

		value = ASCIIUtil.GetNodeValue(nodes, "port");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			// Integer.parseInt throws NumberFormatException on text that is not a decimal int,
			// such as "12a" or anything past 2147483647. The exception leaves FromString with the
			// options parsed so far already applied.
			this.port = Integer.parseInt(value);
			_paramPresentDict.put("port", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "keepalive");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.keepalive = Integer.parseInt(value);
			_paramPresentDict.put("keepalive", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "clientid");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.clientid = value;
			_paramPresentDict.put("clientid", true);
		}

		value = ASCIIUtil.GetNodeValue(nodes, "tenantid");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.tenantid = value;
			_paramPresentDict.put("tenantid", true);
		}

		// This pair, like every en/ds option below, is tested by presence alone. When the node
		// is absent, the field is reset to false but its flag is left as it was, so ToString
		// omits the option.
		if (ASCIIUtil.IsNodePresent(nodes, "encleanss")) {
			this.encleanss = true;
			_paramPresentDict.put("encleanss", true);
		}
		else
			this.encleanss = false;

		// Checked separately from encleanss, so a line naming both sets both true, and ToString
		// then writes both.
		if (ASCIIUtil.IsNodePresent(nodes, "dscleanss")) {
			this.dscleanss = true;
			_paramPresentDict.put("dscleanss", true);
		}
		else
			this.dscleanss = false;
		
		value = ASCIIUtil.GetNodeValue(nodes, "rcdelaymin");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			// rcdelaymin and rcdelaymax are parsed and stored each on its own; no check compares
			// them, so a minimum above the maximum passes through unchanged.
			this.rcdelaymin = Integer.parseInt(value);
			_paramPresentDict.put("rcdelaymin", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "rcdelaymax");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.rcdelaymax = Integer.parseInt(value);
			_paramPresentDict.put("rcdelaymax", true);
		}

		value = ASCIIUtil.GetNodeValue(nodes, "hostvfy");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.hostvfy = ENUM_HOST_VERIFY.getEnum(value);
			_paramPresentDict.put("hostvfy", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "username");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.username = value;
			_paramPresentDict.put("username", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "password");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			// Stored exactly as the node text and later written by ToString as the single token
			// after .password.
			this.password = value;
			_paramPresentDict.put("password", true);
		}

		// qossub, qospub1, qospub2 and qoslw each head a group of an enum, an en/ds pair and a
		// name string. Each option is looked up separately in the same nodes array, so their order
		// in the input line does not matter.
		value = ASCIIUtil.GetNodeValue(nodes, "qossub");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.qossub = ENUM_EP_QOS.getEnum(value);
			_paramPresentDict.put("qossub", true);
		}
		
		// The option is tested by presence alone and any value text is not examined, so even one
		// that reads as false sets the option true. The same holds for every en/ds option below.
		if (ASCIIUtil.IsNodePresent(nodes, "enretsub")) {
			this.enretsub = true;
			_paramPresentDict.put("enretsub", true);
		}
		else
			this.enretsub = false;

		if (ASCIIUtil.IsNodePresent(nodes, "dsretsub")) {
			this.dsretsub = true;
			_paramPresentDict.put("dsretsub", true);
		}
		else
			this.dsretsub = false;
		
		value = ASCIIUtil.GetNodeValue(nodes, "subname");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.subname = value;
			_paramPresentDict.put("subname", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "qospub1");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.qospub1 = ENUM_EP_QOS.getEnum(value);
			_paramPresentDict.put("qospub1", true);
		}
		
		if (ASCIIUtil.IsNodePresent(nodes, "enretpub1")) {
			this.enretpub1 = true;
			_paramPresentDict.put("enretpub1", true);
		}
		else
			this.enretpub1 = false;

		if (ASCIIUtil.IsNodePresent(nodes, "dsretpub1")) {
			this.dsretpub1 = true;
			_paramPresentDict.put("dsretpub1", true);
		}
		else
			this.dsretpub1 = false;
		
		value = ASCIIUtil.GetNodeValue(nodes, "pub1name");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.pub1name = value;
			_paramPresentDict.put("pub1name", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "qospub2");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.qospub2 = ENUM_EP_QOS.getEnum(value);
			_paramPresentDict.put("qospub2", true);
		}
		
		if (ASCIIUtil.IsNodePresent(nodes, "enretpub2")) {
			this.enretpub2 = true;
			_paramPresentDict.put("enretpub2", true);
		}
		else
			this.enretpub2 = false;

		if (ASCIIUtil.IsNodePresent(nodes, "dsretpub2")) {
			this.dsretpub2 = true;
			_paramPresentDict.put("dsretpub2", true);
		}
		else
			this.dsretpub2 = false;
		
		value = ASCIIUtil.GetNodeValue(nodes, "pub2name");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.pub2name = value;
			_paramPresentDict.put("pub2name", true);
		}

		value = ASCIIUtil.GetNodeValue(nodes, "qoslw");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.qoslw = ENUM_EP_QOS.getEnum(value);
			_paramPresentDict.put("qoslw", true);
		}
		
		if (ASCIIUtil.IsNodePresent(nodes, "enretlw")) {
			this.enretlw = true;
			_paramPresentDict.put("enretlw", true);
		}
		else
			this.enretlw = false;

		if (ASCIIUtil.IsNodePresent(nodes, "dsretlw")) {
			this.dsretlw = true;
			_paramPresentDict.put("dsretlw", true);
		}
		else
			this.dsretlw = false;
		
		value = ASCIIUtil.GetNodeValue(nodes, "lwname");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.lwname = value;
			_paramPresentDict.put("lwname", true);
		}
		
		if (ASCIIUtil.IsNodePresent(nodes, "entermstevt")) {
			this.entermstevt = true;
			_paramPresentDict.put("entermstevt", true);
		}
		else
			this.entermstevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "dstermstevt")) {
			this.dstermstevt = true;
			_paramPresentDict.put("dstermstevt", true);
		}
		else
			this.dstermstevt = false;
		
		if (ASCIIUtil.IsNodePresent(nodes, "enfwupevt")) {
			this.enfwupevt = true;
			_paramPresentDict.put("enfwupevt", true);
		}
		else
			this.enfwupevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "dsfwupevt")) {
			this.dsfwupevt = true;
			_paramPresentDict.put("dsfwupevt", true);
		}
		else
			this.dsfwupevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "enntwevt")) {
			this.enntwevt = true;
			_paramPresentDict.put("enntwevt", true);
		}
		else
			this.enntwevt = false;
		
		if (ASCIIUtil.IsNodePresent(nodes, "dsntwevt")) {
			this.dsntwevt = true;
			_paramPresentDict.put("dsntwevt", true);
		}
		else
			this.dsntwevt = false;
		
		if (ASCIIUtil.IsNodePresent(nodes, "enexceptevt")) {
			this.enexceptevt = true;
			_paramPresentDict.put("enexceptevt", true);
		}
		else
			this.enexceptevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "dsexceptevt")) {
			this.dsexceptevt = true;
			_paramPresentDict.put("dsexceptevt", true);
		}
		else
			this.dsexceptevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "enntpevt")) {
			this.enntpevt = true;
			_paramPresentDict.put("enntpevt", true);
		}
		else
			this.enntpevt = false;
		
		if (ASCIIUtil.IsNodePresent(nodes, "dsntpevt")) {
			this.dsntpevt = true;
			_paramPresentDict.put("dsntpevt", true);
		}
		else
			this.dsntpevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "enpwrevt")) {
			this.enpwrevt = true;
			_paramPresentDict.put("enpwrevt", true);
		}
		else
			this.enpwrevt = false;
		
		if (ASCIIUtil.IsNodePresent(nodes, "dspwrevt")) {
			this.dspwrevt = true;
			_paramPresentDict.put("dspwrevt", true);
		}
		else
			this.dspwrevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "enbatstevt")) {
			this.enbatstevt = true;
			_paramPresentDict.put("enbatstevt", true);
		}
		else
			this.enbatstevt = false;
		
		if (ASCIIUtil.IsNodePresent(nodes, "dsbatstevt")) {
			this.dsbatstevt = true;
			_paramPresentDict.put("dsbatstevt", true);
		}
		else
			this.dsbatstevt = false;
		
		if (ASCIIUtil.IsNodePresent(nodes, "entmpevt")) {
			this.entmpevt = true;
			_paramPresentDict.put("entmpevt", true);
		}
		else
			this.entmpevt = false;
		
		if (ASCIIUtil.IsNodePresent(nodes, "dstmpevt")) {
			this.dstmpevt = true;
			_paramPresentDict.put("dstmpevt", true);
		}
		else
			this.dstmpevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "enfiledlevt")) {
			this.enfiledlevt = true;
			_paramPresentDict.put("enfiledlevt", true);
		}
		else
			this.enfiledlevt = false;
		
		if (ASCIIUtil.IsNodePresent(nodes, "dsfiledlevt")) {
			this.dsfiledlevt = true;
			_paramPresentDict.put("dsfiledlevt", true);
		}
		else
			this.dsfiledlevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "enhrtbtevt")) {
			this.enhrtbtevt = true;
			_paramPresentDict.put("enhrtbtevt", true);
		}
		else
			this.enhrtbtevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "dshrtbtevt")) {
			this.dshrtbtevt = true;
			_paramPresentDict.put("dshrtbtevt", true);
		}
		else
			this.dshrtbtevt = false;

		value = ASCIIUtil.GetNodeValue(nodes, "hbinterval");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			// Parsed like port and stored whether or not enhrtbtevt or dshrtbtevt appears; nothing
			// here links the interval to those flags.
			this.hbinterval = Integer.parseInt(value);
			_paramPresentDict.put("hbinterval", true);
		}
		
		if (ASCIIUtil.IsNodePresent(nodes, "enhbbtstatevt")) {
			this.enhbbtstatevt = true;
			_paramPresentDict.put("enhbbtstatevt", true);
		}
		else
			this.enhbbtstatevt = false;

		if (ASCIIUtil.IsNodePresent(nodes, "dshbbtstatevt")) {
			this.dshbbtstatevt = true;
			_paramPresentDict.put("dshbbtstatevt", true);
		}
		else
			this.dshbbtstatevt = false;

		value = ASCIIUtil.GetNodeValue(nodes, "keyalg");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			// keyalg, certname, keyname and cacertname are plain strings taken from the node text;
			// nothing checks them against each other.
			this.keyalg = value;
			_paramPresentDict.put("keyalg", true);
		}

		value = ASCIIUtil.GetNodeValue(nodes, "certname");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.certname = value;
			_paramPresentDict.put("certname", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "keyname");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.keyname = value;
			_paramPresentDict.put("keyname", true);
		}
		
		value = ASCIIUtil.GetNodeValue(nodes, "cacertname");
		if(!ASCIIUtil.isNullOrBlank(value)) {
			this.cacertname = value;
			_paramPresentDict.put("cacertname", true);
		}
	}

	/**
	 * Returns a fixed tag that does not depend on any parsed option, so callers can dispatch on it
	 * before reading fields.
	 */
	@Override
	public COMMAND_TYPE getCommandType() {
		return COMMAND_TYPE.COMMAND_ENDPOINTCONFIG;
	}

	/**
	 * Builds the line in a fixed order regardless of parse or setter order: the command word, then
	 * each marked option as a space, its dotted name, a space and its value. After
	 * setEpname("ep1") and setPort(443) on a new object, the result is "endpointconfig .epname ep1
	 * .port 443".
	 */
	@Override
	public String ToString() {
		StringBuilder cmd = new StringBuilder();
		// Lower-casing with Locale.ENGLISH keeps the output independent of the default locale,
		// whose case rules can differ; the literals are already lower case, so the text stays the
		// same.
		cmd.append(commandName.toLowerCase(Locale.ENGLISH));

		// An enum option marked by a setter is never null here, because the setters ignore null
		// arguments.
		if(_paramPresentDict.get("operation")) {
			cmd.append(" " + ".operation".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(operation.getEnumValue());
		}
		
		if(_paramPresentDict.get("epname")) {
			cmd.append(" " + ".epname".toLowerCase(Locale.ENGLISH) + " ");
			// String values are appended verbatim, so one holding a space or dot would be split
			// into extra tokens or nodes if FromString read the line back.
			cmd.append(epname);
		}
		
		if(_paramPresentDict.get("type")) {
			cmd.append(" " + ".type".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(type.getEnumValue());
		}
		
		if(_paramPresentDict.get("protocol")) {
			cmd.append(" " + ".protocol".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(protocol.getEnumValue());
		}
		
		// The URL goes out as one raw token, which matches how FromString reads it: the single
		// space-separated token after .url.
		if(_paramPresentDict.get("url")) {
			cmd.append(" " + ".url".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(url);
		}
		
		if(_paramPresentDict.get("port")) {
			cmd.append(" " + ".port".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(port);
		}

		if(_paramPresentDict.get("keepalive")) {
			cmd.append(" " + ".keepalive".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(keepalive);
		}

		if(_paramPresentDict.get("clientid")) {
			cmd.append(" " + ".clientid".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(clientid);
		}

		if(_paramPresentDict.get("tenantid")) {
			cmd.append(" " + ".tenantid".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(tenantid);
		}

		// Boolean options need both the mark and a true value, and they emit only their name
		// followed by a space. A value set false by a setter, or reset by FromString, writes
		// nothing, the same as never setting it.
		if(_paramPresentDict.get("encleanss")) {
			if (encleanss)
				cmd.append(" " + ".encleanss".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dscleanss")) {
			if (dscleanss)
				cmd.append(" " + ".dscleanss".toLowerCase(Locale.ENGLISH) + " ");
		}

		if(_paramPresentDict.get("rcdelaymin")) {
			cmd.append(" " + ".rcdelaymin".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(rcdelaymin);
		}
		
		if(_paramPresentDict.get("rcdelaymax")) {
			cmd.append(" " + ".rcdelaymax".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(rcdelaymax);
		}
		
		if(_paramPresentDict.get("hostvfy")) {
			cmd.append(" " + ".hostvfy".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(hostvfy.getEnumValue());
		}

		if(_paramPresentDict.get("username")) {
			cmd.append(" " + ".username".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(username);
		}
		
		if(_paramPresentDict.get("password")) {
			cmd.append(" " + ".password".toLowerCase(Locale.ENGLISH) + " ");
			// Written into the command text as given, with no encoding.
			cmd.append(password);
		}
		
		if(_paramPresentDict.get("qossub")) {
			cmd.append(" " + ".qossub".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(qossub.getEnumValue());
		}
		
		if(_paramPresentDict.get("enretsub")) {
			if (enretsub)
				cmd.append(" " + ".enretsub".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dsretsub")) {
			if (dsretsub)
				cmd.append(" " + ".dsretsub".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("subname")) {
			cmd.append(" " + ".subname".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(subname);
		}

		if(_paramPresentDict.get("qospub1")) {
			cmd.append(" " + ".qospub1".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(qospub1.getEnumValue());
		}
		
		if(_paramPresentDict.get("enretpub1")) {
			if (enretpub1)
				cmd.append(" " + ".enretpub1".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dsretpub1")) {
			if (dsretpub1)
				cmd.append(" " + ".dsretpub1".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("pub1name")) {
			cmd.append(" " + ".pub1name".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(pub1name);
		}

		if(_paramPresentDict.get("qospub2")) {
			cmd.append(" " + ".qospub2".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(qospub2.getEnumValue());
		}
		
		if(_paramPresentDict.get("enretpub2")) {
			if (enretpub2)
				cmd.append(" " + ".enretpub2".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dsretpub2")) {
			if (dsretpub2)
				cmd.append(" " + ".dsretpub2".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("pub2name")) {
			cmd.append(" " + ".pub2name".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(pub2name);
		}

		if(_paramPresentDict.get("qoslw")) {
			cmd.append(" " + ".qoslw".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(qoslw.getEnumValue());
		}

		if(_paramPresentDict.get("enretlw")) {
			if (enretlw)
				cmd.append(" " + ".enretlw".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dsretlw")) {
			if (dsretlw)
				cmd.append(" " + ".dsretlw".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("lwname")) {
			cmd.append(" " + ".lwname".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(lwname);
		}
		
		if(_paramPresentDict.get("entermstevt")) {
			if (entermstevt)
				cmd.append(" " + ".entermstevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dstermstevt")) {
			if (dstermstevt)
				cmd.append(" " + ".dstermstevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("enfwupevt")) {
			if (enfwupevt)
				cmd.append(" " + ".enfwupevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dsfwupevt")) {
			if (dsfwupevt)
				cmd.append(" " + ".dsfwupevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("enntwevt")) {
			if (enntwevt)
				cmd.append(" " + ".enntwevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dsntwevt")) {
			if (dsntwevt)
				cmd.append(" " + ".dsntwevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("enexceptevt")) {
			if (enexceptevt)
				cmd.append(" " + ".enexceptevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dsexceptevt")) {
			if (dsexceptevt)
				cmd.append(" " + ".dsexceptevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("enntpevt")) {
			if (enntpevt)
				cmd.append(" " + ".enntpevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dsntpevt")) {
			if (dsntpevt)
				cmd.append(" " + ".dsntpevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("enpwrevt")) {
			if (enpwrevt)
				cmd.append(" " + ".enpwrevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dspwrevt")) {
			if (dspwrevt)
				cmd.append(" " + ".dspwrevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("enbatstevt")) {
			if (enbatstevt)
				cmd.append(" " + ".enbatstevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dsbatstevt")) {
			if (dsbatstevt)
				cmd.append(" " + ".dsbatstevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("entmpevt")) {
			if (entmpevt)
				cmd.append(" " + ".entmpevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dstmpevt")) {
			if (dstmpevt)
				cmd.append(" " + ".dstmpevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("enfiledlevt")) {
			if (enfiledlevt)
				cmd.append(" " + ".enfiledlevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dsfiledlevt")) {
			if (dsfiledlevt)
				cmd.append(" " + ".dsfiledlevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("enhrtbtevt")) {
			if (enhrtbtevt)
				cmd.append(" " + ".enhrtbtevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dshrtbtevt")) {
			if (dshrtbtevt)
				cmd.append(" " + ".dshrtbtevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		// Written whenever marked, including 0 from setHbinterval(0).
		if(_paramPresentDict.get("hbinterval")) {
			cmd.append(" " + ".hbinterval".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(hbinterval);
		}
		
		if(_paramPresentDict.get("enhbbtstatevt")) {
			if (enhbbtstatevt)
				cmd.append(" " + ".enhbbtstatevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("dshbbtstatevt")) {
			if (dshbbtstatevt)
				cmd.append(" " + ".dshbbtstatevt".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		if(_paramPresentDict.get("keyalg")) {
			cmd.append(" " + ".keyalg".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(keyalg);
		}

		if(_paramPresentDict.get("certname")) {
			cmd.append(" " + ".certname".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(certname);
		}
		
		if(_paramPresentDict.get("keyname")) {
			cmd.append(" " + ".keyname".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(keyname);
		}
		
		if(_paramPresentDict.get("cacertname")) {
			cmd.append(" " + ".cacertname".toLowerCase(Locale.ENGLISH) + " ");
			cmd.append(cacertname);
		}

		// Reached only through setNoexec, since FromString never marks noexec; when true it is the
		// last option on the line.
		if(_paramPresentDict.get("noexec")) {
			if (noexec)
				cmd.append(" " + ".noexec".toLowerCase(Locale.ENGLISH) + " ");
		}
		
		// No terminator is added, and a trailing boolean option leaves a trailing space, for
		// example "endpointconfig .encleanss ".
		return cmd.toString();
	}

	/**
	 * Getters return the raw fields and ignore the presence map, so an option never set reads as
	 * null, 0 or false, the same as one set to that value.
	 */
	public String getCacertname() {
		return cacertname;
	}

	public String getCertname() {
		return certname;
	}

	public String getClientid() {
		return clientid;
	}

	/**
	 * For an en/ds option, false may mean never set, set false explicitly, or reset by a
	 * FromString call whose line lacked the node.
	 */
	public boolean getDsbatstevt() {
		return dsbatstevt;
	}

	public boolean getDscleanss() {
		return dscleanss;
	}

	public boolean getDsexceptevt() {
		return dsexceptevt;
	}

	public boolean getDsfiledlevt() {
		return dsfiledlevt;
	}

	public boolean getDsfwupevt() {
		return dsfwupevt;
	}

	public boolean getDshbbtstatevt() {
		return dshbbtstatevt;
	}

	public boolean getDshrtbtevt() {
		return dshrtbtevt;
	}

	public boolean getDsntpevt() {
		return dsntpevt;
	}

	public boolean getDsntwevt() {
		return dsntwevt;
	}

	public boolean getDspwrevt() {
		return dspwrevt;
	}

	public boolean getDsretlw() {
		return dsretlw;
	}

	public boolean getDsretpub1() {
		return dsretpub1;
	}

	public boolean getDsretpub2() {
		return dsretpub2;
	}

	public boolean getDsretsub() {
		return dsretsub;
	}

	public boolean getDstermstevt() {
		return dstermstevt;
	}

	public boolean getDstmpevt() {
		return dstmpevt;
	}

	public boolean getEnbatstevt() {
		return enbatstevt;
	}

	public boolean getEncleanss() {
		return encleanss;
	}

	public boolean getEnexceptevt() {
		return enexceptevt;
	}

	public boolean getEnfiledlevt() {
		return enfiledlevt;
	}

	public boolean getEnfwupevt() {
		return enfwupevt;
	}

	public boolean getEnhbbtstatevt() {
		return enhbbtstatevt;
	}

	public boolean getEnhrtbtevt() {
		return enhrtbtevt;
	}

	public boolean getEnntpevt() {
		return enntpevt;
	}

	public boolean getEnntwevt() {
		return enntwevt;
	}

	public boolean getEnpwrevt() {
		return enpwrevt;
	}

	public boolean getEnretlw() {
		return enretlw;
	}

	public boolean getEnretpub1() {
		return enretpub1;
	}

	public boolean getEnretpub2() {
		return enretpub2;
	}

	public boolean getEnretsub() {
		return enretsub;
	}

	public boolean getEntermstevt() {
		return entermstevt;
	}

	public boolean getEntmpevt() {
		return entmpevt;
	}

	public String getEpname() {
		return epname;
	}

	public int getHbinterval() {
		return hbinterval;
	}

	/**
	 * Null until hostvfy is parsed or set, since setHostvfy ignores null.
	 */
	public ENUM_HOST_VERIFY getHostvfy() {
		return hostvfy;
	}

	public int getKeepalive() {
		return keepalive;
	}

	public String getKeyalg() {
		return keyalg;
	}

	public String getKeyname() {
		return keyname;
	}

	public String getLwname() {
		return lwname;
	}

	public boolean getNoexec() {
		return noexec;
	}

	public ENUM_EP_OPERATION getOperation() {
		return operation;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public ENUM_EP_PROTOCOL_TYPE getProtocol() {
		return protocol;
	}

	public String getPub1name() {
		return pub1name;
	}

	public String getPub2name() {
		return pub2name;
	}

	public ENUM_EP_QOS getQoslw() {
		return qoslw;
	}

	public ENUM_EP_QOS getQospub1() {
		return qospub1;
	}

	public ENUM_EP_QOS getQospub2() {
		return qospub2;
	}

	public ENUM_EP_QOS getQossub() {
		return qossub;
	}

	public int getRcdelaymax() {
		return rcdelaymax;
	}

	public int getRcdelaymin() {
		return rcdelaymin;
	}

	public String getSubname() {
		return subname;
	}

	public String getTenantid() {
		return tenantid;
	}

	public ENUM_EP_TYPE getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Reference-type setters ignore null: neither the mark nor the field changes, so an option
	 * can't be cleared back to absent this way.
	 */
	public void setCacertname(String cacertname) {
		if (cacertname != null) {
			this._paramPresentDict.put("cacertname", true);
			this.cacertname = cacertname;
		}
	}

	public void setCertname(String certname) {
		if (certname != null) {
			this._paramPresentDict.put("certname", true);
			this.certname = certname;
		}
	}

	public void setClientid(String clientid) {
		if (clientid != null) {
			this._paramPresentDict.put("clientid", true);
			this.clientid = clientid;
		}
	}

	/**
	 * Boolean setters mark the option even for false, though ToString still omits it then. A later
	 * FromString without the node resets the value to false but keeps the mark.
	 */
	public void setDsbatstevt(boolean dsbatstevt) {
		this._paramPresentDict.put("dsbatstevt", true);
		this.dsbatstevt = dsbatstevt;
	}

	public void setDscleanss(boolean dscleanss) {
		this._paramPresentDict.put("dscleanss", true);
		this.dscleanss = dscleanss;
	}

	public void setDsexceptevt(boolean dsexceptevt) {
		this._paramPresentDict.put("dsexceptevt", true);
		this.dsexceptevt = dsexceptevt;
	}

	public void setDsfiledlevt(boolean dsfiledlevt) {
		this._paramPresentDict.put("dsfiledlevt", true);
		this.dsfiledlevt = dsfiledlevt;
	}

	public void setDsfwupevt(boolean dsfwupevt) {
		this._paramPresentDict.put("dsfwupevt", true);
		this.dsfwupevt = dsfwupevt;
	}

	public void setDshbbtstatevt(boolean dshbbtstatevt) {
		this._paramPresentDict.put("dshbbtstatevt", true);
		this.dshbbtstatevt = dshbbtstatevt;
	}

	public void setDshrtbtevt(boolean dshrtbtevt) {
		this._paramPresentDict.put("dshrtbtevt", true);
		this.dshrtbtevt = dshrtbtevt;
	}

	public void setDsntpevt(boolean dsntpevt) {
		this._paramPresentDict.put("dsntpevt", true);
		this.dsntpevt = dsntpevt;
	}

	public void setDsntwevt(boolean dsntwevt) {
		this._paramPresentDict.put("dsntwevt", true);
		this.dsntwevt = dsntwevt;
	}

	public void setDspwrevt(boolean dspwrevt) {
		this._paramPresentDict.put("dspwrevt", true);
		this.dspwrevt = dspwrevt;
	}

	public void setDsretlw(boolean dsretlw) {
		this._paramPresentDict.put("dsretlw", true);
		this.dsretlw = dsretlw;
	}

	public void setDsretpub1(boolean dsretpub1) {
		this._paramPresentDict.put("dsretpub1", true);
		this.dsretpub1 = dsretpub1;
	}

	public void setDsretpub2(boolean dsretpub2) {
		this._paramPresentDict.put("dsretpub2", true);
		this.dsretpub2 = dsretpub2;
	}

	public void setDsretsub(boolean dsretsub) {
		this._paramPresentDict.put("dsretsub", true);
		this.dsretsub = dsretsub;
	}

	public void setDstermstevt(boolean dstermstevt) {
		this._paramPresentDict.put("dstermstevt", true);
		this.dstermstevt = dstermstevt;
	}

	public void setDstmpevt(boolean dstmpevt) {
		this._paramPresentDict.put("dstmpevt", true);
		this.dstmpevt = dstmpevt;
	}

	public void setEnbatstevt(boolean enbatstevt) {
		this._paramPresentDict.put("enbatstevt", true);
		this.enbatstevt = enbatstevt;
	}

	public void setEncleanss(boolean encleanss) {
		this._paramPresentDict.put("encleanss", true);
		this.encleanss = encleanss;
	}

	public void setEnexceptevt(boolean enexceptevt) {
		this._paramPresentDict.put("enexceptevt", true);
		this.enexceptevt = enexceptevt;
	}

	public void setEnfiledlevt(boolean enfiledlevt) {
		this._paramPresentDict.put("enfiledlevt", true);
		this.enfiledlevt = enfiledlevt;
	}

	public void setEnfwupevt(boolean enfwupevt) {
		this._paramPresentDict.put("enfwupevt", true);
		this.enfwupevt = enfwupevt;
	}

	public void setEnhbbtstatevt(boolean enhbbtstatevt) {
		this._paramPresentDict.put("enhbbtstatevt", true);
		this.enhbbtstatevt = enhbbtstatevt;
	}

	public void setEnhrtbtevt(boolean enhrtbtevt) {
		this._paramPresentDict.put("enhrtbtevt", true);
		this.enhrtbtevt = enhrtbtevt;
	}

	public void setEnntpevt(boolean enntpevt) {
		this._paramPresentDict.put("enntpevt", true);
		this.enntpevt = enntpevt;
	}

	public void setEnntwevt(boolean enntwevt) {
		this._paramPresentDict.put("enntwevt", true);
		this.enntwevt = enntwevt;
	}

	public void setEnpwrevt(boolean enpwrevt) {
		this._paramPresentDict.put("enpwrevt", true);
		this.enpwrevt = enpwrevt;
	}

	public void setEnretlw(boolean enretlw) {
		this._paramPresentDict.put("enretlw", true);
		this.enretlw = enretlw;
	}

	public void setEnretpub1(boolean enretpub1) {
		this._paramPresentDict.put("enretpub1", true);
		this.enretpub1 = enretpub1;
	}

	public void setEnretpub2(boolean enretpub2) {
		this._paramPresentDict.put("enretpub2", true);
		this.enretpub2 = enretpub2;
	}

	public void setEnretsub(boolean enretsub) {
		this._paramPresentDict.put("enretsub", true);
		this.enretsub = enretsub;
	}

	public void setEntermstevt(boolean entermstevt) {
		this._paramPresentDict.put("entermstevt", true);
		this.entermstevt = entermstevt;
	}

	public void setEntmpevt(boolean entmpevt) {
		this._paramPresentDict.put("entmpevt", true);
		this.entmpevt = entmpevt;
	}

	public void setEpname(String epname) {
		if (epname != null) {
			this._paramPresentDict.put("epname", true);
			this.epname = epname;
		}
	}

	/**
	 * The int setters have no range check: any value, including negatives, is marked and later
	 * written as is.
	 */
	public void setHbinterval(int hbinterval) {
		this._paramPresentDict.put("hbinterval", true);
		this.hbinterval = hbinterval;
	}

	public void setHostvfy(ENUM_HOST_VERIFY hostvfy) {
		if (hostvfy != null) {
			this._paramPresentDict.put("hostvfy", true);
			this.hostvfy = hostvfy;
		}
	}

	public void setKeepalive(int keepalive) {
		this._paramPresentDict.put("keepalive", true);
		this.keepalive = keepalive;
	}

	public void setKeyalg(String keyalg) {
		if (keyalg != null) {
			this._paramPresentDict.put("keyalg", true);
			this.keyalg = keyalg;
		}
	}

	public void setKeyname(String keyname) {
		if (keyname != null) {
			this._paramPresentDict.put("keyname", true);
			this.keyname = keyname;
		}
	}

	public void setLwname(String lwname) {
		if (lwname != null) {
			this._paramPresentDict.put("lwname", true);
			this.lwname = lwname;
		}
	}

	/**
	 * The only path that marks noexec.
	 */
	public void setNoexec(boolean noexec) {
		this._paramPresentDict.put("noexec", true);
		this.noexec = noexec;
	}

	public void setOperation(ENUM_EP_OPERATION operation) {
		if (operation != null) {
			this._paramPresentDict.put("operation", true);
			this.operation = operation;
		}
	}

	public void setPassword(String password) {
		if (password != null) {
			this._paramPresentDict.put("password", true);
			this.password = password;
		}
	}

	public void setPort(int port) {
		this._paramPresentDict.put("port", true);
		this.port = port;
	}

	public void setProtocol(ENUM_EP_PROTOCOL_TYPE protocol) {
		if (protocol != null) {
			this._paramPresentDict.put("protocol", true);
			this.protocol = protocol;
		}
	}

	public void setPub1name(String pub1name) {
		if (pub1name != null) {
			this._paramPresentDict.put("pub1name", true);
			this.pub1name = pub1name;
		}
	}

	public void setPub2name(String pub2name) {
		if (pub2name != null) {
			this._paramPresentDict.put("pub2name", true);
			this.pub2name = pub2name;
		}
	}

	public void setQoslw(ENUM_EP_QOS qoslw) {
		if (qoslw != null) {
			this._paramPresentDict.put("qoslw", true);
			this.qoslw = qoslw;
		}
	}

	public void setQospub1(ENUM_EP_QOS qospub1) {
		if (qospub1 != null) {
			this._paramPresentDict.put("qospub1", true);
			this.qospub1 = qospub1;
		}
	}

	public void setQospub2(ENUM_EP_QOS qospub2) {
		if (qospub2 != null) {
			this._paramPresentDict.put("qospub2", true);
			this.qospub2 = qospub2;
		}
	}

	public void setQossub(ENUM_EP_QOS qossub) {
		if (qossub != null) {
			this._paramPresentDict.put("qossub", true);
			this.qossub = qossub;
		}
	}

	/**
	 * Nothing compares this with rcdelaymin, here or in ToString.
	 */
	public void setRcdelaymax(int rcdelaymax) {
		this._paramPresentDict.put("rcdelaymax", true);
		this.rcdelaymax = rcdelaymax;
	}

	public void setRcdelaymin(int rcdelaymin) {
		this._paramPresentDict.put("rcdelaymin", true);
		this.rcdelaymin = rcdelaymin;
	}

	public void setSubname(String subname) {
		if (subname != null) {
			this._paramPresentDict.put("subname", true);
			this.subname = subname;
		}
	}

	public void setTenantid(String tenantid) {
		if (tenantid != null) {
			this._paramPresentDict.put("tenantid", true);
			this.tenantid = tenantid;
		}
	}

	public void setType(ENUM_EP_TYPE type) {
		if (type != null) {
			this._paramPresentDict.put("type", true);
			this.type = type;
		}
	}

	/**
	 * A URL set here is written whole after .url; FromString can read it back only if it holds no
	 * space.
	 */
	public void setUrl(String url) {
		if (url != null) {
			this._paramPresentDict.put("url", true);
			this.url = url;
		}
	}

	public void setUsername(String username) {
		if (username != null) {
			this._paramPresentDict.put("username", true);
			this.username = username;
		}
	}
	
}
