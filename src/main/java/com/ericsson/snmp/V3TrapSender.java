/*
 * Builds and sends SNMPv3 trap PDUs over UDP with SNMP4J. The constructor opens the session and
 * registers extra privacy protocols and a USM security model. Callers then set the local engine
 * ID, add one or more USM users, choose a target with setTarget, call send, and finally close. The
 * session and the target are the only shared state. The addUser overloads check the text arguments
 * and turn them into protocol OIDs, using UsmUserInfo to carry the checked values.
 */
package com.ericsson.snmp;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class V3TrapSender {
    /**
     * The two message parts wrap the rejected engine ID, so every engine ID error reads the same.
     */
    private static final String ERR_ENGINE = "Invalid engine ID: ";
    private static final String ERR_ENGINE_INFO = ". Expected hexadecimal string, such as '0102D30405AAB3'.";

    /**
     * Created once in the constructor and used by every other method, including close.
     */
    private Snmp snmp;
    /**
     * Stays null until setTarget runs, and send passes it unchanged to the session.
     */
    private UserTarget target;

    /**
     * Protocols and the security model go into process-wide singletons, so each new instance
     * registers them again.
     */
    public V3TrapSender() throws Exception {
        // register additional privacy protocols
        SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
        // Registers 3DES, AES192 and AES256 so the OIDs chosen in addPrivacyInfo can be resolved;
        // DES and AES128 are not added here.
        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192());
        SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256());

        //create the UDP transport and the SNMP session
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
        this.snmp = new Snmp(transport);

        //create USM and register it as a security model
        USM usm = new USM();
        // The new USM is registered in the global SecurityModels registry rather than being
        // attached to this session object.
        SecurityModels.getInstance().addSecurityModel(usm);
    }

    /**
     * Convert hexadecimal string to byte array and return back the result.
     *
     * @param engineId Hexadecimal string format engine ID, such as '0102d30405AAB3'.
     * @return Byte array of the engine ID.
     */
    private byte[] parseEngineId(final String engineId) {
        // Checks run in order: null, odd length, then any non-hex character. An empty string
        // passes all of them and yields an empty array.
        if (engineId == null) {
            throw new IllegalArgumentException("Engine ID is null.");
        }
        final int length = engineId.length();
        // Each byte needs two hex digits, so "0102D" with five characters is rejected.
        if (length % 2 != 0) {
            throw new IllegalArgumentException(ERR_ENGINE + engineId + ERR_ENGINE_INFO);
        }
        for (int i = 0; i < length; i++) {
            // Character.digit returns -1 for a character that is not a hex digit, so after this
            // loop hexStringToByteArray never adds a negative nibble.
            if (Character.digit(engineId.charAt(i), 16) < 0) {
                throw new IllegalArgumentException(ERR_ENGINE + engineId + ERR_ENGINE_INFO);
            }
        }
        // Any unexpected failure during conversion is reported with the same message as the checks
        // above.
        try {
            return hexStringToByteArray(engineId);
        } catch (Exception e) {
            throw new IllegalArgumentException(ERR_ENGINE + engineId + ERR_ENGINE_INFO);
        }
    }

    /**
     * Assumes an even length and only hex digits; parseEngineId guarantees both before calling.
     */
    private static byte[] hexStringToByteArray(final String s) {
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The high nibble is shifted left by four and the low one added, so "D3" gives 13 * 16
            // + 3 = 211, which the cast to byte stores as -45.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Configure the local SNMPv3 engine ID and engine boots count.
     *
     * @param engineId    Hexadecimal string format engine ID, such as '0102d30405AAB3'.
     * @param engineBoots Engine boots count.
     */
    public void setLocalEngineId(final String engineId, final int engineBoots) {
        final byte[] engine = parseEngineId(engineId);
        // The third argument, 0, is the engine time passed along with the boots count.
        this.snmp.setLocalEngine(engine, engineBoots, 0);
    }

    /**
     * Checks run in order: name, then protocol, then password, so the first bad field is the one
     * reported. Protocol matching ignores case, and a null protocol reaches the else branch
     * because equalsIgnoreCase(null) is false.
     */
    private UsmUserInfo createUserInfo(final String userName, final String authProtocol, final String authPassword) {
        final UsmUserInfo result = new UsmUserInfo();
        if (userName == null || userName.isEmpty()) {
            throw new IllegalArgumentException("User could not be blank.");
        }
        result.userName = new OctetString(userName);
        if ("MD5".equalsIgnoreCase(authProtocol)) {
            result.authProtocol = AuthMD5.ID;
        } else if ("SHA".equalsIgnoreCase(authProtocol)) {
            result.authProtocol = AuthSHA.ID;
        } else {
            throw new IllegalArgumentException("Invalid authentication protocol: " + authProtocol + ". Supported values: MD5 or SHA");
        }
        if (authPassword == null || authPassword.isEmpty()) {
            throw new IllegalArgumentException("Authentication password could not be blank.");
        }
        result.authPassword = new OctetString(authPassword);
        return result;
    }

    /**
     * Fills the privacy fields of an existing UsmUserInfo in place. "AES" and "AES128" both map to
     * AES128, and matching ignores case.
     */
    private void addPrivacyInfo(final UsmUserInfo userInfo, final String privProtocol, final String privPassword) {
        if ("DES".equalsIgnoreCase(privProtocol)) {
            userInfo.privProtocol = PrivDES.ID;
        } else if ("3DES".equalsIgnoreCase(privProtocol)) {
            userInfo.privProtocol = Priv3DES.ID;
        } else if ("AES".equalsIgnoreCase(privProtocol) || "AES128".equalsIgnoreCase(privProtocol)) {
            userInfo.privProtocol = PrivAES128.ID;
        } else if ("AES192".equalsIgnoreCase(privProtocol)) {
            userInfo.privProtocol = PrivAES192.ID;
        } else if ("AES256".equalsIgnoreCase(privProtocol)) {
            userInfo.privProtocol = PrivAES256.ID;
        } else {
            throw new IllegalArgumentException("Invalid encryption protocol: " + privProtocol + ". Supported values: DES, 3DES, AES (AES128), AES192, AES256");
        }
        if (privPassword == null || privPassword.isEmpty()) {
            throw new IllegalArgumentException("Encryption password could not be blank.");
        }
        userInfo.privPassword = new OctetString(privPassword);
    }

    /**
     * Add SNMP user without security.
     *
     * @param userName SNMP user name.
     */
    public void addUser(final String userName) {
        if (userName == null || userName.isEmpty()) {
            throw new IllegalArgumentException("User could not be blank.");
        }
        final OctetString user = new OctetString(userName);
        // Null protocols and passwords give a user with neither authentication nor privacy.
        final UsmUser usmUser = new UsmUser(user, null, null, null, null);
        this.snmp.getUSM().addUser(user, usmUser);
    }

    /**
     * Add SNMP user with authentication.
     *
     * @param userName     SNMP user name.
     * @param authProtocol Authentication protocol: MD5 or SHA.
     * @param authPassword Authentication password.
     */
    public void addUser(final String userName, final String authProtocol, final String authPassword) {
        // Only authentication is set; the privacy protocol and password stay null.
        final UsmUserInfo userInfo = createUserInfo(userName, authProtocol, authPassword);
        final UsmUser usmUser = new UsmUser(userInfo.userName, userInfo.authProtocol, userInfo.authPassword, null, null);
        this.snmp.getUSM().addUser(userInfo.userName, usmUser);
    }

    /**
     * Add SNMP user with authentication and encryption.
     *
     * @param userName     SNMP user name.
     * @param authProtocol Authentication protocol: MD5 or SHA.
     * @param authPassword Authentication password.
     * @param privProtocol Privacy/Encryption protocol: DES, 3DES, AES (AES128), AES192, AES256.
     * @param privPassword Privacy/Encryption password.
     */
    public void addUser(final String userName, final String authProtocol, final String authPassword,
                        final String privProtocol, final String privPassword) {
        final UsmUserInfo userInfo = createUserInfo(userName, authProtocol, authPassword);
        // Runs after createUserInfo, so an authentication error is reported before any privacy
        // error.
        addPrivacyInfo(userInfo, privProtocol, privPassword);
        final UsmUser usmUser = new UsmUser(userInfo.userName, userInfo.authProtocol, userInfo.authPassword, userInfo.privProtocol, userInfo.privPassword);
        this.snmp.getUSM().addUser(userInfo.userName, usmUser);
    }

    /**
     * Set SNMP target.
     *
     * @param serverName    Host name.
     * @param port          Port.
     * @param userName      SNMP user name.
     * @param securityLevel Security level: noAuthNoPriv, authNoPriv, authPriv.
     */
    public void setTarget(final String serverName, final int port, final String userName, final String securityLevel) {
        // Builds a string such as "udp:localhost/162" from the host and port.
        final Address targetAddress = GenericAddress.parse("udp:" + serverName + "/" + port);
        this.target = new UserTarget();
        this.target.setAddress(targetAddress);
        // One retry with an 11.5 second timeout per attempt.
        this.target.setRetries(1);
        this.target.setTimeout(11500L);
        this.target.setVersion(SnmpConstants.version3);
        // Starts at 0, but every branch that does not throw replaces it, so 0 is never applied.
        int level = 0;
        if ("authPriv".equalsIgnoreCase(securityLevel)) {
            level = SecurityLevel.AUTH_PRIV;
        } else if ("authNoPriv".equalsIgnoreCase(securityLevel)) {
            level = SecurityLevel.AUTH_NOPRIV;
        } else if ("noAuthNoPriv".equalsIgnoreCase(securityLevel)) {
            level = SecurityLevel.NOAUTH_NOPRIV;
        } else {
            throw new IllegalArgumentException("Invalid security level. Supported values: noAuthNoPriv, authNoPriv, authPriv");
        }
        this.target.setSecurityLevel(level);
        // The security name is what the USM uses to find the matching user added through addUser.
        this.target.setSecurityName(new OctetString(userName));
    }

    public void close() {
        try {
            // A failure while closing is printed, not rethrown, so close never throws.
            this.snmp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a trap whose first two bindings are sysUpTime and snmpTrapOID, the order SNMPv2 traps
     * require, followed by one string binding. The uptime is wrapped as TimeTicks, which count
     * hundredths of a second, and both OID strings are parsed as dotted notation.
     */
    public void send(final long uptime, final String trapOid, final String messageOid, final String message) throws Exception {
        final ScopedPDU pdu = new ScopedPDU();
        pdu.setType(PDU.TRAP);
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(uptime)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(trapOid)));
        pdu.add(new VariableBinding(new OID(messageOid), new OctetString(message)));

        // The return value is ignored, so the call does not wait for or check any reply.
        this.snmp.send(pdu, this.target);
    }
}
