/*
 * Listens on a port through MINA and decodes packets with the shared codec. Decoded packets are
 * handed to a cached thread pool, so handler work runs off the I/O threads. Each packet that
 * passes the CRC32 check is dispatched by its type byte: register packets get an ack, message
 * payloads go to the listener as strings, and anything else goes as an ack. Replies go through
 * sendResult on the session the packet arrived on.
 */
package com.lorriren.tcp;

import com.lorriren.tcp.utils.DateTimeUtil;
import com.lorriren.tcp.utils.MessageUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class TCPServer {
	IoAcceptor acceptor;

	public TCPServer(TCPServerListener tcpServerListener) {
		this.mtcpServerListener = tcpServerListener;
	}

	private int isStart = Constant.RETURN_CODE_FAIL;

	private static final int buffersize = 2048;
	private static final int timeout = 60000;
	private static final int idletime = 180;

	private TCPServerListener mtcpServerListener;

	public interface TCPServerListener {
		public void getStask(IoSession session, String tackJson);

		public void getAck(IoSession session, byte ack);
	}

	public int open(int port) {

		// Reopening a started server disposes the old acceptor and waits five seconds before
		// binding again.
		if (isStart == Constant.RETURN_CODE_SUCCESS) {
			close();
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
		}

		acceptor = new NioSocketAcceptor();
		acceptor.setHandler(new TCPServerHandler());

		acceptor.getSessionConfig().setReadBufferSize(buffersize);
		acceptor.getSessionConfig().setWriteTimeout(timeout);
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, idletime);

		acceptor.getFilterChain().addLast("servercoder", new ProtocolCodecFilter(new ByteArrayCodecFactory()));
		// Added after the codec, so the pool receives whole decoded packets.
		acceptor.getFilterChain().addLast("threadPool", new ExecutorFilter(Executors.newCachedThreadPool()));
		try {
			// A bind failure leaves isStart at failure and returns it; the acceptor is kept.
			acceptor.bind(new InetSocketAddress(port));
			isStart = Constant.RETURN_CODE_SUCCESS;

		} catch (IOException e) {
			isStart = Constant.RETURN_CODE_FAIL;
			e.printStackTrace();
		}

		return isStart;

	}

	public void close() {
		if (null != acceptor) {
			acceptor.dispose();
			acceptor = null;
		}
		isStart = Constant.RETURN_CODE_FAIL;
	}

	public int sendResult(IoSession ioSession, String tackJson) {

		return sendResult(ioSession, Constant.CODE_PACKAGEMESSAGE, tackJson);

	}

	/**
	 * Success only means the write was queued on the session.
	 */
	public int sendResult(IoSession ioSession, byte type, String tackJson) {
		if (null == ioSession) {
			return Constant.RETURN_CODE_FAIL;
		}
		byte[] data = null;
		try {
			data = MessageUtils.createData(type, tackJson);
		} catch (Exception e) {
		}

		if (null == data) {
			return Constant.RETURN_CODE_FAIL;
		}
		ioSession.write(IoBuffer.wrap(data));

		return Constant.RETURN_CODE_SUCCESS;
	}

	public class TCPServerHandler extends IoHandlerAdapter {

		@Override
		public void messageReceived(IoSession session, Object message) throws Exception {

			IoBuffer ioBuffer = null;

			try {
				ioBuffer = (IoBuffer) message;
			} catch (Exception e) {
				ioBuffer = null;
			}

			if (null == ioBuffer) {
				return;
			}

			// Each decoded buffer's backing array is read as the full packet.
			byte[] data = ioBuffer.array();

			if (data.length == 0) {
				return;
			}
			if (!MessageUtils.chackCRC32(data)) {

				System.out.println(DateTimeUtil.getCurrenteDate(null) + "---服务端消息数据包crc32检验不正确");
				// Unlike the client, the server closes a session whose packet fails the CRC check.
				session.closeNow();
				return;
			}

			byte type = data[4];

			switch (type) {
				case Constant.CODE_PACKAGEREGISTER:
					// The ack is sent with a null payload; the decoder has already stored the
					// client id on the session.
					sendResult(session, Constant.ACK_PACKAGEREGISTER, null);
					break;
				case Constant.CODE_PACKAGEMESSAGE:
					String tackJson = MessageUtils.parseData(data);

					if (null != tackJson && null != mtcpServerListener) {
						mtcpServerListener.getStask(session, tackJson);
					}

					break;
				// Types such as ACK_PACKAGEREGISTER or ACK_PACKAGEMESSAGE reach the listener as
				// acks.
				default:
					if (null != mtcpServerListener) {
						mtcpServerListener.getAck(session, type);
					}
					break;
			}
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			super.sessionClosed(session);
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			super.sessionOpened(session);
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
			if (session.isConnected()) {
				session.closeNow();
			}
		}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
			// Idle sessions are left open here; only the client side closes them.
			super.sessionIdle(session, status);
		}

		@Override
		public void messageSent(IoSession session, Object message) throws Exception {
			super.messageSent(session, message);
		}

		/**
		 * Returns null when the decoder stored no id, because toString on the missing attribute
		 * throws and the exception is swallowed.
		 */
		protected String getClent_id(IoSession session) {
			String clent_id = null;
			try {

				clent_id = session.getAttribute(Constant.KEY_CLENTID).toString();

			} catch (Exception e) {
			}

			return clent_id;
		}

	}

}
