/*
 * Turns command-line arguments into engine ID, user and target settings on one sender, whose
 * single send carries the message text. The argument count (6, 8 or 10) decides whether the user
 * gets no keys, authentication only, or authentication and privacy.
 */
import com.ericsson.snmp.V3TrapSender;
import java.lang.management.ManagementFactory;

/**
 * Sends one SNMPv3 trap with {@link V3TrapSender}.
 * Arguments: host port engineId user securityLevel message [authProtocol authPassword [privProtocol privPassword]]
 */
public class SendTrap {
    public static void main(final String[] args) throws Exception {
        // Any other count, such as 7 or 9, would leave a protocol without its password, so usage
        // is printed and the exit code is 2.
        if (args.length != 6 && args.length != 8 && args.length != 10) {
            System.err.println("Usage: SendTrap host port engineId user securityLevel message"
                    + " [authProtocol authPassword [privProtocol privPassword]]");
            System.exit(2);
        }
        final V3TrapSender sender = new V3TrapSender();
        try {
            sender.setLocalEngineId(args[2], 1);
            if (args.length == 6) {
                sender.addUser(args[3]);
            } else if (args.length == 8) {
                sender.addUser(args[3], args[6], args[7]);
            } else {
                sender.addUser(args[3], args[6], args[7], args[8], args[9]);
            }
            sender.setTarget(args[0], Integer.parseInt(args[1]), args[3], args[4]);
            // Uptime is in milliseconds; dividing by 10 gives hundredths of a second, the
            // TimeTicks unit, so 12345 ms is sent as 1234.
            sender.send(ManagementFactory.getRuntimeMXBean().getUptime() / 10, "1.3.6.1.4.1.8072.2.3.0.1", "1.3.6.1.4.1.8072.2.3.2.1", args[5]);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } finally {
            sender.close();
        }
    }
}
