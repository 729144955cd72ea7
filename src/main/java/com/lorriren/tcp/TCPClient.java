/*
 * Connects to a server through MINA using the shared packet codec and blocks the caller until the
 * connect attempt settles. It then sends packets built by MessageUtils over the single stored
 * session. Incoming packets that pass the CRC32 check are dispatched by their type byte: message
 * payloads go to the listener as strings, other types as acks, and failures as raw bytes. Session
 * state lives in volatile fields shared between the caller thread and MINA callbacks, and both
 * close() and sessionClosed reset it.
 */
package com.lorriren.tcp;

import com.lorriren.tcp.utils.DateTimeUtil;
import com.lorriren.tcp.utils.MessageUtils;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class TCPClient {

	private IoConnector ioConnector;
	private IoSession ioSession;
	/**
	 * True only while connect() waits for its future listener; the listener or sessionClosed
	 * clears it.
	 */
	private volatile boolean isConnecting = false;
	private volatile int isConnect = Constant.RETURN_CODE_FAIL;

	public boolean isConnect() {
		if (isConnect == Constant.RETURN_CODE_SUCCESS) {
			return true;
		} else {
			return false;
		}
	}

	private static final int buffersize = 2048;
	private static final int timeout = 60000;
	private static final int idletime = 180;

	private TCPClienListener mTCPClienListener;
	private Boolean isLongConnect = true;

	public TCPClient(TCPClienListener tcpClienListener, Boolean isLongConnect) {
		this.mTCPClienListener = tcpClienListener;
		this.isLongConnect = isLongConnect;
	}

	public interface TCPClienListener {
		public void getStask(String tackJson);

		public void getError(byte[] bytarray);

		public void getAck(byte ack);

		public void close();
	}

	/**
	 * Must be called before sendResult, since the session is only stored once the connection
	 * opens.
	 */
	public int open(String ip, int port) {

		ioConnector = new NioSocketConnector();

		ioConnector.getSessionConfig().setReadBufferSize(buffersize);
		ioConnector.setConnectTimeoutMillis(timeout);
		ioConnector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, idletime);

		ioConnector.getFilterChain().addLast("clientcoder", new ProtocolCodecFilter(new ByteArrayCodecFactory()));
		ioConnector.setDefaultRemoteAddress(new InetSocketAddress(ip, port));
		ioConnector.setHandler(new TCPClientHandler());

		return connect();
	}

	public void close() {
		if (null != ioConnector) {
			if (!ioConnector.isDisposing()) {
				ioConnector.dispose();
			}
		}
		ioConnector = null;
		isConnecting = false;
		isConnect = Constant.RETURN_CODE_FAIL;
		ioSession = null;
	}

	public int sendResult(String tackJson) {
		return sendResult(Constant.CODE_PACKAGEMESSAGE, tackJson);
	}

	/**
	 * Fails without sending when no session is open or the payload cannot be built. Success only
	 * means the write was queued, not delivered.
	 */
	public int sendResult(byte type, String tackJson) {
		if (null == ioSession) {
			isConnect = Constant.RETURN_CODE_FAIL;
			return isConnect;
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

	private int connect() {
		if (null == ioConnector) {
			return isConnect;
		}

		this.isConnecting = true;
		ioConnector.connect().addListener(new IoFutureListener<ConnectFuture>() {
			@Override
			public void operationComplete(ConnectFuture ioFuture) {
				if (ioFuture.isConnected()) {
					isConnect = Constant.RETURN_CODE_SUCCESS;
					isConnecting = false;
				} else {
					isConnect = Constant.RETURN_CODE_FAIL;
					isConnecting = false;
					// Disposes the connector after a failed attempt, so open() must run again to
					// retry.
					close();
				}
			}

		});

		// Polls every 100 ms on the calling thread until the listener or sessionClosed clears the
		// flag, so open() returns the final result rather than a pending one.
		while (isConnecting) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}

		return isConnect;
	}

	public class TCPClientHandler extends IoHandlerAdapter {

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

			// The whole backing array is taken as one packet, relying on the decoder allocating
			// each output buffer at exactly the packet length.
			byte[] data = ioBuffer.array();

			if (data.length == 0) {
				return;
			}

			// A corrupt packet is reported to the listener, but the session stays open.
			if (!MessageUtils.chackCRC32(data)) {

				System.out.println(DateTimeUtil.getCurrenteDate(null) + "---客户端消息数据包crc32检验不正确 ");
				if (null != mTCPClienListener) {
					mTCPClienListener.getError(data);
				}

				return;
			}

			byte type = data[4];

			switch (type) {
				case Constant.CODE_PACKAGEREGISTER:

					break;
				case Constant.CODE_PACKAGEMESSAGE:
					String taskviewjson = MessageUtils.parseData(data);

					if (null != taskviewjson && null != mTCPClienListener) {
						mTCPClienListener.getStask(taskviewjson);
					}
					break;
				// Any other type, for example ACK_PACKAGEMESSAGE (0x81), goes to getAck.
				default:
					if (null != mTCPClienListener) {
						mTCPClienListener.getAck(type);
					}
					break;
			}
		}

		@Override
		public void sessionOpened(IoSession session) throws Exception {
			ioSession = session;
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
			if (session.isConnected()) {
				session.closeNow();
			}
		}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
			// Short-lived clients drop the session after 180 seconds with no reads or writes; long
			// connections stay open.
			if (!isLongConnect && session.isConnected()) {
				session.closeNow();
			}
		}

		@Override
		public void messageSent(IoSession session, Object message) throws Exception {

		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			super.sessionClosed(session);
			isConnecting = false;
			isConnect = Constant.RETURN_CODE_FAIL;
			ioSession = null;
			if (null != mTCPClienListener) {
				mTCPClienListener.close();
			}
		}

	}

}
