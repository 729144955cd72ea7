/*
 * Runs a TCPServer and a TCPClient in one JVM on the given loopback port and prints every callback
 * either side receives. The server listener reads the session's client-id attribute, which the
 * register packet sets. It answers each message with an ack and then the same text. The client
 * must send the register packet before any message. The main thread then waits for the
 * asynchronous replies and closes the client before the server.
 */
import com.lorriren.tcp.Constant;
import com.lorriren.tcp.TCPClient;
import com.lorriren.tcp.TCPServer;

import org.apache.mina.core.session.IoSession;

/**
 * Starts a TCPServer that answers each message with an ack and the text sent back, and a TCPClient that
 * registers an id and sends messages to it. Arguments: port, client id, messages.
 */
public class Example {

	/**
	 * Static so the anonymous listener can reach it; it is assigned before open, so no callback
	 * can see it null.
	 */
	private static TCPServer server;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);

		server = new TCPServer(new TCPServer.TCPServerListener() {
			@Override
			public void getStask(IoSession session, String tackJson) {
				System.out.println("server: message from " + session.getAttribute(Constant.KEY_CLENTID) + ": " + tackJson);
				// The ack is written before the echo, so the client sees the ack first.
				server.sendResult(session, Constant.ACK_PACKAGEMESSAGE, null);
				server.sendResult(session, tackJson);
			}

			@Override
			public void getAck(IoSession session, byte ack) {
				System.out.println("server: ack " + String.format("0x%02X", ack));
			}
		});
		System.out.println("server open: " + server.open(port));

		TCPClient client = new TCPClient(new TCPClient.TCPClienListener() {
			@Override
			public void getStask(String tackJson) {
				System.out.println("client: message " + tackJson);
			}

			@Override
			public void getError(byte[] bytarray) {
				System.out.println("client: packet with a wrong CRC");
			}

			@Override
			public void getAck(byte ack) {
				System.out.println("client: ack " + String.format("0x%02X", ack));
			}

			@Override
			public void close() {
				System.out.println("client: closed");
			}
		}, true);
		System.out.println("client open: " + client.open("127.0.0.1", port));

		// The id must encode to exactly 12 UTF-8 bytes, or sendResult returns -1.
		System.out.println("register " + args[1] + ": " + client.sendResult(Constant.CODE_PACKAGEREGISTER, args[1]));
		for (int i = 2; i < args.length; i++) {
			System.out.println("send " + args[i] + ": " + client.sendResult(args[i]));
		}

		// Replies arrive on other threads, and closing at once could drop them.
		Thread.sleep(1000);
		client.close();
		server.close();
		// the server's pooled handler threads would keep the JVM up for a minute after close
		System.exit(0);
	}
}
