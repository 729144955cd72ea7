/*
 * Supplies MINA with one decoder and one encoder shared by every session. Outgoing messages must
 * already be complete packets as byte arrays. Framing and checking of incoming bytes is left to
 * ByteArrayDecoder.
 */
package com.lorriren.tcp;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ByteArrayCodecFactory implements ProtocolCodecFactory {

	private final ProtocolDecoder decoder = new ByteArrayDecoder();

	private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
			// Writes the array unchanged; writing any other object type fails this cast.
			out.write(IoBuffer.wrap((byte[]) message));
		}
	};

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
