/*
 * Checks that a DecisionPacket survives conversion to its comma-separated string and back, by
 * filling every field, parsing that string into a fresh packet and comparing the two.
 */
package ralvilix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DecisionPacketTest {
	@Test
	public void csvStringRoundTripsEveryField() {
		DecisionPacket packet = new DecisionPacket();
		packet.sourceMAC = "aa:bb:cc:dd:ee:01";
		packet.destinationMAC = "aa:bb:cc:dd:ee:02";
		packet.ethernetType = 2048;
		packet.sourceIP = "192.0.2.10";
		packet.destinationIP = "198.51.100.20";
		packet.sourcePort = 40000;
		packet.destinationPort = 22;
		packet.incomingPort = 3;
		packet.vlanID = '7';

		DecisionPacket read = new DecisionPacket();
		read.setFieldsFromString(packet.toCSVString());

		// Comparing the whole strings covers every field at once, and the port checks show the
		// numbers come back parsed.
		assertEquals(packet.toCSVString(), read.toCSVString());
		assertEquals(40000, read.sourcePort);
		assertEquals(22, read.destinationPort);
	}
}
