/*
 * Shared protocol values: result codes, packet type bytes read at offset 4, the decoder's payload
 * cap, and the session key for client ids.
 */
package com.lorriren.tcp;

public class Constant {
	public static final boolean IS_DEBUG = false;

	public static final int RETURN_CODE_SUCCESS = 0;

	public static final int RETURN_CODE_FAIL = -1;

	public static final byte CODE_PACKAGEREGISTER = 0x00;
	public static final byte CODE_PACKAGEMESSAGE = 0x01;
	public static final byte CODE_PACKAGEHEAD = (byte) 0xFF;

	/**
	 * Ack types are the request types with 0x80 set.
	 */
	public static final byte ACK_PACKAGEREGISTER = (byte) 0x80;

	public static final byte ACK_PACKAGEMESSAGE = (byte) 0x81;

	public static final int MAX_MESSAGE_LENGTH = 1024 * 1024;

	public static final String KEY_CLENTID = "clent_id";
}
