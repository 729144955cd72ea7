/*
 * Splits the accumulated byte stream into single packets. Byte 4 picks the packet type, and the
 * type fixes or reads the total length. Only once that many bytes are buffered is an exact-length
 * copy written out. Returning false leaves unread bytes for the next read.
 */
package com.lorriren.tcp;

import com.lorriren.tcp.utils.NumberUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class ByteArrayDecoder extends CumulativeProtocolDecoder {

	@Override
	public boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {

		if (in.remaining() < 5) {
			return false;
		}
		in.mark();

		int packLen = 0;
		// This is an absolute read, so the position does not move; the check above guarantees byte
		// 4 exists.
		byte type = in.get(4);

		switch (type) {
			case Constant.CODE_PACKAGEREGISTER:
				packLen = 5 + 16;
				if (in.remaining() > 20) {
					byte[] data = new byte[in.limit()];
					in.get(data);
					session.setAttribute(Constant.KEY_CLENTID, new String(ArrayUtils.subarray(data, 5, 17)));
				}
				break;
			case Constant.CODE_PACKAGEMESSAGE:
				packLen = 5 + 8;

				if (in.remaining() > 9) {
					byte[] data = new byte[in.limit()];
					in.get(data);

					// Bytes 5 to 8 hold the payload length, so a length of 100 gives 13 + 100 =
					// 113 bytes in all.
					int length = NumberUtil.byte4ToInt(ArrayUtils.subarray(data, 5, 9), 0);

					if (length < 0 || length > Constant.MAX_MESSAGE_LENGTH) {
						throw new ProtocolDecoderException("Invalid message length: " + length);
					}

					packLen = packLen + length;

				}
				break;
			case Constant.ACK_PACKAGEMESSAGE:
				packLen = 5 + 4;
				break;
			case Constant.ACK_PACKAGEREGISTER:
				packLen = 5 + 4;
				break;
			default:
				packLen = in.limit();
				break;
		}

		// Rewinds to the mark so the reads above do not consume the packet.
		in.reset();
		if (in.remaining() < packLen) {
			return false;
		}

		byte[] packArr = new byte[packLen];

		in.get(packArr, 0, packLen);

		IoBuffer packBuffer = IoBuffer.allocate(packLen);
		packBuffer.put(packArr);
		packBuffer.flip();
		out.write(packBuffer);

		packBuffer.free();

		if (in.hasRemaining()) {
			int remaining = in.remaining();
			in.compact();
			in.put(new byte[packLen]);
			in.position(0);
			in.limit(remaining);

			return doDecode(session, in, out);
		}

		return false;
	}
}
