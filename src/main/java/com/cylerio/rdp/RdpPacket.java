package com.cylerio.rdp;

/**
 * A packet of the session: a byte buffer with a position and an end
 */
public class RdpPacket {

	protected byte[] data;
	protected int position = 0;
	protected int end = 0;

	public int getPosition() {
		return position;
	}

	public int getEnd() {
		return end;
	}

	/** Copies len bytes from memOffset in the packet to dstOffset in dst */
	public void copyToByteArray(byte[] dst, int dstOffset, int memOffset, int len) {
		System.arraycopy(data, memOffset, dst, dstOffset, len);
	}
}
