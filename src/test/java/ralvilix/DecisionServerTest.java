/*
 * Tests DecisionServer's allow or deny answers by writing a configurationFile into a temporary
 * folder, pointing user.home there and building the server. Each test passes an option number with
 * the settings it relies on: 1 with block lists, 2 with ConnectionLimit, 3 with
 * SSHConnectionLimit. Most tests call makeDecision directly with CSV flows built by flow() and
 * expect "true" or "false". One test runs the socket listener on a thread and talks to it through
 * ask().
 */
package ralvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecisionServerTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Writes each argument as its own line; newFile fails if the name was already used in the same
	 * test.
	 */
	private File file(String name, String... lines) throws IOException {
		File file = home.newFile(name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	// Writes configurationFile into a temporary user.home and makes the server as main does.
	private DecisionServer server(int port, int option, String... settings) throws IOException {
		file("configurationFile", settings);
		// user.home is a JVM-wide property, so it outlives the test; each test sets it again
		// before building its server.
		System.setProperty("user.home", home.getRoot().getPath());
		return new DecisionServer(port, option);
	}

	/**
	 * The source port is fixed at 40000, and the ethernet type, incoming port and VLAN are left at
	 * their defaults.
	 */
	private static String flow(String sourceMAC, String destinationMAC, String sourceIP, String destinationIP, int destinationPort) {
		DecisionPacket packet = new DecisionPacket();
		packet.sourceMAC = sourceMAC;
		packet.destinationMAC = destinationMAC;
		packet.sourceIP = sourceIP;
		packet.destinationIP = destinationIP;
		packet.sourcePort = 40000;
		packet.destinationPort = destinationPort;
		return packet.toCSVString();
	}

	private static Object ask(int port, Object request) throws Exception {
		// Connections are retried for up to 10 seconds because the listener thread may not be
		// bound yet, and only ConnectException is retried.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket socket = new Socket("localhost", port)) {
				// A 2-second read timeout makes a server that never replies fail the test with an
				// IOException instead of hanging it.
				socket.setSoTimeout(2000);
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject(request);
				// The flush pushes the serialized request out before the reply is awaited on the
				// same connection.
				out.flush();
				return new ObjectInputStream(socket.getInputStream()).readObject();
			} catch (ConnectException notListeningYet) {
				if (System.currentTimeMillis() > deadline)
					throw notListeningYet;
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void answersSerializedFlowAndRefusesOtherClasses() throws Exception {
		int port;
		// Binding port 0 gets a free port from the system, and closing it frees that port for the
		// server to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		DecisionServer backend = server(port, 2, "ConnectionLimit = 5");
		Thread listener = new Thread(backend::listenForAnalysisRequest);
		// As a daemon, the listener thread does not keep the JVM alive once the tests finish.
		listener.setDaemon(true);
		listener.start();

		assertEquals("true", ask(port, flow("00:00:00:00:00:01", "00:00:00:00:00:02", "10.0.0.1", "10.0.0.2", 80)));
		// fail throws AssertionError, which the catch does not swallow, so the test passes only if
		// reading the reply to an Integer throws IOException.
		try {
			fail("reply to an Integer: " + ask(port, Integer.valueOf(7)));
		} catch (IOException expected) {
		}
	}

	@Test
	public void aclDeniesFlowsOnEachBlockList() throws Exception {
		File srcIP = file("srcIP", "", "192.0.2.10");
		File destIP = file("destIP", "198.51.100.20");
		File srcMAC = file("srcMAC", "aa:bb:cc:dd:ee:01");
		File destMAC = file("destMAC", "aa:bb:cc:dd:ee:02");
		DecisionServer backend = server(0, 1, "ACLLoadInterval = 3600", "SrcIPBlockList = " + srcIP,
				"DestIPBlockList = " + destIP, "SrcMACBlockList = " + srcMAC, "DestMACBlockList = " + destMAC);
		// The block lists are loaded directly, so they are in place before the first decision.
		backend.loadACLs();

		String mac = "00:00:00:00:00:01", ip = "10.0.0.1";
		// Each of the four flows matches exactly one block list; the last flow matches none.
		assertEquals("false", backend.makeDecision(flow(mac, mac, "192.0.2.10", ip, 80)));
		assertEquals("false", backend.makeDecision(flow(mac, mac, ip, "198.51.100.20", 80)));
		assertEquals("false", backend.makeDecision(flow("aa:bb:cc:dd:ee:01", mac, ip, ip, 80)));
		assertEquals("false", backend.makeDecision(flow(mac, "aa:bb:cc:dd:ee:02", ip, ip, 80)));
		assertEquals("true", backend.makeDecision(flow(mac, mac, ip, ip, 80)));
	}

	@Test
	public void aclAppliesConfiguredListsWhenOthersAreMissingOrEmpty() throws Exception {
		File srcIP = file("srcIP", "192.0.2.10");
		// DestIPBlockList has an empty value and both MAC lists are absent.
		DecisionServer backend = server(0, 1, "ACLLoadInterval = 3600", "SrcIPBlockList = " + srcIP, "DestIPBlockList =");
		backend.loadACLs();

		String mac = "00:00:00:00:00:01", ip = "10.0.0.1";
		assertEquals("false", backend.makeDecision(flow(mac, mac, "192.0.2.10", ip, 80)));
		assertEquals("true", backend.makeDecision(flow(mac, mac, ip, ip, 80)));
	}

	@Test
	public void sshKnockingDeniesPastLimitPerDestinationOnPort22Only() throws Exception {
		DecisionServer backend = server(0, 3, "SSHConnectionLimit = 2");
		String target = "00:00:00:00:00:09";

		assertEquals("true", backend.makeDecision(flow("00:00:00:00:00:01", target, "10.0.0.1", "10.0.0.9", 22)));
		assertEquals("true", backend.makeDecision(flow("00:00:00:00:00:01", target, "10.0.0.1", "10.0.0.9", 22)));
		for (int i = 0; i < 3; i++)
			assertEquals("true", backend.makeDecision(flow("00:00:00:00:00:01", target, "10.0.0.1", "10.0.0.9", 80)));
		assertEquals("false", backend.makeDecision(flow("00:00:00:00:00:02", target, "10.0.0.2", "10.0.0.9", 22)));
		assertEquals("true", backend.makeDecision(flow("00:00:00:00:00:01", "00:00:00:00:00:08", "10.0.0.1", "10.0.0.8", 22)));
	}

	@Test
	public void portScanDeniesPastLimitPerHostPairUntilReset() throws Exception {
		DecisionServer backend = server(0, 2, "ConnectionLimit = 2");
		String first = flow("00:00:00:00:00:01", "00:00:00:00:00:02", "10.0.0.1", "10.0.0.2", 80);
		String other = flow("00:00:00:00:00:03", "00:00:00:00:00:02", "10.0.0.3", "10.0.0.2", 80);

		assertEquals("true", backend.makeDecision(first));
		// The replace relies on the destination port sitting between commas in the CSV, giving a
		// second port for the same host pair.
		assertEquals("true", backend.makeDecision(first.replace(",80,", ",81,")));
		// A third flow for the pair passes ConnectionLimit 2 and is denied, while another source
		// to the same destination is still allowed.
		assertEquals("false", backend.makeDecision(first));
		assertEquals("true", backend.makeDecision(other));

		backend.clearPortScanCounters(3600);
		long deadline = System.currentTimeMillis() + 10000;
		// The loop polls rather than asserting once, so a reset that lands after
		// clearPortScanCounters returns is still seen within 10 seconds.
		while (!backend.makeDecision(first).equals("true")) {
			if (System.currentTimeMillis() > deadline)
				fail("port-scan counters were not reset");
			Thread.sleep(20);
		}
	}
}
