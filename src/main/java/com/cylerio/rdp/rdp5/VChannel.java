package com.cylerio.rdp.rdp5;

import com.cylerio.rdp.Common;
import com.cylerio.rdp.RdesktopException;
import com.cylerio.rdp.RdpPacket;
import com.cylerio.rdp.RdpPacket_Localised;
import com.cylerio.rdp.crypto.CryptoException;

import java.io.IOException;

/**
 * A virtual channel: the server hands its messages on this channel to process
 */
public abstract class VChannel {

	/** the channel's name, announced at the connect */
	public abstract String name();

	/** the channel's options, announced at the connect */
	public abstract int flags();

	/** Handles one message from the server on this channel */
	public abstract void process(RdpPacket data) throws RdesktopException,
			IOException, CryptoException;

	/** Sends the packet's bytes to the server on this channel */
	public void send_packet(RdpPacket_Localised data) throws RdesktopException,
			IOException, CryptoException {
		Common.rdp.sendToChannel(this, data);
	}
}
