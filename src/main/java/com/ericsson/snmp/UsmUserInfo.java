/*
 * Mutable holder for a user's name, authentication and privacy protocol identifiers and their
 * passwords.
 */
package com.ericsson.snmp;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class UsmUserInfo {
    public OctetString userName;
    public OID authProtocol;
    public OctetString authPassword;
    public OID privProtocol;
    public OctetString privPassword;
}
