package com.milerel.kclientlibv60;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncConfigTest
{
	@Test
	public void loadsTheConfigurationRowWithItsStoredPasswordsDecrypted() throws Exception
	{
		FormScreen.start();
		CDadosCarregados.cryptKey = "k3y";
		CDadosCarregados.database.handle.execSQL("Insert Into MFSYN (SYNNUM, SYNTIP, SYNPRT, SYNPAR, SYNDTB, SYNTMO, SYNTNT, SYNREC,"
			+ " SYNSRV, SYNUSR, SYNPWD, SYNMPW, SYNCMG, SYNENC, SYNIUC, SYNSCF, SYNSPK, SYNCCB, SYNCCP, SYNDSC)"
			+ " Values (1, 0, 7000, '2', 1, 0, 0, 'N', ' server ', 'user', ?, ?, 1, 2, 1, 'ab:cd' || char(13) || 'ef:01', '', 'AQID', ?, 'notes')",
			new Object[] { CUtil.EncryptString("secret", "k3y", true), CUtil.EncryptString("master", "k3y", false), CUtil.EncryptString(" pfx", "k3y", true) });

		SyncConfig config = new SyncConfig();
		assertEquals("", config.loadConfig(new DbQuery(CDadosCarregados.database), "", "1"));
		assertEquals("server", config.server);
		assertEquals(7000, config.port);
		assertEquals("secret", config.password);
		assertEquals("master", config.masterPassword);
		assertEquals(" pfx", config.clientCertPassword);
		assertEquals(10, config.timeout);
		assertEquals(3, config.retries);
		assertEquals("EVEN", config.parity);
		assertEquals(7, config.dataBits);
		assertEquals(false, config.recordEnabled);
		assertEquals(SyncConfig.EncryptionMode.TLS, config.encryption);
		assertArrayEquals(new String[] { "ABCD", "EF01" }, config.serverCertFingerprints);
		assertArrayEquals(new byte[] { 1, 2, 3 }, config.clientCertificate);
		assertEquals(CDadosCarregados.dataPath, config.dataPath);

		// With another key the stored password doesn't decrypt
		CDadosCarregados.cryptKey = "other";
		config.loadConfig(new DbQuery(CDadosCarregados.database), "", "1");
		assertEquals("", config.password);
	}

	@Test
	public void reportsAFailedQueryAndAMissingRow() throws Exception
	{
		FormScreen.start();
		SyncConfig config = new SyncConfig();
		assertEquals("No synchronization configuration found!", config.loadConfig(new DbQuery(CDadosCarregados.database), "", "9"));
		assertEquals(-404, config.errorCode);
		config.loadConfig(new DbQuery(CDadosCarregados.database), "NONE.", "1");
		assertEquals(-403, config.errorCode);
	}
}
