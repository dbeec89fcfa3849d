/*
 * Runs the client side of a socket link to a separate memory-search engine. Each command is
 * encoded as a byte packet: a one-byte opcode, then little-endian ints, bytes or text. Packets go
 * out through write. Engine replies arrive in onMessage, which updates the shared MemoryResults,
 * the saved item list and the list position, and then passes every reply on to the window Handler.
 * The searching flag is bracketed by ensureSearching and stopSearching. A Handler loop driven by
 * updateTimer and run keeps re-sending the values of frozen entries. Until onConnected supplies
 * the stream, write drops every packet.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;

import cn.mc1.common.KeyMapLoader;
import cn.mc1.common.SystemUtils;
import cn.mc1.scanner.access.HelperFactory;
import cn.mc1.scanner.access.MemoryAccessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public final class SearchSession
	implements SocketListener, OutputStreamCallback, VariableAccess, Runnable
{

	/**
	 * Stays null until onConnected, so packets written before the socket connects are dropped by
	 * write.
	 */
	private OutputStream stream = null; // output stream of the connection
	private boolean connected = false; // whether socket is connected
	private MemoryAccessor accessor = null; // accessor for current package
	private MemoryResults state = null; // search results
	private int currentId = 0; // current search's process id
	/**
	 * True between an opening 0x20 01 packet from ensureSearching and the closing 0x20 00 from
	 * stopSearching.
	 */
	private boolean searching = false; // whether target is being searched
	private String label = null; // name of current search
	private String packageName = null; // package name of current search
	/**
	 * Set and cleared by updateTimer, and also cleared by run once no candidate is frozen.
	 */
	private boolean scheduled = false; // whether refresh cycle is active
	private boolean adStageSent = false; // whether the ad stage was sent
	/**
	 * Built on the constructing thread, so that thread needs a Looper; run is posted to it.
	 */
	private Handler handler = new Handler(); // timer handler
	/**
	 * Null while the window is closed; onMessage, onConnected and onConnectFailed notify only a
	 * non-null listener.
	 */
	private Handler listener = null; // application handler
	private int interval = 500; // refresh interval in milliseconds
	/**
	 * Taken from reply 54, clamped by removeItem and sent by switchToCurrentItem.
	 */
	private int position = 0; // current list position
	private int hotKeyCode = 0; // key code that shows the window
	private int searchMode = 1; // search mode setting
	/**
	 * Raised by addItem and reset to 1 by startSearch.
	 */
	private int nextItemNumber = 1; // number of the next search item
	private Context context = null; // reference to context
	private KeyMapLoader keyMap = null; // the device's key layout
	private ArrayList<String> items = new ArrayList<String>(); // saved items

	/**
	 * Fields are set before setListener because setListener already writes a packet; with no
	 * stream yet, write just returns false. SocketReader gets this object as both listener and
	 * stream callback, and later delivers the stream through onConnected. The accessor starts with
	 * an empty package name until startSearch replaces it.
	 */
	public SearchSession(Context context, Handler listener)
	{
		this.context = context.getApplicationContext();
		
		state = new MemoryResults();
		keyMap = new KeyMapLoader(this.context);
		
		setListener(listener);
		
		SocketReader reader = new SocketReader();
		reader.connect(context, this, this);
		
		accessor = HelperFactory.create(this, "");
	}
	
	/**
	 * Failures while asking the service to close the window are ignored. setListener(null) then
	 * leaves search mode and starts the ping timer.
	 */
	public static void closeWindow(Context context, SearchSession target)
	{
		try {
			EngineLauncher.startServiceWith(context, "close_window", null);
		} catch(Throwable ignored) {
		}
		target.setListener(null);
	}

	/**
	 * Produces lines in the form importFile reads back. For example, type 0x13 and address 0x1A2B
	 * give "3:00001A2B " followed by the description. Masking the type to its low four bits keeps
	 * it to one hex digit at column 0, with the address at columns 2 to 9.
	 */
	private static void writeLine(
		BufferedWriter writer, int type, int address, String description)
		throws IOException
	{
		String line =
			String.format("%1X:%08X ", type&0x0F, address);
		    
		writer.write(line + description);
		writer.newLine();
	}
	
	@Override
	public final MemoryResults getDataSource()
	{
		return state;
	}
	
	/**
	 * For example, text "Search", label "Game" and id 123 give "Search: Game[123]". With no label,
	 * the text is returned unchanged.
	 */
	public final String formatLabel(String text)
	{
		if(label != null)
		{
			return text + ": " + label + "[" + currentId + "]";
		}
		return text;
	}
	
	public final void setInterval(int interval)
	{
		this.interval = interval;
	}

	/**
	 * Sends a 9-byte packet: 0x26, the value, then the types. When not already searching, search
	 * mode is opened for this one packet and closed again afterwards.
	 */
	@Override
	public final void exactSearch(int value, int types)
	{
		final boolean wasSearching = searching;
		
		if(!wasSearching)
		{
			ensureSearching();
		}
		
		byte[] buffer = new byte[9];
		buffer[0] = 0x26;
		SystemUtils.writeIntLE(buffer, 1, value);
		SystemUtils.writeIntLE(buffer, 5, types);

		write(buffer, buffer.length);
		
		// ensureSearching sets searching only while results are dirty, so if it opened nothing,
		// nothing is closed here.
		if(!wasSearching && searching)
		{
			stopSearching();
		}
	}
	
	/**
	 * Sends a 13-byte packet: 0x39, address, index, length.
	 */
	public final void requestChunk(int address, int index, int length)
	{
		byte[] buffer = new byte[13];
		buffer[0] = 0x39;
		SystemUtils.writeIntLE(buffer, 1, address);
		SystemUtils.writeIntLE(buffer, 5, index);
		SystemUtils.writeIntLE(buffer, 9, length);
		write(buffer, buffer.length);
	}
	
	/**
	 * Sends an 11-byte packet under opcode 0x38 with sub-byte 1; requestClasses uses the same
	 * opcode with sub-byte 0.
	 */
	public final void requestObject(int address, int objectId, boolean showConst)
	{
		byte[] buffer = new byte[11];
		buffer[0] = 0x38;
		buffer[1] = 0x01;
		SystemUtils.writeIntLE(buffer, 2, address);
		SystemUtils.writeIntLE(buffer, 6, objectId);
		buffer[10] = (byte) (showConst ? 0x01 : 0x00);
		write(buffer, buffer.length);
	}
	
	public final void writeValue(int address, long value, int type)
	{
		byte[] buffer = new byte[10];
		buffer[0] = 0x2B;
		SystemUtils.writeIntLE(buffer, 1, address);
		// Only the low 32 bits of value are sent, and type keeps only its low byte.
		SystemUtils.writeIntLE(buffer, 5, (int) value);
		buffer[9] = (byte) type;
		write(buffer, buffer.length);
	}

	public final void startSearch(int id, String label, String packageName)
	{
		// The running search is stopped before the target changes. nextItemNumber restarts at 1,
		// so the next added item is numbered 1.
		stopSearching();
		
		currentId = id;
		this.label = label;
		this.packageName = packageName;
		
		// Reset saved items.
		items.clear();
		position = 0;
		nextItemNumber = 1;
		
		// Update the accessor for the new package.
		accessor = HelperFactory.create(this, packageName);
		
		// The new accessor is attached before the engine gets this app's pid.
		accessor.attach(id);
		
		byte[] buffer = new byte[5];
		buffer[0] = 0x1F;
		// Sends the same 0x1F packet carrying this app's pid that setListener and sendFile also
		// send.
		SystemUtils.writeIntLE(buffer, 1, Process.myPid());

		write(buffer, buffer.length);
	}
	
	/**
	 * Sends a 6-byte packet: 0x1E, pid, then one flag byte.
	 */
	@Override
	public final void attachProcess(int pid, boolean direct)
	{
		byte[] buffer = new byte[6];
		buffer[0] = 0x1E;
		SystemUtils.writeIntLE(buffer, 1, pid);
		buffer[5] = (byte) (direct ? 0x01 : 0x00);

		write(buffer, buffer.length);
	}

	/**
	 * Sends a 14-byte packet: 0x29, stage, a locale flag byte, views, clicks.
	 */
	public final void sendAdStage(int stage, boolean localeSupported, int views, int clicks)
	{
		byte[] buffer = new byte[14];
		buffer[0] = 0x29;
		SystemUtils.writeIntLE(buffer, 1, stage);
		buffer[5] = (byte) (localeSupported ? 0x01 : 0x00);
		SystemUtils.writeIntLE(buffer, 6, views);
		SystemUtils.writeIntLE(buffer, 10, clicks);

		write(buffer, buffer.length);
		
		// Marks that an ad stage packet has been written. This is set even if the stream was not
		// connected.
		adStageSent = true;
	}
	
	/**
	 * Handles a reply by its type. After the switch, every reply, whether or not a case matched,
	 * is passed to the listener as message 100 with arg1 set to the type. handleMessage is called
	 * directly, so it runs on the caller's thread.
	 */
	@Override
	public final void onMessage(int type, byte[] data)
	{
		switch(type)
		{
		case 52:
			int pass = SystemUtils.readIntLE(data, 0);
			int mode = SystemUtils.readIntLE(data, 4);
			// Only the pair pass -1 and mode 2 resets the session to an empty, unnamed search.
			if(pass == -1 && mode == 2)
			{
				startSearch(0, null, null);
				// The results are cleared after startSearch. That way, stopSearching inside
				// startSearch still sees the old dirty flag and can close search mode.
				state.dirty = false;
				state.count = 0;
				state.values.removeAllElements();
				state.candidates.removeAllElements();
			}
			break;
		case 54:
			int step = SystemUtils.readIntLE(data, 0);
			position = SystemUtils.readIntLE(data, 4);
			// Trims items to step entries when 0 < step < size. For example, 5 items and step 3
			// remove two items, leaving 3. A step of 0, or one at or above the size, leaves the
			// list as it is.
			while(step > 0 && items.size() > 0 && step < items.size())
			{
				items.remove(items.size() - 1);
			}
			// Same refresh as requestMore: in values mode, ask for a 0x2A refresh; otherwise
			// re-send the stored candidate list.
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] packet = { 0x2A };
					write(packet, packet.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 30:
			// A new result set begins: the results are emptied and marked dirty. updateTimer then
			// stops the freeze loop because no candidate is left, and a new item is added under
			// the next number.
			state.dirty = true;
			state.count = 0;
			state.values.removeAllElements();
			state.candidates.removeAllElements();
			updateTimer();
			addItem(context.getString(R.string.str_search_item, nextItemNumber));
			
			// After addItem's 0x35, this switches the engine to item index 0.
			byte[] packet = new byte[5];
			packet[0] = 0x36;
			SystemUtils.writeIntLE(packet, 1, 0);

			write(packet, packet.length);
			break;
		case 42:
			state.values.removeAllElements();
			// A first byte of 0 means only a total count follows, at offset 1, and the value list
			// stays empty. Otherwise, 9-byte records follow: address, value, type byte. For
			// example, 19 bytes hold 2 records.
			if(data[0] == 0)
			{
				state.count = SystemUtils.readIntLE(data, 1);
			} else {
				state.count = 0;
				int index = 1;
				while(index < data.length)
				{
					MemoryValue value = new MemoryValue();
					value.address = SystemUtils.readIntLE(data, index);
					index += 4;
					value.value = SystemUtils.readIntLE(data, index);
					index += 4;
					value.type = data[index++];
					state.values.add(value);
				}
			}
			break;
		case 43:
			// Replies 43, 38, 46, 39, 40, 47, 65, 66, 67, 48 and 49 each run the same
			// dirty-results refresh as requestMore and nothing else.
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 38:
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 46:
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 39:
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 40:
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 47:
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 65:
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 66:
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 67:
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 48:
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 49:
			if(state.dirty)
			{
				if(state.useValues)
				{
					byte[] extra = { 0x2A };
					write(extra, extra.length);
				} else {
					refreshStored();
				}
			}
			break;
		case 50:
			// Keeps only the candidates whose address appears in this reply's 9-byte records,
			// copying in the reply's value. The ninth byte of each record is not read.
			int total = state.candidates.size();
			
			// Clear all selection marks.
			for(int i = 0; i < total; i++)
			{
				// Marks left over from an earlier reply are cleared first, so only this reply
				// decides what survives.
				MemoryEntry entry = state.candidates.get(i);
				entry.selected = false;
				state.candidates.set(i, entry);
			}
			// Mark all identified results.
			for(int i = 0; i < data.length; i += 9)
			{
				int address = SystemUtils.readIntLE(data, i);
				int value = SystemUtils.readIntLE(data, i + 4);
				// Addresses with no matching candidate are skipped.
				MemoryEntry entry = state.findCandidate(address);
				if(entry != null)
				{
					entry.value = value;
					entry.selected = true;
				}
			}
			// Remove result entries not marked.
			for(int i = total - 1; i >= 0; i--)
			{
				// Walking from the end means removing an entry never shifts the indices still to
				// be visited.
				MemoryEntry entry = state.candidates.get(i);
				if(!entry.selected)
				{
					state.candidates.remove(i);
				}
			}
			
			// Frozen entries may have been removed, so the freeze loop is rechecked.
			updateTimer();
			break;
		case 60:
			// The engine reports a raw scan code, which keyMap matches against Android key codes.
			int scanCode = SystemUtils.readIntLE(data, 0);
			
			// While a window listener is set, HOME, POWER and ENDCALL post message 102. Without a
			// listener, only the configured hot key opens the window.
			if(listener != null)
			{
				if(keyMap.hasMapping(scanCode, KeyEvent.KEYCODE_HOME) ||
					keyMap.hasMapping(scanCode, KeyEvent.KEYCODE_POWER) ||
					keyMap.hasMapping(scanCode, KeyEvent.KEYCODE_ENDCALL))
				{
					listener.sendEmptyMessage(102);
				}
			} else if(keyMap.hasMapping(scanCode, hotKeyCode)) {
				showWindow();
			}
			break;
		}
		
		if(listener != null)
		{
			Message message = new Message();
			message.what = 100;
			message.arg1 = type;
			message.obj = data;
			listener.handleMessage(message);
		}
	}
	
	/**
	 * Reads a file written by exportFile. The first line must equal packageName, otherwise an
	 * exception carrying the localized wrong-package text is thrown. In values mode, each entry is
	 * sent to the engine as a 0x2F add packet, like addAddress. Otherwise, each entry is stored
	 * locally as a candidate with value 0 and its description.
	 */
	public final void importFile(Context context, String source)
	{
		BufferedReader reader = null;
		try
		{
			if(state.useValues &&
					(state.values.size() == 0 ? true : false))
			{
				// Reached only when no values are listed. The clear packet 0x31 is then sent only
				// if the engine reported a nonzero count.
				int total = state.values.size();
				total = total == 0 ? state.count : total;
				if(total > 0)
				{
					byte[] packet = { 0x31 };
					write(packet, packet.length);
				}
			}
			reader = new BufferedReader(new FileReader(source));
			String line = reader.readLine();
			if(line == null)
			{
				reader.close();
				// An empty file has no package line and is rejected.
				throw new Exception("No package name!");
			}
			line = line.trim();
			if(!packageName.equals(line))
			{
				reader.close();
				throw new Exception(context.getString(R.string.str_wrong_package));
			}
			while((line = reader.readLine()) != null)
			{
				line = line.trim();
				// Lines shorter than 10 characters after trimming are skipped. "3:00001A2B" is
				// exactly 10 characters and is accepted with an empty description.
				if(line.length() >= 10)
				{
					// Fetch entry's type.
					int type =
						(int) SystemUtils.parseHexLong(line.substring(0, 1));
					// Fetch entry's address.
					int address =
						(int) SystemUtils.parseHexLong(line.substring(2, 10));
					if(state.useValues)
					{
						byte[] packet = new byte[6];
						packet[0] = 0x2F;
						SystemUtils.writeIntLE(packet, 1, address);
						packet[5] = (byte) type;
						
						write(packet, packet.length);
					} else {
						// Fetch entry's description.
						String description = "";
						if(line.length() > 11)
						{
							description = line.substring(11).trim();
						}
						// Add to list.
						state.putCandidate(
							address, 0L, type, false, description, 0);
					}
				}
			}
			reader.close();
		}
		catch(Throwable error)
		{
			// The file is closed before the error leaves.
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException ignored)
				{
				}
			}
			// rethrow passes the original throwable, checked or not, to the caller even though no
			// throws clause is declared.
			throw rethrow(error);
		}
	}

	/**
	 * Synchronized like write. A null listener means the window closed: search mode is left first,
	 * then the pid packet 0x1F is sent in every case.
	 */
	public final synchronized void setListener(Handler listener)
	{
		this.listener = listener;
		if(this.listener == null)
		{
			stopSearching();
		}
		byte[] packet = new byte[5];
		packet[0] = 0x1F;
		SystemUtils.writeIntLE(packet, 1, Process.myPid());

		write(packet, packet.length);
		
		if(this.listener == null)
		{
			Timer timer = new Timer();
			// With no window, a PingTask runs on a new Timer, first after 500 ms and then every
			// 1000 ms.
			timer.schedule(new PingTask(this, timer), 500L, 1000L);
		}
	}

	@Override
	public final void onConnected(OutputStream stream)
	{
		// From now on, write sends packets; message 101 tells an open window that the link is up.
		connected = true;
		this.stream = stream;
		if(listener != null)
		{
			listener.sendEmptyMessage(101);
		}
	}
	
	@Override
	public final void onConnectFailed()
	{
		Message message = Message.obtain();
		// arg1 carries a string resource id for the window to show.
		message.what = 104;
		message.arg1 = R.string.str_not_rooted;
		
		// With the window closed there is nobody to tell.
		if(listener != null)
		{
			listener.sendMessage(message);
		}
	}

	/**
	 * Builds one char from each byte by a plain cast and hands the text to
	 * EngineLauncher.encodeFile. If that returns data, it is sent under 0x2D; the length field
	 * counts the whole packet, so 20 encoded bytes give 25. The pid packet 0x1F always follows.
	 */
	public final void sendFile(String name, byte[] source)
	{
		String content = "";
		for(int i = 0; i < source.length; i++)
		{
			char c = (char) source[i];
			
			content += c;
		}
		
		byte[] data = EngineLauncher.encodeFile(name, content);
		if(data != null)
		{
			byte[] buffer = new byte[5 + data.length];
			buffer[0] = 0x2D;
			SystemUtils.writeIntLE(buffer, 1, buffer.length);
			for(int i = 0; i < data.length; i++)
			{
				buffer[i + 1 + 4] = data[i];
			}
			write(buffer, buffer.length);
		}
		
		byte[] packet = new byte[5];
		packet[0] = 0x1F;
		SystemUtils.writeIntLE(packet, 1, Process.myPid());

		write(packet, packet.length);
	}
	
	/**
	 * Answers reply 45: the payload names an entry of the package file apk, which is read and sent
	 * back. Nothing is sent when the entry cannot be read.
	 */
	public final void processSource(String apk, byte[] data)
	{
		int length = 0;
		// The entry name runs up to the first zero byte, or to the end when there is none. For
		// example, "a.txt", a zero byte, then "xyz" gives "a.txt".
		while(length < data.length && data[length] != 0)
		{
			length++;
		}
		String name = new String(data, 0, length);
		byte[] content = SystemUtils.readZipEntry(apk, name);
		if(content != null)
		{
			sendFile(name, content);
		}
	}
	
	public final synchronized void dumpRanges(
		String path, int[] starts, int[] ends)
	{
		// The length field counts encoded bytes in the platform default charset, not characters.
		byte[] temp = path.getBytes();
		// Layout is opcode, path length, path bytes, pair count, then start/end pairs. For
		// example, path "ab" with 2 pairs gives 5 + 2 + 4 + 16 = 27 bytes. ends must be at least
		// as long as starts.
		byte[] buffer = new byte[5 + temp.length + 4 + starts.length*8];
		buffer[0] = 0x3D;
		SystemUtils.writeIntLE(buffer, 1, temp.length);
		System.arraycopy(temp, 0, buffer, 5, temp.length);
		int index = 5 + temp.length;
		SystemUtils.writeIntLE(buffer, index, starts.length);
		index += 4;
		for(int i = 0; i < starts.length; i++)
		{
			SystemUtils.writeIntLE(buffer, index, starts[i]);
			index += 4;
			SystemUtils.writeIntLE(buffer, index, ends[i]);
			index += 4;
		}
		write(buffer, buffer.length);
	}

	/**
	 * Sends 0x38 with sub-byte 0, a little-endian name count, then each name in descriptor form.
	 * For example, "java.lang.String" (16 bytes) becomes length byte 18 followed by
	 * "Ljava/lang/String;".
	 */
	public final void requestClasses(ArrayList names) throws IOException
	{
		ByteArrayOutputStream outputStream =
			new ByteArrayOutputStream(1024);
		outputStream.write((byte) 0x38);
		outputStream.write(0);
		int size = names.size();
		outputStream.write((byte) (0x000000FF & size));
		outputStream.write((byte) (0x000000FF & (size >> 8)));
		outputStream.write((byte) (0x000000FF & (size >> 16)));
		outputStream.write((byte) (0x000000FF & (size >> 24)));
		for(String name : (ArrayList<String>) names)
		{
			byte[] temp = name.getBytes();
			int limit = temp.length;
			for(int i = 0; i < limit; i++)
			{
				if(temp[i] == 0x2E)
				{
					temp[i] = 0x2F;
				}
			}
			// The length goes out as a single byte; write(int) keeps only its low 8 bits.
			outputStream.write(temp.length + 2);
			outputStream.write((byte) 0x4C);
			outputStream.write(temp);
			outputStream.write((byte) 0x3B);
		}
		byte[] buffer = outputStream.toByteArray();
		write(buffer, buffer.length);
		outputStream.close();
	}

	@Override
	public final void unionSearch(int[] array)
	{
		// The array holds (value, type) pairs and ends with one trailing int. At most 8 pairs are
		// sent. For example, 5 ints give 2 pairs plus array[4], in a packet of 2 + 10 + 4 = 16
		// bytes.
		int select = array.length / 2;
		select = select <= 8 ? select : 8; // cap at eight selection points
		byte[] buffer = new byte[2 + select * 5 + 4];
		buffer[0] = 0x28;
		buffer[1] = (byte) select;
		int index = 2;
		for(int i = 0; i < select; i++)
		{
			SystemUtils.writeIntLE(buffer, index, array[i * 2]);
			index += 4;
			buffer[index] = (byte) array[i * 2 + 1];
			index++;
		}
		SystemUtils.writeIntLE(buffer, index, array[array.length - 1]);

		write(buffer, buffer.length);
	}

	/**
	 * Synchronized so that packets from the window, Handler and timer threads never interleave on
	 * the stream. With no stream yet, nothing is sent and false is returned. Any failure while
	 * writing or flushing ends the whole process with System.exit(0).
	 */
	final synchronized boolean write(byte[] buffer, int limit)
	{
		boolean writable = true;

		if(stream == null)
		{
			writable = false;
		} else {
			try
			{
				stream.write(buffer, 0, limit);
				stream.flush();
			} catch(Throwable error) {
				System.exit(0);
			}
		}

		return writable;
	}
	
	public final int getNextItemNumber()
	{
		return nextItemNumber;
	}

	/**
	 * Sets every result to the same value with a 0x33 packet of 9-byte records (address, type
	 * byte, value), in the same layout that run uses for frozen entries. The length field counts
	 * the whole packet, so 3 candidates give 5 + 27 = 32 bytes. In values mode, nothing is sent
	 * when no values are listed; in list mode, nothing is sent when there are no candidates.
	 */
	public final void writeAllValues(int value)
	{
		int size = 0;
		
		if(state.useValues)
		{
			boolean result =
				state.values.size() == 0 ? true : false;
			
			if(!result)
			{
				size = state.values.size();
				size = size == 0 ? state.count : size;
			} else {
				return;
			}
		} else {
			size = state.candidates.size();
			
			if(size <= 0)
			{
				return;
			}
		}
		
		byte[] data = new byte[5 + size*(1 + 4 + 4)];
		data[0] = 0x33;
		SystemUtils.writeIntLE(data, 1, data.length);
		int index = 5;
		for(int i = 0; i < size; i++)
		{
			int address;
			int type;
			if(state.useValues)
			{
				MemoryValue current = i >= state.values.size()
					? null : state.values.get(i);
				
				address = current.address;
				type = current.type;
			} else {
				MemoryEntry entry = i >= state.candidates.size()
					? null : state.candidates.get(i);
				
				address = entry.address;
				type = entry.type;
			}
			SystemUtils.writeIntLE(data, index, address);
			index += 4;
			data[index] = (byte) type;
			index++;
			SystemUtils.writeIntLE(data, index, value);
			index += 4;
		}
		write(data, data.length);
	}

	@Override
	public final void addAddress(int address, int type)
	{
		// Sends a 6-byte packet: 0x2F, address, type byte. importFile sends the same packet in
		// values mode.
		byte[] buffer = new byte[6];
		buffer[0] = 0x2F;

		SystemUtils.writeIntLE(buffer, 1, address);
		buffer[5] = (byte) type;

		write(buffer, buffer.length);
	}

	/**
	 * Sends a 13-byte packet: 0x3A, parent address, index, length.
	 */
	public final void requestElements(int parentAddress, int index, int length)
	{
		byte[] buffer = new byte[13];
		buffer[0] = 0x3A;
		SystemUtils.writeIntLE(buffer, 1, parentAddress);
		SystemUtils.writeIntLE(buffer, 5, index);
		SystemUtils.writeIntLE(buffer, 9, length);
		write(buffer, buffer.length);
	}
	
	/**
	 * Each char is sent as its low 8 bits. The length field counts the whole packet, so "abc"
	 * gives 8.
	 */
	public final void sendFuzzyBufferPath(String name)
	{
		byte[] buffer = new byte[5 + name.length()];
		buffer[0] = 0x23;
		SystemUtils.writeIntLE(buffer, 1, buffer.length);
		for(int i = 0; i < name.length(); i++)
		{
			buffer[5 + i] = (byte) name.charAt(i);
		}

		write(buffer, buffer.length);
	}

	public final void removeResult(int index)
	{
		// Sends 0x2E with a result index; removeResultAt sends 0x30 with an address instead.
		byte[] buffer = new byte[5];

		buffer[0] = 0x2E;

		SystemUtils.writeIntLE(buffer, 1, index);

		write(buffer, buffer.length);
	}

	@Override
	public final void fuzzySearch(int code, int types)
	{
		// Same bracketing as exactSearch. Search mode is only restored when this call
		// changed it.
		final boolean wasSearching = searching;
		
		if(!wasSearching)
		{
			ensureSearching();
		}
		
		// code and types are each cut to a single byte.
		byte[] buffer = new byte[3];
		buffer[0] = 0x27;
		buffer[1] = (byte) code;
		buffer[2] = (byte) types;

		write(buffer, buffer.length);
		
		if(!wasSearching && searching)
		{
			stopSearching();
		}
	}

	/**
	 * Same layout as sendFuzzyBufferPath, under opcode 0x25.
	 */
	public final void sendWritableDir(String name)
	{
		byte[] buffer = new byte[5 + name.length()];
		buffer[0] = 0x25;
		SystemUtils.writeIntLE(buffer, 1, buffer.length);
		for(int i = 0; i < name.length(); i++)
		{
			buffer[5 + i] = (byte) name.charAt(i);
		}

		write(buffer, buffer.length);
	}

	public final boolean isConnected()
	{
		return connected;
	}

	/**
	 * Keeps the freeze loop running exactly while at least one candidate is frozen. It starts the
	 * loop when a frozen entry exists and the loop is idle, and stops it when none is left.
	 */
	public final void updateTimer()
	{
		MemoryResults data = state;
		
		boolean result = false;
		
		int total = data.candidates.size();
		for(int i = 0; i < total; i++)
		{
			MemoryEntry entry = data.candidates.get(i);
			
			if(entry.frozen)
			{
				result = true;
				break;
			}
		}
		
		if(scheduled && !result)
		{
			scheduled = false;
			// Removing the pending callback stops run from firing or reposting again.
			handler.removeCallbacks(this);
		} else if(!scheduled && result) {
			scheduled = true;
			// A run that cleared scheduled has already reposted itself: one chain only.
			handler.removeCallbacks(this);
			handler.postDelayed(this, interval);
		}
	}

	public final void removeResultAt(int address)
	{
		byte[] buffer = new byte[5];
		buffer[0] = 0x30;
		SystemUtils.writeIntLE(buffer, 1, address);
		write(buffer, buffer.length);
	}

	/**
	 * Sends a 9-byte packet: 0x42, low bound, high bound. filterAddresses uses the same layout
	 * under 0x43.
	 */
	public final void filterValues(int low, int high)
	{
		byte[] buffer = new byte[9];
		buffer[0] = 0x42;
		SystemUtils.writeIntLE(buffer, 1, low);
		SystemUtils.writeIntLE(buffer, 5, high);
		write(buffer, buffer.length);
	}

	/**
	 * Called for reply 30. The engine is told of the new item with the single byte 0x35.
	 */
	public final void addItem(String name)
	{
		items.add(name);
		nextItemNumber++;

		byte[] buffer = new byte[1];
		buffer[0] = 0x35;
		write(buffer, buffer.length);
	}

	public final String getLabel()
	{
		return label;
	}

	/**
	 * Sends 0x22 with the limit as a little-endian int.
	 */
	public final void setResultLimit(int limit)
	{
		byte[] buffer = new byte[5];
		buffer[0] = 0x22;
		SystemUtils.writeIntLE(buffer, 1, limit);
		write(buffer, buffer.length);
	}

	public final void filterAddresses(int low, int high)
	{
		byte[] buffer = new byte[9];
		buffer[0] = 0x43;
		SystemUtils.writeIntLE(buffer, 1, low);
		SystemUtils.writeIntLE(buffer, 5, high);
		write(buffer, buffer.length);
	}

	/**
	 * Writes the package name line, then one writeLine per entry. In values mode, only the listed
	 * values are written, with empty descriptions, and nothing when none are listed. In list mode,
	 * each candidate is written with its description.
	 */
	public final void exportFile(String target)
		throws IOException
	{
		BufferedWriter writer =
			new BufferedWriter(new FileWriter(target));
		// The file is closed on every way out.
		try
		{
			// Write package name.
			writer.write(packageName);
			writer.newLine();
		
			if(state.useValues)
			{
				boolean result =
					state.values.size() == 0 ? true : false;
			
				if(!result)
				{
					int total = state.values.size();
					total = total == 0 ? state.count : total;
					for(int i = 0; i < total; i++)
					{
						MemoryValue value = i >= state.values.size()
							? null : state.values.get(i);
						writeLine(writer, value.type, value.address, "");
					}
				}
			} else {
				int total = state.candidates.size();
				for(int i = 0; i < total; i++)
				{
					MemoryEntry entry = i >= state.candidates.size()
						? null : state.candidates.get(i);
					writeLine(
						writer, entry.type, entry.address, entry.description);
				}
			}
		
			writer.flush();
		}
		finally
		{
			writer.close();
		}
	}

	public final String getPackageName()
	{
		return packageName;
	}

	public final void setSearchMode(int searchMode)
	{
		// The mode is kept locally and also sent as 0x24 with the mode as an int.
		this.searchMode = searchMode;
		byte[] buffer = new byte[5];
		buffer[0] = 0x24;
		SystemUtils.writeIntLE(buffer, 1, searchMode);
		write(buffer, buffer.length);
	}

	public final void sendText(String text)
	{
		if(text.length() > 0)
		{
			try
			{
				// Unlike sendFuzzyBufferPath, the length here counts only the UTF-8 payload. Empty text sends
				// nothing, and encoding errors are ignored.
				byte[] buffer = text.getBytes("UTF-8");
				byte[] data = new byte[5 + buffer.length];
				data[0] = 0x2C;
				SystemUtils.writeIntLE(data, 1, buffer.length);
				for(int i = 0; i < buffer.length; i++)
				{
					data[5 + i] = buffer[i];
				}
				write(data, data.length);
			} catch(Throwable error) {
			}
		}
	}

	public final MemoryAccessor getAccessor()
	{
		return accessor;
	}

	/**
	 * Sends 0x3E with the address.
	 */
	public final void requestPage(int address)
	{
		byte[] buffer = new byte[5];
		buffer[0] = 0x3E;
		SystemUtils.writeIntLE(buffer, 1, address);
		write(buffer, buffer.length);
	}
	
	@Override
	public final void refresh()
	{
		// The same one-byte 0x2A request that requestMore and the refresh replies send in values
		// mode.
		byte[] buffer = new byte[1];
		buffer[0] = 0x2A;
		write(buffer, buffer.length);
	}

	public final void setHotKey(int keyCode)
	{
		hotKeyCode = keyCode;
	}

	public final void clearResults()
	{
		// The same 0x31 packet that importFile sends before adding addresses.
		byte[] buffer = new byte[1];
		buffer[0] = 0x31;
		write(buffer, buffer.length);
	}
	
	/**
	 * Sends 0x36 with an item index; reply 30 and switchToCurrentItem send the same packet.
	 */
	public final void switchItem(int index)
	{
		byte[] buffer = new byte[5];
		buffer[0] = 0x36;
		SystemUtils.writeIntLE(buffer, 1, index);
		write(buffer, buffer.length);
	}

	@Override
	public final void refreshStored()
	{
		// Re-sends the candidate list as 5-byte records (address, type byte) under 0x32. The
		// length field counts the whole packet, so 2 candidates give 15. Nothing is sent when the
		// list is empty.
		int total = state.candidates.size();
		
		if(total > 0)
		{
			byte[] buffer = new byte[5 + total*5];
			buffer[0] = 0x32;
			SystemUtils.writeIntLE(buffer, 1, buffer.length);
			int index = 5;
			for(int i = 0; i < total; i++)
			{
				MemoryEntry entry = i >= state.candidates.size()
					? null : state.candidates.get(i);
				SystemUtils.writeIntLE(buffer, index, entry.address);
				index += 4;
				buffer[index] = (byte) entry.type;
				index++;
			}
			write(buffer, buffer.length);
		}
	}

	public final void removeItem(int index)
	{
		// Removal is by index, and an index outside the list throws before any packet is sent.
		items.remove(index);
		// Keeps position inside the list. For example, 3 items at position 2 with item 0 removed
		// leave 2 items and position 1. Removing the only item leaves position at -1.
		if(position >= items.size())
		{
			position = items.size() - 1;
		}

		byte[] buffer = new byte[5];
		buffer[0] = 0x37;
		SystemUtils.writeIntLE(buffer, 1, index);
		write(buffer, buffer.length);
	}

	/**
	 * Sends the single byte 0x3F.
	 */
	public final void requestMaps()
	{
		byte[] buffer = new byte[1];
		buffer[0] = 0x3F;
		write(buffer, buffer.length);
	}

	/**
	 * Sends 0x41 with the types cut to one byte.
	 */
	public final void filterTypes(int types)
	{
		byte[] buffer = new byte[2];
		buffer[0] = 0x41;
		buffer[1] = (byte) types;
		write(buffer, buffer.length);
	}

	public final boolean isAdStageSent()
	{
		return adStageSent;
	}
	
	public final int getPosition()
	{
		return position;
	}
	
	public final void switchToCurrentItem()
	{
		// Re-selects the item at the position last reported by reply 54 or clamped by removeItem.
		int value = position;
		byte[] buffer = new byte[5];
		buffer[0] = 0x36;
		SystemUtils.writeIntLE(buffer, 1, value);
		write(buffer, buffer.length);
	}

	public final List<String> getItems()
	{
		return items;
	}

	/**
	 * Does nothing until connected. The first process in the adapter list becomes the target: if
	 * its pid differs from currentId, the writable directory is sent first and a new search starts
	 * on it. Search mode is then entered and the service is asked to show the window. The window
	 * is shown even when the list is empty.
	 */
	public final void showWindow()
	{
		if(connected)
		{
			ProcessListAdapter adapter =
				new ProcessListAdapter(context, true);
			if(adapter.getCount() > 0)
			{
				int pid = (int) adapter.getItemId(0);
				if(pid != currentId)
				{
					sendWritableDir(EngineLauncher.chooseWritableDir(context));
					ProcessInfo info = (ProcessInfo) adapter.getItem(0);
					startSearch(pid, info.label, info.processName);
				}
				ensureSearching();
			}
			EngineLauncher.startServiceWith(context, "show_window", null);
		}
	}
	
	public final void requestMore()
	{
		if(state.dirty)
		{
			if(state.useValues)
			{
				byte[] buffer = new byte[1];
				buffer[0] = 0x2A;
				write(buffer, buffer.length);
			} else {
				refreshStored();
			}
		}
	}

	/**
	 * Opens search mode with 0x20 01 only when the results are dirty and search mode is not
	 * already open. When the results are not dirty, the flag is just cleared and nothing is sent.
	 */
	public final void ensureSearching()
	{
		if(state.dirty)
		{
			if(!searching)
			{
				byte[] buffer = new byte[2];
				buffer[0] = 0x20;
				buffer[1] = 0x01;
				write(buffer, buffer.length);
				searching = true;
			}
		} else {
			searching = false;
		}
	}

	/**
	 * Posted to handler by updateTimer. It reposts itself before doing any work, so the period
	 * holds while scheduled stays true. It then re-sends each frozen entry's stored value with the
	 * same 0x33 layout as writeAllValues.
	 */
	@Override
	public final void run()
	{
		if(scheduled)
		{
			handler.postDelayed(this, interval);
		}
		
		MemoryResults data = state;
		
		int frozenTotal = 0;
		int total = data.candidates.size();
		for(int i = 0; i < total; i++)
		{
			MemoryEntry entry = data.candidates.get(i);
			
			if(entry.frozen)
			{
				frozenTotal++;
			}
		}
		if(frozenTotal > 0)
		{
			int size = state.candidates.size();
			
			byte[] buffer = new byte[5 + frozenTotal*(1 + 4 + 4)];
			buffer[0] = 0x33;
			SystemUtils.writeIntLE(buffer, 1, buffer.length);
			int index = 5;
			int entries = 0;
			for(int i = 0; i < size; i++)
			{
				MemoryEntry entry = i >= state.candidates.size()
					? null : state.candidates.get(i);
				
				if(entry.frozen)
				{
					SystemUtils.writeIntLE(buffer, index, entry.address);
					index += 4;
					buffer[index] = (byte) entry.type;
					index++;
					SystemUtils.writeIntLE(buffer, index, (int) entry.value);
					index += 4;
					entries++;
				}
			}
			// The packet goes out only if the second pass found as many frozen entries as the
			// first pass counted.
			if(entries == frozenTotal)
			{
				write(buffer, buffer.length);
			}
		} else {
			// Cancel periodic updates.
			scheduled = false;
		}
	}

	/**
	 * Sends 0x20 00 only when the results are dirty and search mode is open. When dirty but not
	 * searching, it returns at once; when not dirty, it just clears the flag.
	 */
	public final void stopSearching()
	{
		if(state.dirty)
		{
			if(!searching)
			{
				return;
			}
			byte[] buffer = new byte[2];
			buffer[0] = 0x20;
			buffer[1] = 0x00;
			write(buffer, buffer.length);
		}
		searching = false;
	}

	/**
	 * Search mode is left before 0x21 is sent.
	 */
	public final void cancel()
	{
		stopSearching();

		byte[] buffer = new byte[1];
		buffer[0] = 0x21;

		write(buffer, buffer.length);
	}

	public final boolean isSearching()
	{
		return searching;
	}

	// Rethrows any throwable without declaring checked exceptions.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
		throws T
	{
		// The cast is erased at run time, so the original throwable leaves unchanged. The
		// RuntimeException return type lets callers write throw rethrow(e).
		throw (T) thrown;
	}

}
