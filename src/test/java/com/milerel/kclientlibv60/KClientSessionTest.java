package com.milerel.kclientlibv60;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.milerel.kclientlibv60.CDadosCarregados.DatabaseType;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelbero.util.IntRef;
import pelbero.util.StringHolder;
import syncserver.PrintDevice;
import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class KClientSessionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SyncServer server;
    private final StringHolder err = new StringHolder("");
    private final KClientSession session = new KClientSession();

    @Before
    public void startServer() throws Exception {
        SQLiteDatabase shop = SQLiteDatabase.openOrCreateDatabase(new File(folder.getRoot(), "shop.db"), null);
        shop.execSQL("create table ITEMS (CODE text, NAME text, QTY integer)");
        shop.execSQL("insert into ITEMS values ('A1', 'Apple', 3), ('B2', 'Bread', null)");
        shop.close();
        server = new SyncServer(folder.getRoot(), 0, "admin", "secret", "master", null);
        CDadosCarregados.dataPath = CDadosCarregados.currentDataPath = "/sdcard/shop";
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The app's MFSYN row: server and port of this machine's server, timeout 2 s, the link's modes. */
    private SyncConfig config(int port, String password, String masterPassword, int encryption, String pins) {
        SQLiteDatabase design = SQLiteDatabase.create(null);
        CMyFormDlg.createSchema(design);
        design.execSQL("insert into MFSYN (SYNNUM, SYNTIP, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNSRV, SYNUSR, SYNPWD, SYNMPW, SYNCMG, SYNENC, SYNSCF)"
                + " values (1, 0, ?, 2, 0, 0, 'localhost', 'admin', ?, ?, ?, ?, ?)", new Object[] {port,
                CUtil.EncryptString(password, CDadosCarregados.cryptKey, true), CUtil.EncryptString(masterPassword, CDadosCarregados.cryptKey, true),
                encryption == 1 ? 1 : 0, encryption, pins});
        SyncConfig config = new SyncConfig();
        assertEquals("", config.loadConfig(new DbQuery(new DbConnection(design)), "", "1"));
        design.close();
        return config;
    }

    private SyncConfig config() {
        return config(server.getPort(), "secret", "master", 0, "");
    }

    private int connect(SyncConfig config, String dataSource) {
        return session.connect(config, DatabaseType.ODBC, dataSource, "server", "user", "password", 0, "", 0, "", false, false, err);
    }

    @Test
    public void opensReusesReopensAndClosesADatabaseSession() {
        SyncConfig config = config();
        assertEquals(54, connect(config, "stock"));
        assertEquals("Data source stock not found!", err.value);
        assertFalse(session.isReady());

        assertEquals(0, connect(config, "shop"));
        assertTrue(session.isReady());
        assertTrue(session.matchesSettings(config, DatabaseType.ODBC, "shop", "server", "user", "password", 0, "", 0, ""));
        assertFalse(session.matchesSettings(config, DatabaseType.ODBC, "stock", "server", "user", "password", 0, "", 0, ""));
        assertEquals(0, session.reconnect(err));
        assertTrue(session.isReady());
        assertEquals(0, session.disconnect());
        assertFalse(session.isReady());

        assertEquals("an OLEDB source names its data source in its own field", 0,
                session.connect(config, DatabaseType.OLEDB, "", "server", "user", "password", 7, "shop", 1433, "V6", false, false, err));
        session.disconnect();
    }

    @Test
    public void runsRemoteSqlAndReadsRowsAndFieldNames() {
        assertEquals(0, connect(config(), "shop"));
        assertEquals(0, session.executeSql("Select CODE, NAME, QTY From ITEMS Order By CODE", false));
        assertEquals(2, session.getRowCount());
        assertEquals(3, session.getFieldCount());
        assertEquals("NAME", session.getFieldValue(1));
        assertEquals("Apple", session.getRowValue(1));
        assertTrue(session.moveNextRow());
        assertEquals("", session.getRowValue(2));
        assertFalse(session.moveNextRow());
        assertTrue(session.isEndOfRows());

        assertEquals(1, session.executeSql("Select * From STOCK", false));
        assertTrue(session.getAnswer(), session.getAnswer().contains("no such table: STOCK"));

        session.sqlInjectionCheck = true;
        assertEquals(2, session.executeSql("Select * From ITEMS; Drop Table ITEMS", false));
        assertEquals("Unauthorized SQL Injection detected!", session.getAnswer());
        assertEquals("a ';' inside quotes is data", 0, session.executeSql("Select * From ITEMS Where NAME <> 'a;b'", false));
        assertEquals(2, session.getRowCount());
        session.disconnect();
    }

    @Test
    public void sessionCommandsAndTheOneShotSqlCommand() {
        SyncConfig config = config();
        assertEquals(0, connect(config, "shop"));
        assertEquals(0, session.openSession());
        assertEquals(1, session.openSession());
        assertEquals("A session is already open!", session.getAnswer());
        assertEquals(0, session.executeSql("Update ITEMS Set QTY = 5 Where CODE = 'B2'", false));
        assertEquals(0, session.fetchStatus());
        assertEquals(0, session.closeSession());
        assertEquals(1, session.closeSession());
        assertEquals("No session open!", session.getAnswer());
        session.disconnect();

        // one-shot, on its own link: the database of the data path
        KClientSession oneShot = new KClientSession();
        assertEquals(0, oneShot.executeNonQuery(config, "Delete From ITEMS Where QTY = 5", err));
        assertEquals(-4, oneShot.executeNonQuery(config, "Delete From STOCK", err));
        assertEquals("no such table", err.value.replaceAll(".*(no such table).*", "$1"));

        assertEquals(0, connect(config, "shop"));
        assertEquals("the update was committed and then deleted", 0, session.executeSql("Select * From ITEMS", false));
        assertEquals(1, session.getRowCount());
        session.disconnect();
    }

    @Test
    public void runsAServerCommandAProcessAndAShellCommandWithOutputAndWait() throws Exception {
        SyncConfig config = config();
        assertTrue(new File(folder.getRoot(), "shop").mkdir());
        assertEquals(0, session.runServerCommand(config, "pwd", err));
        assertEquals(new File(folder.getRoot(), "shop").getCanonicalPath() + "\n", err.value);

        assertEquals(0, session.executeProcess(config, "echo", "one two", "", "", true, 5, err, RuntimeEnvironment.getApplication()));
        assertEquals("one two\n", err.value);
        assertEquals(-4, session.executeProcess(config, "no-such-program", "", "", "", true, 5, err, RuntimeEnvironment.getApplication()));

        // 3 s of work outlast the 2 s timeout: the server's pings keep the answer coming
        assertEquals(0, session.executeShellCommand(config, true, 10, "sleep 3; echo $((6 * 7))", err, RuntimeEnvironment.getApplication()));
        assertEquals("42\n", err.value);
        assertEquals(-5, session.executeShellCommand(config, true, 1, "sleep 2", err, RuntimeEnvironment.getApplication()));
        assertEquals(0, session.executeShellCommand(config, false, 0, "sleep 3", err, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void printsOnTheServersDeviceContext() throws Exception {
        File image = folder.newFile("logo.png");
        byte[] pixels = new byte[2500];
        new Random(1).nextBytes(pixels);
        Files.write(image.toPath(), pixels);
        FieldSlot box = new FieldSlot(10, 20, 100, 40);
        IntRef h = new IntRef(0), v = new IntRef(0), width = new IntRef(0), height = new IntRef(0);

        assertEquals(0, session.initConnection(config(), err));
        assertEquals(64, session.finishDocument(err));
        assertEquals("No device context open!", err.value);
        assertEquals(0, session.openHdcConnection("Printer", 300, 0, err));
        assertEquals(0, session.getDeviceCaps(h, v, width, height, err));
        assertArrayEquals(new int[] {300, 300, 210, 297}, new int[] {h.value, v.value, width.value, height.value});
        assertEquals(0, session.setFont(12, true, false, false, "Arial", err));
        assertEquals(0, session.selectFont("Courier", err));
        assertEquals(0, session.getTextHeight("Total", 12, h, err));
        assertEquals(0, session.getTextWidth("Total", 12, v, err));
        assertEquals(50, h.value);
        assertEquals(125, v.value);
        assertEquals(0, session.drawLine(0, 0, 100, 0, 2, err));
        assertEquals(0, session.drawFrameRect(box, err));
        assertEquals(0, session.drawEllipse(box, err));
        assertEquals(0, session.drawText("Total", box, 0, err));
        assertEquals(0, session.newPage(err));
        assertEquals(0, session.drawImage(image.getPath(), 5, 6, 70, 80, err));
        assertEquals(0, session.finishDocument(err));
        assertEquals(0, session.resetDevice());

        PrintDevice printed = server.printed.get(0);
        assertEquals("Printer", printed.name);
        assertEquals(List.of(List.of("font Arial 12.0 bold", "font Courier 12.0 bold", "line 0,0-100,0 width 2",
                "frame 10,20-110,60", "ellipse 10,20-110,60", "text 10,20-110,60 Total"),
                List.of("image 5,6 70x80 logo.png 2500 bytes")), printed.pages);
    }

    @Test
    public void pingsWhileIdleAndClosesTheLinkWhenAPingFails() throws Exception {
        assertEquals(0, connect(config(), "shop"));
        for (int i = 0; i < 100 && server.pings.get() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("the server was pinged", server.pings.get() > 0);
        server.close();
        for (int i = 0; i < 100 && session.isReady(); i++) {
            Thread.sleep(50);
        }
        assertFalse("a failed ping closed the link", session.isReady());
    }

    @Test
    public void carriesASessionOverCompressedAes256AndOverPinnedTls() throws Exception {
        assertEquals(0, connect(config(server.getPort(), "secret", "master", 1, ""), "shop"));
        assertEquals(0, session.executeSql("Select NAME From ITEMS", false));
        assertEquals(2, session.getRowCount());
        session.disconnect();
        assertEquals("another master password: the server can't read the logon", 43,
                connect(config(server.getPort(), "secret", "other", 1, ""), "shop"));

        File keyStore = new File(folder.getRoot(), "server.p12");
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "storepass", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "2").inheritIO().start().waitFor());
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        store.load(new java.io.FileInputStream(keyStore), "storepass".toCharArray());
        String fingerprint = ServerConnection.hex("SHA-256", store.getCertificate(store.aliases().nextElement()).getEncoded());
        try (SyncServer tls = new SyncServer(folder.getRoot(), 0, "admin", "secret", "", SyncServer.tls(keyStore, "storepass"))) {
            assertEquals(0, connect(config(tls.getPort(), "secret", "", 2, fingerprint.replaceAll("(..)(?!$)", "$1:").toLowerCase()), "shop"));
            assertEquals(0, session.executeSql("Select NAME From ITEMS", false));
            session.disconnect();
            assertEquals("a certificate that is not the pinned one is refused", 41,
                    connect(config(tls.getPort(), "secret", "", 2, "AB:CD"), "shop"));
        }
    }

    @Test
    public void aServerThatRefusesOrIsAbsentGivesTheLinksCodeAndText() throws Exception {
        assertEquals(45, connect(config(server.getPort(), "guess", "master", 0, ""), "shop"));
        assertEquals("Logon refused: unknown user or wrong password!", err.value);
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertEquals(41, connect(config(port, "secret", "master", 0, ""), "shop"));
        assertTrue(err.value, err.value.startsWith("Error connecting to server localhost:" + port));
    }

    /** A peer that takes the logon and answers the database request with answerType, or not at all. */
    private int connectToPeer(String answerType) throws Exception {
        try (ServerSocket peer = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = peer.accept()) {
                    MessageLink link = new MessageLink(socket.getInputStream(), socket.getOutputStream(), "");
                    link.receiveMessage();
                    link.sendMessage("02", "OK", 1);
                    link.receiveMessage();
                    if (answerType != null) {
                        link.sendMessage(answerType, "OK", 1);
                    }
                    link.receiveMessage();
                } catch (Exception e) {
                    // the client has gone
                }
            }).start();
            return connect(config(peer.getLocalPort(), "secret", "master", 0, ""), "shop");
        }
    }

    @Test
    public void aWrongAnswerTypeOrNoAnswerInTimeGivesTheirCodes() throws Exception {
        assertEquals(53, connectToPeer("15"));
        assertEquals("Invalid answer received to ODBC connection request!", err.value);
        assertEquals(52, connectToPeer(null));
        assertEquals("Error receiving ODBC connection request answer or timeout occurred!", err.value);
    }
}
