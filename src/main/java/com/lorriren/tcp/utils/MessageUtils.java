/*
 * Builds packets for the wire, reads the text out of a message packet and checks a packet's CRC
 * trailer. All offsets follow the layout described at createData.
 */
package com.lorriren.tcp.utils;

import com.lorriren.tcp.Constant;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

public class MessageUtils {

	private static final Charset CHARSET = Charset.forName("UTF-8");

	private static final int CLIENT_ID_LENGTH = 12;

	/**
	 * head (4 x CODE_PACKAGEHEAD), type, body, CRC32 of all bytes before it.
	 * register body: the 12-byte client id; message body: 4-byte length and
	 * the UTF-8 text; ack body: none.
	 */
	public static byte[] createData(byte type, String tackJson) {
		byte[] body = new byte[0];
		if (type == Constant.CODE_PACKAGEREGISTER) {
			body = tackJson.getBytes(CHARSET);
			if (body.length != CLIENT_ID_LENGTH) {
				throw new IllegalArgumentException("Client id must be " + CLIENT_ID_LENGTH + " bytes: " + tackJson);
			}
		} else if (type == Constant.CODE_PACKAGEMESSAGE) {
			byte[] text = tackJson.getBytes(CHARSET);
			if (text.length > Constant.MAX_MESSAGE_LENGTH) {
				throw new IllegalArgumentException("Message longer than " + Constant.MAX_MESSAGE_LENGTH + " bytes");
			}
			// Prefixes the text with its byte length, not its character count.
			body = ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text).array();
		}

		// The 5 covers the four head bytes plus the type byte, and the last 4 hold the CRC. For
		// example, message "{}" gives a 6-byte body and a 15-byte packet.
		ByteBuffer packet = ByteBuffer.allocate(5 + body.length + 4);
		for (int i = 0; i < 4; i++) {
			packet.put(Constant.CODE_PACKAGEHEAD);
		}
		packet.put(type).put(body);
		// The CRC covers exactly the bytes written so far; the int cast keeps its low 32 bits.
		packet.putInt((int) crc32(packet.array(), packet.position()));
		return packet.array();
	}

	public static String parseData(byte[] packet) {
		// The text starts at offset 9, after the head, type and length bytes, and its length is
		// read from offsets 5 to 8. This only fits message packets.
		return new String(packet, 9, NumberUtil.byte4ToInt(packet, 5), CHARSET);
	}

	public static boolean chackCRC32(byte[] packet) {
		if (packet.length < 4) {
			return false;
		}
		int length = packet.length - 4;
		// Masks the signed int to match the unsigned value of CRC32.getValue.
		return crc32(packet, length) == (NumberUtil.byte4ToInt(packet, length) & 0xFFFFFFFFL);
	}

	private static long crc32(byte[] bytes, int length) {
		CRC32 crc32 = new CRC32();
		crc32.update(bytes, 0, length);
		return crc32.getValue();
	}
}
