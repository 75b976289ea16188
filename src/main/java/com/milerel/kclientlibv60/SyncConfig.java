/*
 * Holds one synchronization setup read from the MFSYN table by loadConfig, which returns an empty
 * string on success or a message with errorCode set. The stored codes are turned into usable
 * values on load: passwords are decrypted, certificate lists are split and normalised, and parity
 * and data bits become their final forms.
 */
package com.milerel.kclientlibv60;

import android.util.Base64;

public class SyncConfig
{
	public int ip;
	public int port;
	public int baudRate;
	/**
	 * Holds NONE, EVEN or ODD after loading, or the trimmed stored text for any other code.
	 */
	public String parity;
	/**
	 * Always 7 or 8 after loading.
	 */
	public int dataBits;
	public int stopBits;
	public int flowControl;
	public int timeout;
	public int retries;
	public int waitTimeout;
	public boolean recordEnabled;

	public String node;
	public String server;
	public String telephone;

	public String user;
	/**
	 * Kept decrypted and trimmed.
	 */
	public String password;
	public String masterPassword;

	public boolean compressionEnabled;
	public SyncConfig.EncryptionMode encryption;
	public boolean useClientCert;
	public boolean ignoreInvalidCert;

	/**
	 * Colons removed, uppercased and split on carriage returns; null when the column is empty or
	 * encryption is not TLS.
	 */
	public String[] serverCertFingerprints;
	public String[] serverPublicKeys;
	/**
	 * Decoded from Base64, or null when empty.
	 */
	public byte[] clientCertificate;
	public String clientCertPassword;

	public String product;
	public String version;
	public String dataPath;
	public int protocolVersion;
	public String notes;
	/**
	 * 0 on success; loadConfig sets a negative code when the row cannot be read.
	 */
	public int errorCode;
	public String errorText;

	public enum EncryptionMode { NONE, AES256, TLS }

	public String loadConfig(DbQuery query, String tablePrefix, String configNumber)
	{
		errorCode = 0;

		if (!query.open("Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNALT," +
			" SYNNOM, SYNSRV, SYNTEL, SYNUSR, SYNPWD, SYNMPW, SYNCMG, SYNENC, SYNIUC, SYNIIC, SYNSCF, SYNSPK, SYNCCB, SYNCCP, SYNDSC" +
			" From " + tablePrefix + "MFSYN Where SYNNUM = " + configNumber))
		{
			// On an open failure or a missing row the method returns early and leaves the earlier
			// field values unchanged.
			errorCode = -403;
			return "Error reading synchronization configuration!";
		}

		query.moveFirst();

		if (query.atEnd())
		{
			errorCode = -404;
			return "No synchronization configuration found!";
		}

		errorText = "";

		// Columns are read by position in the order of the select list.
		notes = query.getString(26);
		ip = CUtil.StringToInt(query.getString(0));
		port = CUtil.StringToInt(query.getString(1));
		baudRate = CUtil.StringToInt(query.getString(2));
		parity = query.getString(3).trim();
		dataBits = CUtil.StringToInt(query.getString(4));
		stopBits = CUtil.StringToInt(query.getString(5));
		flowControl = CUtil.StringToInt(query.getString(6));
		timeout = CUtil.StringToInt(query.getString(7));
		retries = CUtil.StringToInt(query.getString(8));
		waitTimeout = CUtil.StringToInt(query.getString(9));
		// Enabled unless the value is "N" in any case, so an empty column counts as enabled.
		recordEnabled = !(query.getString(10).trim().equalsIgnoreCase("N"));

		// A zero timeout becomes 10, and only then does a zero retry count become 3; timeout 0
		// with retries 5 gives 10 and 5.
		if (timeout == 0)
		{
			timeout = 10;

			if (retries == 0)
				retries = 3;
		}

		node = query.getString(12).trim();
		server = query.getString(13).trim();
		telephone = query.getString(14).trim();

		user = query.getString(15).trim();
		password = CUtil.decryptText(query.getString(16), CDadosCarregados.cryptKey).trim();
		masterPassword = CUtil.decryptText(query.getString(17), CDadosCarregados.cryptKey).trim();

		// Compression is on only for exactly 1.
		compressionEnabled = (CUtil.StringToInt(query.getString(18)) == 1);

		// 1 selects AES256, 2 selects TLS, and any other value NONE.
		if (CUtil.StringToInt(query.getString(19)) == 1)
			encryption = EncryptionMode.AES256;
		else if (CUtil.StringToInt(query.getString(19)) == 2)
			encryption = EncryptionMode.TLS;
		else
			encryption = EncryptionMode.NONE;

		// Certificate settings only apply to TLS
		if (encryption == EncryptionMode.TLS)
		{
			useClientCert = (CUtil.StringToInt(query.getString(20)) == 1);
			ignoreInvalidCert = (CUtil.StringToInt(query.getString(21)) == 1);

			if (query.getString(22).equals(""))
				serverCertFingerprints = null;
			else
				serverCertFingerprints = query.getString(22).replace(":", "").toUpperCase().split("\r");

			if (query.getString(23).equals(""))
				serverPublicKeys = null;
			else
				serverPublicKeys = query.getString(23).replace(":", "").toUpperCase().split("\r");

			if (query.getString(24).equals(""))
				clientCertificate = null;
			else
				clientCertificate = Base64.decode(query.getString(24), Base64.DEFAULT);

			clientCertPassword = CUtil.decryptText(query.getString(25), CDadosCarregados.cryptKey);
		}
		else
		{
			// Non-TLS settings clear the certificate fields so values from an earlier load do not
			// remain.
			useClientCert = false;
			ignoreInvalidCert = false;
			serverCertFingerprints = null;
			serverPublicKeys = null;
			clientCertificate = null;
			clientCertPassword = "";
		}

		if (parity.equals("1"))
			parity = "NONE";
		else if (parity.equals("2"))
			parity = "EVEN";
		else if (parity.equals("3"))
			parity = "ODD";

		// A stored 1 means 7 data bits; any other value gives 8.
		if (dataBits == 1)
			dataBits = 7;
		else
			dataBits = 8;

		// These come from globally loaded data and the library itself, not from the row.
		dataPath = CDadosCarregados.dataPath;
		version = "V6.0.105 2025-04-24";
		protocolVersion = CUtil.StringToInt(CDadosCarregados.protocolVersionText);
		product = CDadosCarregados.productName;

		return "";
	}
}
