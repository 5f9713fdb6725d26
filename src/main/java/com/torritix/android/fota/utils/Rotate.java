/*
 * Bit rotation for 32-, 16- and 8-bit values. The narrow overloads mask the sign-extended argument
 * to its width, rotate inside that width and cast back, so rotr((short)0x0001, 1) gives
 * (short)0x8000. Shift counts are taken modulo the width.
 */
package com.torritix.android.fota.utils;

public class Rotate {
	private static final int ROTATE_LEFT = 1;
	private static final int ROTATE_RIGHT = 2;

	private static int rotr(int i, int shift, int shiftLen) {
		shift = shift % shiftLen;
		return i >>> shift | (i & calcmask(shift, ROTATE_RIGHT)) << shiftLen - shift;
	}

	private static int rotl(int i, int shift, int shiftLen) {
		shift = shift % shiftLen;
		return i << shift | (i & calcmask(shift, ROTATE_LEFT) >>> 32 - shiftLen) >>> shiftLen - shift;
	}

	public static int rotr(int i, int shift) {
		return rotr(i, shift, 32);
	}

	public static short rotr(short i, int shift) {
		return (short) rotr(i & 65535, shift, 16);
	}

	public static byte rotr(byte i, int shift) {
		return (byte) rotr(i & 255, shift, 8);
	}

	public static int rotl(int i, int shift) {
		return rotl(i, shift, 32);
	}

	public static short rotl(short i, int shift) {
		return (short) rotl(i & 65535, shift, 16);
	}

	public static byte rotl(byte i, int shift) {
		return (byte) rotl(i & 255, shift, 8);
	}

	private static int calcmask(int shift, int direction) {
		// The right mask keeps the low shift bits that wrap to the top. A zero shift gets mask 0
		// because a Java int shift by 32 moves nothing.
		return shift == 0 ? 0 : (direction == ROTATE_RIGHT ? ~(Integer.MIN_VALUE >> 31 - shift) : Integer.MIN_VALUE >> shift);
	}
}
