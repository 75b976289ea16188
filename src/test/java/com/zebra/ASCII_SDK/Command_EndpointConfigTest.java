package com.zebra.ASCII_SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zebra.rfid.api3.ENUM_EP_OPERATION;
import com.zebra.rfid.api3.ENUM_EP_QOS;

import org.junit.Test;

public class Command_EndpointConfigTest {
    @Test
    public void readsTheCommandTextAndWritesBackWhatWasGiven() {
        Command_EndpointConfig config = new Command_EndpointConfig();
        config.FromString("endpointconfig .operation add .url broker.example.test .port 8883 .encleanss .qossub qos1"
                + " .password s3cret .enretsub yes,event text");
        assertEquals(ENUM_EP_OPERATION.ADD, config.getOperation());
        assertEquals("a dotted url is taken whole", "broker.example.test", config.getUrl());
        assertEquals(8883, config.getPort());
        assertTrue(config.getEncleanss());
        assertEquals(ENUM_EP_QOS.QOS1, config.getQossub());
        assertEquals("s3cret", config.getPassword());
        assertEquals(COMMAND_TYPE.COMMAND_ENDPOINTCONFIG, config.getCommandType());

        config.setNoexec(true);
        assertEquals("endpointconfig .operation add .url broker.example.test .port 8883 .encleanss  .password s3cret"
                + " .qossub qos1 .enretsub  .noexec ", config.ToString());
        Command_EndpointConfig again = new Command_EndpointConfig();
        again.FromString(config.ToString());
        assertTrue("a bare flag reads back", again.getEnretsub());
    }

    @Test
    public void absentOptionsStayOutAndAFlagNeverClears() {
        Command_EndpointConfig config = new Command_EndpointConfig();
        assertEquals("endpointconfig", config.ToString());
        config.setPort(1883);
        config.FromString("endpointconfig .epname cloud");
        assertEquals("endpointconfig .epname cloud .port 1883", config.ToString());
        assertFalse(config.getEncleanss());
        assertNull(config.getOperation());
    }
}
