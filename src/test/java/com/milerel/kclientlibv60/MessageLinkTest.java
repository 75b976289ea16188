package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syncserver.SyncServer;

public class MessageLinkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SyncServer server;

    @After
    public void stop() {
        server.close();
    }

    private MessageLink logOn(String masterPassword, String password) throws Exception {
        Socket socket = new Socket("localhost", server.getPort());
        socket.setSoTimeout(2000);
        MessageLink link = new MessageLink(socket.getInputStream(), socket.getOutputStream(), masterPassword);
        link.compress = true;
        link.encrypt = true;
        assertTrue(link.sendMessage("01", "product\bV6\b1\bnode\badmin\b" + password + "\bKC60", 1));
        return link;
    }

    @Test
    public void compressedAesFramesCarryTheLogonAndTheAnswersComeInTheSameModes() throws Exception {
        server = new SyncServer(folder.getRoot(), 0, "admin", "secret", "master key", null);
        MessageLink link = logOn("master key", "secret");
        link.compress = false;
        link.encrypt = false;
        assertTrue(link.receiveMessage());
        assertEquals("02", link.getMessageType());
        assertEquals("OK", link.getMessageData(true));
        assertTrue("the answer was compressed and encrypted", link.compress && link.encrypt);

        assertTrue(link.sendMessage("24", "", 1));
        assertTrue(link.receiveMessage());
        assertEquals("15", link.getMessageType());
        assertEquals("NOTOKNo database session open!", link.getMessageData(true));

        assertFalse("another master password: the server can't read the logon and drops the link",
                logOn("other key", "secret").receiveMessage());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersText() throws Exception {
        server = new SyncServer(folder.getRoot(), 0, "admin", "secret", "", null);
        MessageLink link = logOn("", "guess");
        assertTrue(link.receiveMessage());
        assertEquals("NOTOKLogon refused: unknown user or wrong password!", link.getMessageData(true));
        assertFalse(link.receiveMessage());
    }
}
