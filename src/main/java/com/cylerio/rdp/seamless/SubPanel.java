package com.cylerio.rdp.seamless;

import com.cylerio.rdp.InputJPanel;
import com.cylerio.rdp.Input_Localised_JPanel;
import com.cylerio.rdp.Options;
import com.cylerio.rdp.RdesktopSwing;
import com.cylerio.rdp.RdpJPanel;
import com.cylerio.rdp.WrappedImage;
import com.cylerio.rdp.keymapping.KeyCode_FileBased;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Draws its clip region from the main canvas backstore instead of keeping its own image.
 */
public class SubPanel extends JPanel {
	
	WrappedImage backstore;
	
	private InputJPanel input = null;
	public KeyCode_FileBased fbKeys = null;
	public RdpJPanel rdp = null;
	public void paint(Graphics g){
		
		// Both paint and update draw from the backstore.
		update(g);
	}
	
	public void update(Graphics g){
		backstore = RdesktopSwing.g_canvas.getBackstore();
		Rectangle r = g.getClipBounds();
		
		// clamp the clip to the session size
		int width = r.width > Options.width - r.x ? Options.width - r.x : r.width;
		// A clip of 1200x900 at 100,100 with a 1024x768 session is cut to 924x668.
		int height = r.height > Options.height - r.y ? Options.height - r.y : r.height;
		
		// The background is cleared first, so a failed draw leaves it blank.
		super.paintComponent(g);
		try{
			g.drawImage(backstore.getSubimage(r.x, r.y,
					width, height), r.x, r.y, null);
		}catch (Exception e){
			// the subimage may be out of range, e.g. for a clip of zero height
		}
		
	}
	/**
	 * Register the RdpJPanel object which is used to pass key data
	 * back to RDP
	 * 
	 * @param rdp
	 */
	public void registerCommLayer(RdpJPanel rdp) {

		this.rdp = rdp;
		if (fbKeys != null) {
			// Re-registering either part rebuilds the handler.
			this.input = new Input_Localised_JPanel(this, rdp, fbKeys);
		}
	}
	/**
	 * Register the KeyCode_FileBased object which is used for getting RDP
	 * scancodes
	 * 
	 * @param keys
	 */

	public void registerKeyboard(KeyCode_FileBased keys) {
		this.fbKeys = keys;
		if (this.rdp != null) {
			this.input = new Input_Localised_JPanel(this, rdp, keys);
		}

	}
	
	/**
	 * Indicate the application has lost focus
	 * 
	 */
	public void lostFocus() {
		// Until both registrations are done, input is null and focus changes are ignored.
		if (input != null)
			input.lostFocus();
	}
	/**
	 * Indicate the application has gained focus
	 * 
	 */
	public void gainedFocus() {
		if (input != null)
			input.gainedFocus();
	}
	/**
	 * Indicate that all critical data has been loaded and input can be
	 * sent at any time.
	 * 
	 */
	public void triggerReadyToSend() {
		// Both registrations must be done before this call, or input is null.
		input.triggerReadyToSend();
	}
	/**
	 * Get the input handler
	 * 
	 * @return InputJPanel
	 */
	public InputJPanel getInput() {
		return input;
	}
}
