/*
 * Implements the client side of a seamless-window virtual channel: text commands from the server
 * become local frames, and local window events go back as text commands. process splits each
 * packet into lines, seamless_line_handler parses each line, and the ui_ methods update the shared
 * subFrameList of root frames and the noparentFrameList of windows whose root frame has not
 * appeared yet. Outgoing messages all pass through seamless_send, which stamps a running serial
 * and hands the bytes to send_data. Nothing but icons and titles is applied until a HELLO sets
 * seamless_active and a SYNC is sent back. A timer ends the session once no frames remain for
 * several checks in a row.
 */
package com.cylerio.rdp.seamless;

import com.cylerio.rdp.Common;
import com.cylerio.rdp.CommunicationMonitor;
import com.cylerio.rdp.RdesktopException;
import com.cylerio.rdp.RdesktopJFrame;
import com.cylerio.rdp.RdesktopSwing;
import com.cylerio.rdp.RdpPacket;
import com.cylerio.rdp.RdpPacket_Localised;
import com.cylerio.rdp.crypto.CryptoException;
import com.cylerio.rdp.rdp5.VChannel;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Single channel instance per process; obtain it through getInstance, since the constructor is
 * private and the frame lists it fills are static.
 */
public class SeamlessChannel extends VChannel {

	
	/**
	 * Serial stamped into every outgoing message; seamless_send returns the current value and then
	 * increments it.
	 */
	private int seamless_serial				   =  0;
	private final static int SEAMLESSRDP_NORMAL		   =  0;
	private final static int SEAMLESSRDP_MINIMIZED	   =  1;
	private final static int SEAMLESSRDP_MAXIMIZED	   =  2;
	private final static int SEAMLESSRDP_NOTYETMAPPED   = -1;
	private final static long SEAMLESSRDP_POSITION_TIMER = 200 * 1000;
	private final static long DEFAULT_MONITOR_EXIST_TIMER = 180 * 1000;
	private final static long DEFAULT_MONITOR_EXIST_PERIOD = 60 * 1000;
	private boolean minimized_state = false;
	/**
	 * Set by the first HELLO; until then create, destroy, move, state and sync-begin commands
	 * return without effect.
	 */
	private boolean seamless_active = false;
	

    /**
     * Lazy singleton: the first call builds the instance, which also allocates the shared lists
     * and starts the monitor timer.
     */
    public static SeamlessChannel getInstance() {
    	if(instance == null){
    		instance = new SeamlessChannel();
    	}
    	return instance;
    }
    
    private SeamlessChannel(){
    	super();
    	iconBuffer = new IconBuffer();
    	subFrameList = new ArrayList<SubFrame>();
    	noparentFrameList = new ArrayList<SeamlessWindow>();
    	
    	// First check after 180 s, then every 60 s; MonitorTask needs three empty checks in a row,
    	// so with no frames at all the session ends at the 300 s run at the earliest.
    	Timer t = new Timer();
    	t.schedule(new MonitorTask(), DEFAULT_MONITOR_EXIST_TIMER, DEFAULT_MONITOR_EXIST_PERIOD);
    }
    

    static SeamlessChannel instance = null;
	/**
	 * Root frames, one per top-level server window (parent 0); each frame holds that window and
	 * any child windows of the same group.
	 */
	public static ArrayList<SubFrame> subFrameList = null;
	/**
	 * Windows whose CREATE arrived before the root window of their group; they wait here, with any
	 * position updates, until that root is created.
	 */
	public static ArrayList<SeamlessWindow> noparentFrameList = null;
    /**
     * Consecutive monitor runs that found subFrameList empty; reset to 0 whenever a frame exists.
     */
    int monitor_counter = 0;
    
    @Override
	public int flags() {
		return 0xC0000000;
	}
    
    @Override
	public String name() {
    	return "seamrdp";
	}
    
    /**
     * Null check covers calls made before the constructor has allocated the static list.
     */
    public void repaintAll(){
    	if(subFrameList != null){
    		for(int i = 0; i < subFrameList.size(); i++){
    			SubFrame subFrame = subFrameList.get(i);
    			subFrame.getPanel().repaint();
    		}
    	}
    }
    
    public void setSubCursor(Cursor cursor){
    	if(subFrameList != null){
    		for(int i = 0; i < subFrameList.size(); i++){
    			SubFrame subFrame = subFrameList.get(i);
    			subFrame.getPanel().setCursor(cursor);
    		}
    	}
    }
    
    
    /**
     * Returns the first frame whose group matches, so a child joins the first root frame created
     * for its group.
     */
    private SubFrame getSubFrameByGroupId(long id) {
        Iterator<SubFrame> it = subFrameList.iterator();
        SubFrame win = null;
        while (it.hasNext()) {
        	win = it.next();
            if (win.getGroupId() == id) {
                return win;
            }
        }
        return null;
    }
    
    /**
     * Matches the id against every window a frame holds, child or root, so it finds the owner of
     * any known window.
     */
    private SubFrame getSubFrameById(long win_id) {
        Iterator<SubFrame> it = subFrameList.iterator();
        SubFrame frame;
        while (it.hasNext()) {
           frame = it.next();
            if (frame.getWindowById(win_id) != null) {
            	return frame;
            }
        }
        return null;
    }
    
    /**
     * Matches only the frame's root window id, so commands sent with a child's id find no frame
     * here.
     */
    private SubFrame getSubFrameByRootwinId(long rootwinId) {
        Iterator<SubFrame> it = subFrameList.iterator();
        SubFrame frame;
        while (it.hasNext()) {
           frame = it.next();
            if (frame.getRootWinId() == rootwinId) {
            	return frame;
            }
        }
        return null;
    }
    
    /**
     * Builds the frame structure for one CREATE; a window id already held by a frame is ignored,
     * so repeated CREATEs do not duplicate it.
     */
    private void ui_seamless_create_window(long id, long group, long parent, long flags)
    {
    	if (!seamless_active)
    		return;
    	SubFrame frame  =  getSubFrameById(id);
    	if(frame != null)
    		return;
    	
    	SubFrame rootFrame = null;
    	
    	// Parent 0 marks a top-level window: it gets its own frame, listener and list entry before
    	// the waiting windows are adopted.
    	if(parent == 0) {
    		//it is a top frame, create a root frame and add it to the list
    		rootFrame = new SubFrame(id, group);
    		Terminator terminator = new Terminator(rootFrame);
    		rootFrame.addWindowListener(terminator);
    		subFrameList.add(rootFrame);
    		// windows of this group that came before it join it
    		Iterator<SeamlessWindow> it = noparentFrameList.iterator();
    		while(it.hasNext()){
    			SeamlessWindow win = it.next();
    			if(win.getGroup() == group) {
    				rootFrame.getSeamless_list().add(win);
    				Rectangle b = win.getbounds();
    				// Applies the position the waiting window gathered from POSITION commands
    				// while it had no frame.
    				rootFrame.setSubWindowPosition(win.getId(), b.x, b.y, b.width, b.height);
    				// Removing through the iterator keeps the loop valid while the list shrinks.
    				it.remove();
    			}
    		}
    	}else {
    		//it is a sub frame
    		rootFrame = getSubFrameByGroupId(group);
    	}
    	
    	// Both paths end here: the root window itself is also added as a sub-window of its new
    	// frame, with -1 as the second argument.
    	if(rootFrame != null) {
    		//add sub frame
    		rootFrame.addSubWindow(id, -1, parent);
    	}
    	else {
    		// no root frame known yet for this window
    		SeamlessWindow win = new SeamlessWindow(id, -1, parent);
    		// Remembering the group lets a later root CREATE of this group find and adopt the
    		// window.
    		win.setGroup(group);
    		noparentFrameList.add(win);
    	}
    }

    
    private void ui_seamless_destroy_window(long id, long flags)
    {
        
    	if (!seamless_active)
    		return;

        // Ids held by no frame fall through to the else branch, which drops matching waiting
        // windows instead.
        SubFrame subframe = getSubFrameById(id);

        if (subframe != null) {
        	
        	// A frame whose list holds one window or fewer is closed and dropped entirely rather
        	// than left empty.
        	if (subframe.getSeamless_list().size() <= 1) {
        		//only one, destroy frame
        		subFrameList.remove(subframe);
        		subframe.dispose();
        	}
        	else
        		subframe.removeSubWindow(id);
        	
        }
        else
        	noparentFrameList.removeIf(win -> win.getId() == id);
        if (prev_id == id)
            prev_id = -1; // a window made again with this id takes its first position
    }

    private void ui_seamless_destroy_group(long id, long flags)
    {
    	if (!seamless_active)
    		return;
    	// Matching frames are collected first and removed after the loop, so the list is never
    	// changed while it is being iterated.
    	Iterator<SubFrame> it = subFrameList.iterator();
        ArrayList<SubFrame> removeList = new ArrayList<SubFrame>();
        while (it.hasNext()) {
            SubFrame frame = it.next();
            
            if (frame.getGroupId() == id) {
                frame.dispose();
                removeList.add(frame);
            }
        }
        
        subFrameList.removeAll(removeList);

        if (prev_id == id)
            prev_id = -1;
    }

   
    /**
     * Applies one chunk of an icon to the frame whose root window id matches; chunks for unknown
     * or child windows are dropped before decoding.
     */
    private void ui_seamless_seticon(long id, String format, int width, int height, int chunk, String data)
    {
    	SubFrame subFrame = getSubFrameByRootwinId(id);
    	
    	if(subFrame == null) return;
    	
        // Two hex characters per byte, so data longer than 2048 characters cannot fit the
        // 1024-byte staging buffer.
        if (data.length() / 2 > iconBuffer.icon_buf.length) {
            if (smlogger != null) {
                smlogger.warn("Icon chunk too large for window " + id);
            }
            return;
        }
        
        //convert the hex string to byte array
        int len = 0;
        
        // Decodes pairs ending at i; for "ff00" this stores 0xff and 0x00 and leaves len at 2. An
        // odd trailing character is not decoded.
        for (int i = 2; i <= data.length(); i += 2) {
            iconBuffer.icon_buf[len] = (byte) getLongBase16(data.substring(i - 2, i));
            len++;
        }
               
        // setIcon returns true only when this chunk completes the image, so the frame icon changes
        // once per finished icon.
        if (iconBuffer.setIcon(format, width, height, chunk, len)) {
        	Image image = iconBuffer.getIcon();
        	if(image != null)
            subFrame.setIconImage(image);
        }        
    }

    /**
     * Holds icon data between SETICON chunks; one buffer is shared by all windows, so chunks for
     * different windows must not interleave.
     */
    IconBuffer iconBuffer = null;
    
    /**
     * Object returned by seamless channel to store temporarily the transmitted
     * icon.
     */
    class IconBuffer {
        /**
         * Staging area for the decoded bytes of the current chunk only; it is overwritten on every
         * SETICON.
         */
        public byte[] icon_buf = new byte[1024];

        /**
         * Accumulates the whole icon, up to 64 x 64 pixels at 4 bytes each (16384 bytes).
         */
        private byte[] icon_image_RGBA = new byte[64 * 64 * 4];

        /**
         * Two leading slots hold width and height; pixels start at index 2, which is the offset
         * passed to setRGB.
         */
        private int[] icon_image_ARGB = new int[(64 * 64) + 2];

        /**
         * Expected byte total of the icon in progress; 0 means no icon is in progress, and later
         * chunks are rejected.
         */
        public int icon_size = 0;

        /**
         * Bytes of the current icon received so far; the next chunk is copied at this position.
         */
        public int icon_offset = 0;

        private ImageIcon imageIcon = null;

        public Image getIcon() {
            if (imageIcon != null)
                return imageIcon.getImage();
            else
                return null;
        }

        /**
         * Repacks each pixel from RGBA byte order into one ARGB int; bytes are signed, so each
         * shifted value is masked to its own 8 bits.
         */
        private boolean convertRGBAtoARGB(int width, int height) {
            icon_image_ARGB[0] = width;
            icon_image_ARGB[1] = height;
            for (int i = 0; i < width * height; i++) {
                // Example: bytes 0x10, 0x20, 0x30, 0xFF give 0xFF102030; without the masks the
                // sign-extended 0xFF would fill the upper bits.
                icon_image_ARGB[i + 2] = 
                	((icon_image_RGBA[i * 4 + 3] << 24) & 0xff000000   ) |
                	((icon_image_RGBA[i * 4 + 0] << 16) & 0x00ff0000   ) |
                	((icon_image_RGBA[i * 4 + 1] << 8)  & 0x0000ff00   ) |
                	((icon_image_RGBA[i * 4 + 2] << 0)  & 0x000000ff   );
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, icon_image_ARGB, 2, width);
            imageIcon = new ImageIcon(image);
            return true;
        }

        /**
         * Chunk 0 starts a new icon and resets the offset; later chunks are appended in arrival
         * order and their chunk numbers are not checked.
         */
        public boolean setIcon(String format, int width, int height, int chunk, int chunk_len) {
            if (chunk == 0) {
                if (!format.equals("RGBA"))
                    return false;
                // A 32 x 32 icon needs 4096 bytes; anything over 64 x 64 is refused and clears
                // icon_size so later chunks are rejected too.
                icon_size = width * height * 4;
                if (icon_size > 64 * 64 * 4) {
                    icon_size = 0;
                    return false;
                }
                icon_offset = 0;
            }

            else if (icon_size == 0)
                return false;

            // A chunk that would overrun the expected size aborts the icon by clearing icon_size.
            if (chunk_len > (icon_size - icon_offset)) {
                icon_size = 0;
                return false;
            }

            System.arraycopy(icon_buf, 0, icon_image_RGBA, icon_offset, chunk_len);
            icon_offset += chunk_len;

            // Once complete, icon_size is cleared so the next icon must start again at chunk 0;
            // the width and height used are those passed with the final chunk.
            if (icon_size == icon_offset) {
                icon_size = 0;
                return convertRGBAtoARGB(width, height);
            }

            return false;
        }
    }

    
    /**
     * Last position applied; a POSITION identical to it is skipped. The destroy methods reset
     * prev_id so a re-created id is not skipped.
     */
    long prev_id = 0;
    long prev_x = 0;
    long prev_y = 0;
    long prev_width = 0;
    long prev_height = 0;
    
    private void ui_seamless_move_window(long id, long x, long y, long width, long height, long flags)
    {
    	if (!seamless_active)
    		return;
        // Only an exact repeat of the immediately preceding move is dropped; alternating between
        // two windows updates both each time.
        if ((prev_id == id) && (prev_x == x) && (prev_y == y) && (prev_width == width) && (prev_height == height)) {
            return;
        }

        prev_id = id;
        prev_x = x;
        prev_y = y;
        prev_width = width;
        prev_height = height;

        
        SubFrame frame = getSubFrameById(id);
        // Not in any frame yet: the position is stored on the waiting window so it can be applied
        // when the root frame adopts it.
        if(frame == null) {
        	//check sub list
        	Iterator<SeamlessWindow> it = noparentFrameList.iterator();
        	while(it.hasNext()){
        		SeamlessWindow win = it.next();
        		if(win.getId() == id) {
					//this is a sub window
        			win.setPosition((int)x, (int)y, (int)width, (int)height);
				}
        	}
        	return;
        }
        // Coordinates arrive as long and are narrowed to int before reaching the frame.
        frame.setSubWindowPosition(id, (int)x, (int)y, (int)width, (int)height);
    }

    
    private void ui_seamless_settitle(long id, String title, long flags)
    {
    	// Only root windows get titles; a null title is ignored.
    	SubFrame frame = getSubFrameByRootwinId(id);
    	if(frame != null && title != null)
    		frame.setTitle(title);
    }

    
    private void ui_state_change(long id, int state, long flags)
    {
    	if (!seamless_active)
    		return;
    			// States are looked up by root window id, so state changes for child windows are
    			// logged and dropped.
    			SubFrame frame = getSubFrameByRootwinId(id);

        if (frame == null) {
            if (smlogger != null) {
                smlogger.warn("No information for window" + id);
            }
            return;
        }

        // The server's state value is passed on as it is before the switch adds the per-state
        // handling.
        frame.setState(state);
        switch (state) {
        case SEAMLESSRDP_MAXIMIZED:
        case SEAMLESSRDP_NORMAL:
				// NORMAL and MAXIMIZED both set the update-path request on the frame's window
				// list.
				frame.getSeamless_list().setUpdatePathRequest(true);
        	
            minimized_state = false;
            break;

        case SEAMLESSRDP_MINIMIZED: 
        	minimized_state = true;
        	// A minimize is also applied as the AWT iconified state.
        	frame.setState(Frame.ICONIFIED);
            break;

        default:
            break;
        }
    }
    
    /**
     * Accepts values with or without a "0x" prefix, e.g. "0x0000001a" and "1a" both give 26; a bad
     * value throws NumberFormatException, which the line handler does not catch.
     */
    private long getLongBase16(String tok) {
    	if( tok.trim().startsWith("0x"))
    		tok = tok.trim().substring(2);
    	else
    		tok = tok.trim();
        return Long.parseLong(tok, 16);
    }

    private long getLongBase10(String tok) {
        return Long.parseLong(tok.trim());
    }
    
    /**
     * Constant names must equal the first field of a server line exactly, since valueOf is
     * case-sensitive.
     */
    private enum TokenStr {
        CREATE, DESTROY, DESTROYGRP, SETICON, DELICON, POSITION, ZCHANGE, TITLE, STATE,
        DEBUG, SYNCBEGIN, SYNCEND, HELLO, ACK, HIDE, UNHIDE, LOGOUT
    }

    /**
     * Returns false for an unknown command or too few fields and true otherwise; process does not
     * use the result.
     */
    private boolean seamless_line_handler(String line) {

        // Fields are comma-separated, with the command in tok[0] and the message serial in tok[1],
        // which no case reads.
        String[] tok = line.split(",");

        // Lines with fewer than two fields, such as an empty line after the last newline, are
        // skipped as handled.
        if (tok.length < 2) {
            return true;
        }
        
        TokenStr tokenStr;
        try {
            tokenStr = TokenStr.valueOf(tok[0]);
        } catch (IllegalArgumentException e) {
            return false; // unknown command: the line is ignored
        }
        
        switch (tokenStr) {
        case CREATE:
            if (tok.length < 6)
                return false;

            long id = getLongBase16(tok[2]);
            long group = getLongBase16(tok[3]);
            long parent = getLongBase16(tok[4]);
            long flags = getLongBase16(tok[5]);
            
            if (smlogger != null) {
                smlogger.debug("CREATE:id=" + id + ", group=" + group + ", parent=" + parent + ", flags=" + flags);
            }
            
            ui_seamless_create_window(id, group, parent, flags);
            break;

        case DESTROY:
            if (tok.length < 4)
                return false;

            id = getLongBase16(tok[2]);
            flags = getLongBase16(tok[3]);
            
            if (smlogger != null) {
                smlogger.debug("DESTROY:id=" + id + ", flags=" + flags);
            }

            ui_seamless_destroy_window(id, flags);
            break;

        case DESTROYGRP:
            if (tok.length < 4)
                return false;

            id = getLongBase16(tok[2]);
            flags = getLongBase16(tok[3]);
            if (smlogger != null) {
                smlogger.debug("DESTROYGRP:id=" + id + ", flags=" + flags);
            }

            ui_seamless_destroy_group(id, flags);
            break;

        case SETICON:
            if (tok.length < 8)
                return false;

            id = getLongBase16(tok[2]);
            long chunk = getLongBase10(tok[3]);
            long width = getLongBase10(tok[5]);
            long height = getLongBase10(tok[6]);

            if (smlogger != null) {
                smlogger.debug("SETICON:id=" + id);
            }

            // Fields after the id are chunk number, format, width, height and hex data, in that
            // order.
            ui_seamless_seticon(id, tok[4], (int)width, (int)height, (int)chunk, tok[7]);
            break;

        // DELICON, ZCHANGE, SYNCEND, ACK, HIDE and UNHIDE are parsed for their length checks and
        // logged only, with no effect on windows.
        case DELICON:
            if (tok.length < 6)
                return false;

            id = getLongBase16(tok[2]);
            width = getLongBase10(tok[4]);
            height = getLongBase10(tok[5]);
            
            if (smlogger != null) {
                smlogger.debug("DELICON:id=" + id);
            }
            break;

        case POSITION:
            if (tok.length < 8)
                return false;

            id = getLongBase16(tok[2]);
            long x = getLongBase10(tok[3]);
            long y = getLongBase10(tok[4]);
            long w = getLongBase10(tok[5]);
            long h = getLongBase10(tok[6]);
            flags = getLongBase16(tok[7]);
            
            if (smlogger != null) {
                smlogger.debug("POSITION:id=" + id + ", x=" + x + ", y=" + y + ", width=" + w + ",height=" + h + ",flags = " + flags);
            }

            ui_seamless_move_window(id, x, y, w, h, flags);
            break;

        case ZCHANGE:
            if (tok.length < 5)
                return false;
           	
            id = getLongBase16(tok[2]);
            long behind = getLongBase16(tok[3]);
            flags = getLongBase16(tok[4]);
            
            if (smlogger != null) {
                smlogger.debug("ZCHANGE:id=" + id + ", behind=" + behind + ", flags=" + flags);
            }
            break;

        case TITLE:
            if (tok.length < 5)
                return false;

            id = getLongBase16(tok[2]);
            flags = getLongBase16(tok[4]);
           
            
            
            if (smlogger != null) {
                smlogger.debug("TITLE:id=" + id + ", tok3=" + tok[3] + ", flags=" + flags);
            }

            // The title is the single field tok[3].
            ui_seamless_settitle(id, tok[3], flags);
            break;

        case STATE:
            if (tok.length < 5)
                return false;

            id = getLongBase16(tok[2]);
            long state = getLongBase16(tok[3]);
            flags = getLongBase16(tok[4]);
            
            if (smlogger != null) {
                smlogger.debug("STATE:id=" + id + ", state=" + state + ", flags=" + flags);
            }

            ui_state_change(id, (int)state, flags);
            break;

        case DEBUG:
           
            if (smlogger != null) {
                smlogger.debug("DEBUG: " + line);
            }
            break;

        // SYNCBEGIN hides the main desktop frame once seamless mode is active, leaving only the
        // seamless frames shown.
        case SYNCBEGIN:
            if (tok.length < 3)
                return false;

            flags = getLongBase16(tok[2]);
            if (smlogger != null) {
                smlogger.debug("SYNCBEGIN:flags=" + flags);
            }
            ui_seamless_syncbegin(flags);
            break;

        case SYNCEND:
            if (tok.length < 3)
                return false;

            flags = getLongBase16(tok[2]);
            if (smlogger != null) {
                smlogger.debug("SYNCEND:flags=" + flags);
            }
            break;

        case HELLO:
            if (tok.length < 3)
                return false;

            flags = getLongBase16(tok[2]);
            if (smlogger != null) {
                smlogger.debug("HELLO:flags=" + flags);
            }
            // The first HELLO turns seamless mode on; repeats are ignored.
            ui_seamless_begin(flags);
            break;

        case ACK:
            if (tok.length < 3)
                return false;

            long serial = getLongBase16(tok[2]);
            if (smlogger != null) {
                smlogger.debug("ACK:serial=" + serial);
            }
            break;

        case HIDE:
            if (tok.length < 3)
                return false;

            flags = getLongBase16(tok[2]);
            if (smlogger != null) {
                smlogger.debug("HIDE:flags=" + flags);
            }
            break;

        case UNHIDE:
            if (tok.length < 3)
                return false;

            flags = getLongBase16(tok[2]);
            if (smlogger != null) {
                smlogger.debug("UNHIDE:flags=" + flags);
            }
            break;

        // LOGOUT needs no fields beyond the serial and ends the client through Common.exit.
        case LOGOUT:
            if (smlogger != null) {
                smlogger.debug("---LOGOUT---");
            }
            Common.exit();
            break;

        default:
            break;
        }

        return true;
    }

    private void ui_seamless_syncbegin(long flags) {
        if (!seamless_active)
            return; // Ignore if not yet active !

        // Finds the main frame as the window that contains the shared desktop canvas.
        RdesktopJFrame frame = (RdesktopJFrame) SwingUtilities.getWindowAncestor(RdesktopSwing.g_canvas);
        frame.setVisible(false);

    }

    private void ui_seamless_begin(long flags) {
        if (seamless_active)
            return; // Ignores repeated HELLO messages
        seamless_active = true;
        // SYNC asks the server to describe its current windows again.
        send_Sync();

    }
    
    /**
     * Handles all incoming messages
     * 
     * @throws RdesktopException
     * @throws CryptoException
     * @throws IOException
     */
    @Override
	public void process(RdpPacket data) throws RdesktopException, IOException, CryptoException {
       
    	
        // Copies the unread bytes from the current position to the end of the packet.
        byte[] bytes = new byte[data.getEnd() - data.getPosition()];
        // Each packet is decoded on its own; no partial line is kept between calls.
        data.copyToByteArray(bytes, 0, data.getPosition(), bytes.length);
        // one packet may hold several newline-terminated commands
        for (String line : new String(bytes, "UTF8").split("\n"))
            seamless_line_handler(line);
    }
    
    
    /**
     * Sends a generic message with optional data
     * @return the serial number used for the message
     */
    private int seamless_send(String message, String data_format, Object... data_parms) {
        // Wire format is MESSAGE,serial,data plus newline; the first SYNC goes out as "SYNC,0,\n"
        // and returns 0.
        StringBuilder data = new StringBuilder(message + "," + seamless_serial + ",");
        data.append(String.format(data_format, data_parms));
        data.append("\n");
        if (smlogger != null) {
            smlogger.debug("send: " + data);
        }
        byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
        send_data(bytes, bytes.length);

        // Returns the serial just used, then increments it for the next message.
        return seamless_serial++;
    }
    
    
   
    public int send_Sync() {
        return seamless_send("SYNC", "");
    }
    
    
    /**
     * @param state
     *            - the state of the window in the client
     */
    private int seamless_send_state(long id, int state, long flags) {

        // Id is zero-padded to 8 hex digits, e.g. "STATE,3,0x0000002a,0x1,0x0".
        return seamless_send("STATE", "0x%08x,0x%x,0x%x", id, state, flags);

    }

    private int seamless_send_destroy(long id) {
        return seamless_send("DESTROY", "0x%08x", id);

    }

    private int seamless_send_focus(long id, long flags) {
        return seamless_send("FOCUS", "0x%08x,0x%x", id, flags);

    }

    public int seamless_send_spawn(String commandline) {
        // The command line is inserted verbatim.
        return seamless_send("SPAWN", "%s", commandline);
        

    }
    

    
    private int seamless_send_position(long id, int x, int y, int width, int height, long flags)
    {
    	return seamless_send("POSITION", "0x%08x,%d,%d,%d,%d,0x%x", id, x, y, width, height, flags);
    	
    }
    
    
    
    
    
    /**
     * Sends a single (possibly incomplete) line of input to the server
     * 
     * @param data  line of text
     * @param length length of line of text
     */
    private void send_data(byte[] data, int length) {
  
    	// Sends are wrapped in the communication monitor's lock, and unlock is reached on the
    	// normal path and after a caught failure.
    	CommunicationMonitor.lock(this);
    	
    	 // Each message becomes its own packet sized exactly to the encoded bytes.
    	 RdpPacket_Localised buffer = new RdpPacket_Localised(length);
         buffer.copyFromByteArray(data, 0, buffer.getPosition(), length);

         try {
				// in seamless mode, we only send one line at one time...
				// so we build up a packet that will be send directly to rdp layer
				send_packet(buffer);
             } catch (Exception e) {
                 if (smlogger != null) {
                     smlogger.error(e.getMessage(), e);
                 }
                 // Any send failure is logged; outside an applet the whole process then exits with
                 // status -1.
                 if (!Common.underApplet)
                     System.exit(-1);

             }
    	
    	CommunicationMonitor.unlock(this);
    }
    /**
     * Starts null and is not assigned here, so every log call checks it first.
     */
    static Logger smlogger = null;
	

    /**
     * Runs on the timer's own thread and reads the shared frame list from there.
     */
    class MonitorTask extends TimerTask {

        @Override
        public void run() {
        	
        	if(subFrameList.size() < 1)
        		monitor_counter++;
        	else
        		monitor_counter = 0;
        	
        	// Three consecutive empty checks, about two minutes apart from first to third, end the
        	// RDP session.
        	if(monitor_counter >= 3)
        		RdesktopSwing.exit(0, Common.rdp, null, true);
         }
    }
    
    
    /**
     * Turns events on one root frame into messages about its root window id.
     */
    class Terminator implements WindowListener{

    	SubFrame subframe;
		public Terminator(SubFrame frame){
    		subframe = frame;
    	}

		@Override
		public void windowActivated(WindowEvent e) {
			if(smlogger != null)
				smlogger.debug("window actived");
			// Activating a local frame sends FOCUS for its root window.
			seamless_send_focus(subframe.getRootWinId(), 0);
		}

		@Override
		public void windowClosed(WindowEvent e) {
			if(smlogger != null)
				smlogger.debug("window closed");
		}

		@Override
		public void windowClosing(WindowEvent e) {
			if(smlogger != null)
				smlogger.debug("window closing, how to send a closing message to server???");
			// Closing only asks the server to destroy the window; the frame is removed when the
			// server's DESTROY comes back.
			seamless_send_destroy(subframe.getRootWinId());
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
			if(smlogger != null)
				smlogger.debug("window deactived");
		}

		@Override
		public void windowDeiconified(WindowEvent e) {
			// Restoring or minimizing locally reports NORMAL or MINIMIZED to the server with flags
			// 0.
			seamless_send_state(subframe.getRootWinId(), SEAMLESSRDP_NORMAL, 0);
		}

		@Override
		public void windowIconified(WindowEvent e) {
			seamless_send_state(subframe.getRootWinId(), SEAMLESSRDP_MINIMIZED, 0);
		}

		@Override
		public void windowOpened(WindowEvent e) {
			if(smlogger != null)
				smlogger.debug("window opened");
		}
    
    }


	
}
