/*
 * Exercises server and client over loopback, opening a server on a fresh port before each test and
 * closing both afterwards. Events turns every callback into a string in a queue and keeps the last
 * server session, so a test can reply on it. Tests assert on these strings in order through next.
 * Some tests write raw bytes over plain sockets to send packets the client would never build.
 */
package com.lorriren.tcp;

import static org.junit.Assert.assertEquals;

import com.lorriren.tcp.utils.MessageUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TCPServerClientTest {

	/**
	 * Twelve ASCII characters give the 12 UTF-8 bytes a register packet requires.
	 */
	private static final String CLIENT_ID = "client000001";

	private final Events serverEvents = new Events();
	private final Events clientEvents = new Events();
	private final TCPServer server = new TCPServer(serverEvents);
	private final TCPClient client = new TCPClient(clientEvents, true);
	private int port;

	@Before
	public void openServer() throws Exception {
		// Binds port 0 to get a free port number, then releases it for the server.
		port = freePort();
		assertEquals(0, server.open(port));
	}

	@After
	public void closeAll() {
		client.close();
		server.close();
	}

	@Test
	public void registerAndExchangeMessagesAndAcks() throws Exception {
		assertEquals(0, client.open("127.0.0.1", port));
		assertEquals(0, client.sendResult(Constant.CODE_PACKAGEREGISTER, CLIENT_ID));
		assertEquals("ack " + Constant.ACK_PACKAGEREGISTER, clientEvents.next());

		// The non-ASCII text checks that UTF-8 survives both directions and that the length prefix
		// counts bytes.
		assertEquals(0, client.sendResult("{\"city\":\"Zürich 北京\"}"));
		assertEquals("stask {\"city\":\"Zürich 北京\"}", serverEvents.next());
		// The server stored the registered id on the session before the message arrived.
		assertEquals(CLIENT_ID, serverEvents.session.getAttribute(Constant.KEY_CLENTID));

		assertEquals(0, server.sendResult(serverEvents.session, "{\"ok\":true}"));
		assertEquals("stask {\"ok\":true}", clientEvents.next());

		assertEquals(0, client.sendResult(Constant.ACK_PACKAGEMESSAGE, null));
		assertEquals("ack " + Constant.ACK_PACKAGEMESSAGE, serverEvents.next());
		assertEquals(0, server.sendResult(serverEvents.session, Constant.ACK_PACKAGEMESSAGE, null));
		assertEquals("ack " + Constant.ACK_PACKAGEMESSAGE, clientEvents.next());
	}

	@Test
	public void failuresReturnMinusOne() throws Exception {
		// Sending before open fails.
		assertEquals(-1, client.sendResult("{}"));
		// The port just released has no listener, so connecting fails.
		assertEquals(-1, new TCPClient(clientEvents, true).open("127.0.0.1", freePort()));

		TCPServer second = new TCPServer(serverEvents);
		// The port is already bound by the first server.
		assertEquals(-1, second.open(port));
		second.close();

		assertEquals(0, client.open("127.0.0.1", port));
		// "client1" is 7 bytes, not 12.
		assertEquals(-1, client.sendResult(Constant.CODE_PACKAGEREGISTER, "client1"));
		// One byte over the limit.
		assertEquals(-1, client.sendResult(StringUtils.repeat("a", Constant.MAX_MESSAGE_LENGTH + 1)));
	}

	@Test
	public void serverClosesConnectionOnWrongCrc() throws Exception {
		assertClosedBy(withWrongCrc(MessageUtils.createData(Constant.CODE_PACKAGEMESSAGE, "{}")));
	}

	@Test
	public void clientReportsWrongCrc() throws Exception {
		// A plain ServerSocket plays the server, so the test can send the client a corrupted
		// packet.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertEquals(0, client.open("127.0.0.1", peer.getLocalPort()));
			try (Socket socket = peer.accept()) {
				socket.getOutputStream().write(withWrongCrc(MessageUtils.createData(Constant.CODE_PACKAGEMESSAGE, "{}")));
				assertEquals("error", clientEvents.next());
			}
		}
	}

	@Test
	public void packetsArrivingInOneReadAreEachDecoded() throws Exception {
		// Both packets and an ack go out in one write, so the decoder must split them itself.
		byte[] packets = ArrayUtils.addAll(MessageUtils.createData(Constant.CODE_PACKAGEMESSAGE, "one"),
				MessageUtils.createData(Constant.CODE_PACKAGEMESSAGE, "two"));
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write(ArrayUtils.addAll(packets, MessageUtils.createData(Constant.ACK_PACKAGEMESSAGE, null)));
			// Compared as a set, so the order in which callbacks arrive is not asserted.
			Set<String> received = new HashSet<>(Arrays.asList(serverEvents.next(), serverEvents.next(), serverEvents.next()));
			assertEquals(new HashSet<>(Arrays.asList("stask one", "stask two", "ack " + Constant.ACK_PACKAGEMESSAGE)), received);
		}
	}

	@Test
	public void messageLongerThanReadBufferArrivesWhole() throws Exception {
		// 9000 characters, so the decoder must gather one packet across several reads.
		String text = StringUtils.repeat("{\"k\":\"v\"}", 1000);
		assertEquals(0, client.open("127.0.0.1", port));
		assertEquals(0, client.sendResult(text));
		assertEquals("stask " + text, serverEvents.next());
	}

	@Test
	public void serverClosesConnectionOnInvalidLength() throws Exception {
		byte[] packet = MessageUtils.createData(Constant.CODE_PACKAGEMESSAGE, "{}");
		// Offset 5 is the top byte of the length prefix. 0x80 makes the length negative, and 0x7F
		// makes it about 2.1 billion; the server must close the connection for both.
		packet[5] = (byte) 0x80;
		assertClosedBy(packet);
		packet[5] = 0x7F;
		assertClosedBy(packet);
	}

	private void assertClosedBy(byte[] packets) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(packets);
			// A read of -1 means the server closed the connection. If nothing arrives, the 5
			// second timeout throws and fails the test.
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	private static byte[] withWrongCrc(byte[] packet) {
		// Changing the last CRC byte always changes the stored CRC; a 0xFF byte wraps to 0x00.
		packet[packet.length - 1]++;
		return packet;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * One class serves as both server and client listener, so both sides record events in the same
	 * string form.
	 */
	static class Events implements TCPServer.TCPServerListener, TCPClient.TCPClienListener {
		private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		/**
		 * Volatile because callbacks set it on I/O threads while the test thread reads it.
		 */
		volatile IoSession session;

		String next() throws InterruptedException {
			// Returns null after five seconds, so a missing event fails an assertion instead of
			// hanging the test.
			return queue.poll(5, TimeUnit.SECONDS);
		}

		@Override
		public void getStask(IoSession session, String tackJson) {
			this.session = session;
			// Delegates to the client-side form after remembering the session.
			getStask(tackJson);
		}

		@Override
		public void getAck(IoSession session, byte ack) {
			this.session = session;
			getAck(ack);
		}

		@Override
		public void getStask(String tackJson) {
			queue.add("stask " + tackJson);
		}

		@Override
		public void getError(byte[] bytarray) {
			queue.add("error");
		}

		@Override
		public void getAck(byte ack) {
			queue.add("ack " + ack);
		}

		@Override
		public void close() {
			queue.add("close");
		}
	}
}
