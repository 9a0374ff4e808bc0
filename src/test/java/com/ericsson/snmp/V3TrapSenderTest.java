/*
 * Runs V3TrapSender against a real snmp4j receiver on a loopback UDP port. It checks that each
 * trap arrives at the expected security level with the uptime, trap OID and message variable
 * intact. Each test builds a sender with a fixed engine ID and starts a receiver whose USM holds
 * the matching user. It then adds that user to the sender and sends through sendAndExpect, which
 * also closes the sender. Argument validation is checked separately, without any network.
 */
package com.ericsson.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class V3TrapSenderTest {
    /**
     * Used by both the sender and the receiver's user table; keys are localized against it, so
     * both sides must use the same value.
     */
    private static final String ENGINE_ID = "8000013a0501020304";
    private static final String TRAP_OID = "1.3.6.1.4.1.8072.2.3.0.1";
    private static final String MESSAGE_OID = "1.3.6.1.4.1.8072.2.3.2.1";

    /**
     * Filled by the receiver's responder and drained by sendAndExpect; a blocking queue lets the
     * test wait for a trap that arrives asynchronously.
     */
    private final BlockingQueue<CommandResponderEvent> received = new LinkedBlockingQueue<>();
    private Snmp receiver;
    private int port;
    /**
     * Set by startReceiver from which protocols are given, then compared with the level the
     * receiver reports.
     */
    private int expectedLevel;

    @After
    public void stopReceiver() throws Exception {
        if (receiver != null) {
            receiver.close();
        }
    }

    /**
     * Starts a receiver with its own USM that knows the user under the sender's engine ID.
     * A sender is made first: its SNMP session registers the default security protocols.
     */
    private void startReceiver(final String user, final OID authProtocol, final OID privProtocol) throws Exception {
        // The receiver's own engine ID is random; only the user entry below needs the sender's ID.
        final USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        final OctetString password = authProtocol == null ? null : new OctetString("authpass1");
        final OctetString privPassword = privProtocol == null ? null : new OctetString("privpass1");
        // The user is keyed by the sender's engine ID because in SNMPv3 the trap sender is the
        // authoritative engine, so keys are localized to it. The fixed passwords here must match
        // those the tests pass to addUser.
        usm.addUser(new OctetString(user), OctetString.fromHexStringPairs(ENGINE_ID),
                new UsmUser(new OctetString(user), authProtocol, password, privProtocol, privPassword));
        final MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        // Port 0 lets the system pick a free port, which is read back after listen, so no fixed
        // port is needed.
        final DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        receiver = new Snmp(dispatcher, transport);
        receiver.addCommandResponder(received::add);
        receiver.listen();
        port = transport.getListenAddress().getPort();
        // Privacy implies authentication here: SHA with DES gives AUTH_PRIV, SHA alone gives
        // AUTH_NOPRIV, and neither gives NOAUTH_NOPRIV.
        expectedLevel = privProtocol != null ? SecurityLevel.AUTH_PRIV
                : authProtocol != null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV;
    }

    private V3TrapSender newSender() throws Exception {
        final V3TrapSender sender = new V3TrapSender();
        sender.setLocalEngineId(ENGINE_ID, 1);
        return sender;
    }

    private void sendAndExpect(final V3TrapSender sender, final String user, final String level) throws Exception {
        sender.setTarget("127.0.0.1", port, user, level);
        sender.send(4242L, TRAP_OID, MESSAGE_OID, "hello " + level);
        sender.close();
        // The sender is closed before polling, and the 5 second poll bounds the wait, failing with
        // the level in the message if nothing arrives.
        final CommandResponderEvent event = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no trap arrived at " + level, event);
        assertEquals(expectedLevel, event.getSecurityLevel());
        final PDU pdu = event.getPDU();
        assertEquals(PDU.TRAP, pdu.getType());
        // The uptime 4242 passed to send must come back as 4242 TimeTicks under sysUpTime.
        assertEquals(new TimeTicks(4242L), pdu.getVariable(SnmpConstants.sysUpTime));
        assertEquals(new OID(TRAP_OID), pdu.getVariable(SnmpConstants.snmpTrapOID));
        assertEquals(new OctetString("hello " + level), pdu.getVariable(new OID(MESSAGE_OID)));
    }

    @Test
    public void sendsAtNoAuthNoPriv() throws Exception {
        final V3TrapSender sender = newSender();
        startReceiver("plain", null, null);
        sender.addUser("plain");
        sendAndExpect(sender, "plain", "noAuthNoPriv");
    }

    @Test
    public void sendsAtAuthNoPrivWithMd5() throws Exception {
        final V3TrapSender sender = newSender();
        startReceiver("auth", AuthMD5.ID, null);
        sender.addUser("auth", "MD5", "authpass1");
        sendAndExpect(sender, "auth", "authNoPriv");
    }

    @Test
    public void sendsAtAuthPrivWithShaAndDes() throws Exception {
        final V3TrapSender sender = newSender();
        startReceiver("secret", AuthSHA.ID, PrivDES.ID);
        // Lower-case "sha" is accepted here as well as "SHA" elsewhere.
        sender.addUser("secret", "sha", "authpass1", "DES", "privpass1");
        sendAndExpect(sender, "secret", "authPriv");
    }

    @Test
    public void mapsEachOtherPrivacyProtocol() throws Exception {
        // Names and OIDs are paired by index; plain "AES" is expected to map to 128-bit AES.
        final String[] names = {"3DES", "AES", "AES192", "AES256"};
        final OID[] ids = {Priv3DES.ID, PrivAES128.ID, PrivAES192.ID, PrivAES256.ID};
        for (int i = 0; i < names.length; i++) {
            final V3TrapSender sender = newSender();
            startReceiver("priv" + i, AuthSHA.ID, ids[i]);
            sender.addUser("priv" + i, "SHA", "authpass1", names[i], "privpass1");
            sendAndExpect(sender, "priv" + i, "authPriv");
            // Each iteration replaces the receiver field, so the previous receiver is closed here;
            // @After only reaches the last one.
            receiver.close();
        }
    }

    @Test
    public void rejectsInvalidArguments() throws Exception {
        final V3TrapSender sender = new V3TrapSender();
        try {
            assertThrows(IllegalArgumentException.class, () -> sender.setLocalEngineId(null, 1));
            // Rejected engine IDs: null, an odd count of hex digits (five), and non-hex
            // characters.
            assertThrows(IllegalArgumentException.class, () -> sender.setLocalEngineId("80000", 1));
            assertThrows(IllegalArgumentException.class, () -> sender.setLocalEngineId("80zz", 1));
            // An empty or null user, unknown auth or privacy protocol names, empty or null
            // passwords and an unknown level string must all fail with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> sender.addUser(""));
            assertThrows(IllegalArgumentException.class, () -> sender.addUser(null, "MD5", "authpass1"));
            assertThrows(IllegalArgumentException.class, () -> sender.addUser("u", "SHA256", "authpass1"));
            assertThrows(IllegalArgumentException.class, () -> sender.addUser("u", "MD5", ""));
            assertThrows(IllegalArgumentException.class, () -> sender.addUser("u", "MD5", "authpass1", "BLOWFISH", "privpass1"));
            assertThrows(IllegalArgumentException.class, () -> sender.addUser("u", "MD5", "authpass1", "AES", null));
            assertThrows(IllegalArgumentException.class, () -> sender.setTarget("127.0.0.1", 162, "u", "authOnly"));
        } finally {
            sender.close();
        }
    }
}
