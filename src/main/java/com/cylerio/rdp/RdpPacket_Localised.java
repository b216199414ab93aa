package com.cylerio.rdp;

/**
 * A packet of the given size, ending at its size
 */
public class RdpPacket_Localised extends RdpPacket {

	public RdpPacket_Localised(int size) {
		data = new byte[size];
		end = size;
	}

	/** Copies len bytes from srcOffset in src to memOffset in the packet */
	public void copyFromByteArray(byte[] src, int srcOffset, int memOffset, int len) {
		System.arraycopy(src, srcOffset, data, memOffset, len);
	}
}
