/*
 * Wraps a MINA IoBuffer as a cursor-based writer and reader for binary messages. Constructors size
 * the buffer to a string, JSON text or byte array and write it in. Put methods append at the
 * current position and get methods read from it, so after building a message the caller must
 * rewind or setPosition before reading. Strings go in as fixed-width padded fields or as
 * whole-buffer text, integers in the buffer's order or in explicit byte orders, and a free state
 * value and padding byte are kept alongside.
 */
package m.client.android.library.core.common;

import java.io.Serializable;

import m.client.android.library.core.utils.ByteUtils;
import m.client.android.library.core.utils.PLog;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONObject;

public class DataHandler implements Cloneable, Serializable {
	/**
	 * 0:head, 1:body, 2:tail, 3:all
	 */
	public final static short STATE_HEAD = 0;
	public final static short STATE_BODY = 1;
	public final static short STATE_TAIL = 2;
	public final static short STATE_ALL = 3;
	
	public final static short DIRECTION_LEFT = 0;
	public final static short DIRECTION_RIGHT = 1;
	
	public final static byte   PADDIDING =  0x20; // " "
	
	public final static short DATA_TYPE_BIN  = 0;
	public final static short DATA_TYPE_JSON = 1;
	
	private final static long serialVersionUID = -940833727168119141L;	

	/**
	 * Charset for the putString and getString defaults; only the (size, encode) constructor
	 * changes it.
	 */
	private String DEFAULT_ENCODING = "UTF-8";
	
	private IoBuffer data  = null;
	private byte padding = PADDIDING;
	
	private int    state = 0; 
	
	/**
	 * A size of zero or less leaves data null until setBytes supplies a buffer.
	 */
	public DataHandler(int size) {
		if(size > 0) {
			data = IoBuffer.allocate(size);
		}
	}

	public DataHandler(int size, String encode) {
		if(size> 0) {
			data = IoBuffer.allocate(size);
		}
		DEFAULT_ENCODING = encode;
	}
	
	/**
	 * Sizes the buffer with the platform default charset, the same one setString(String) encodes
	 * with, so the bytes fill it exactly; the position ends at the end, not at 0.
	 */
	public DataHandler(String value) {
		int size = value.getBytes().length;
		if(size > 0) {
			data = IoBuffer.allocate(size);
		}

		setString(value);		
	}
	
	/**
	 * An unsupported encoding throws before allocation, so it is logged and data stays null.
	 */
	public DataHandler(String value, String encoding) {
		try {
			int size = value.getBytes(encoding).length;
			if(size > 0) {
				data = IoBuffer.allocate(size);
			}
			
			setString(value, encoding);
		} catch (Exception ex) {
			PLog.printTrace(ex);
		}
	}
	
	public DataHandler(JSONObject obj) {
		int size = obj.toString().getBytes().length;
		if(size > 0) {
			data = IoBuffer.allocate(size);
		}

		setString(obj.toString());		
	}
	
	public DataHandler(JSONObject obj, String encoding) {	
		try {
			int size = obj.toString().getBytes(encoding).length;
			if(size > 0) {
				data = IoBuffer.allocate(size);
			}

			setString(obj.toString(), encoding);		
		} catch (Exception ex) {
			PLog.printTrace(ex);
		}		
	}
	
	public DataHandler(byte[] value) {
		int size = value.length;
		if(size > 0) {
			data = IoBuffer.allocate(size);
		}
	
		setBytes(value);
	}
	
	/**
	 * Replaces the buffer with a new one exactly the size of value, leaving the position at its
	 * end; an empty array keeps the old buffer.
	 */
	public void setBytes(byte[] value) {
		int size = value.length;
		
		if(size > 0) {
			if(data != null) {
				data = null;				
			}

			data = IoBuffer.allocate(size);
			data.put(value);
		}		
	}
	
	public void putByte(byte value)	{
		data.put(value);
	}
	
	public void putBytes(byte[] value) {
		data.put(value);
	}
	
	public void putBytes(byte[] value, int offset, int length) {
		data.put(value, offset, length);
	}
	
	/**
	 * Returns 0 once nothing remains, which a caller cannot tell apart from a stored zero byte.
	 */
	public byte getByte() {
		if(data.hasRemaining()) {
			return data.get();
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns null if nothing remains; otherwise reads exactly length bytes.
	 */
	public byte[] getBytes(int length) {
		byte[] value = new byte[length];
		if(data.hasRemaining()) {
			data.get(value);
		} else {
			return null;
		}
		
		return value;
	}
	
	public byte[] array() {
		return data.array();
	}
	
	/**
	 * Copies from the backing array by absolute offset without moving the position.
	 */
	public byte[] getSubBytes(int offset, int length) {
		byte[] value = new byte[length];
		
		System.arraycopy(data.array(), offset, value, 0, length);
		
		return value;
	}
	
	public void putShort(short value) {
		data.putShort(value);
	}
	
	public short getShort() {
		return data.getShort();
	}
	
	public void putInt(int value) {
		data.putInt(value);
	}
	
	public int getInt() {
		return data.getInt();
	}
	
	/**
	 * Writes big-endian by hand whatever the buffer's order: 0x01020304 becomes 01 02 03 04, and
	 * getIntB reassembles it the same way.
	 */
	public void putIntB(int value) {	
		byte b1 = (byte) ((value & 0xFF000000) >> 24);
		byte b2 = (byte) ((value & 0x00FF0000) >> 16);
		byte b3 = (byte) ((value & 0x0000FF00) >> 8);
		byte b4 = (byte) (value & 0x000000FF);
			
		data.put(b1);
		data.put(b2);
		data.put(b3);
		data.put(b4);
	}
	
	public int getIntB() {
		int b1 = (data.get() & 0xFF) << 24;
		int b2 = (data.get() & 0xFF) << 16;
		int b3 = (data.get() & 0xFF) << 8;
		int b4 = (data.get() & 0xFF);
				
		return  (b1 + b2 + b3 + b4);
	}
	
	/**
	 * Writes little-endian, low byte first: 0x0102 becomes 02 01 followed by six zero bytes;
	 * getLong reads back in the same order.
	 */
	public void addLong(long value){ 
		data.put((byte)(value&0xFF)); 
		data.put((byte)(value>>8&0xFF)); 
		data.put((byte)(value>>16&0xFF)); 
		data.put((byte)(value>>24&0xFF));
		data.put((byte)(value>>32&0xFF)); 
		data.put((byte)(value>>40&0xFF)); 
		data.put((byte)(value>>48&0xFF)); 
		data.put((byte)(value>>56&0xFF));
	}

	public long getLong() {
		long b1 = (data.get() &0xFFL);
		long b2 = (data.get() &0xFFL)<<8;
		long b3 = (data.get() &0xFFL)<<16;
		long b4 = (data.get() &0xFFL)<<24;
		long b5 = (data.get() &0xFFL)<<32;
		long b6 = (data.get() &0xFFL)<<40;
		long b7 = (data.get() &0xFFL)<<48;
		long b8 = (data.get() &0xFFL)<<56;	
	
		return  b1 + b2 + b3 + b4 + b5 + b6 + b7 + b8;
	}
	
	public void setPadding(byte ch) {
		padding = ch;
	}
	
	public byte getPadding() {
		return padding;
	}
	
	public void putString(String value, int length) {
		putString(value, length, DEFAULT_ENCODING, padding);

	}
	
	public void putString(String value, int length, byte ch) {
		putString(value, length, DEFAULT_ENCODING, ch);
	}
	
	public void putString(String value, int length, String encoding) {
		putString(value, length, encoding, padding);
	}

	/**
	 * Writes a fixed-width field of exactly length bytes, truncating longer text or filling with
	 * ch: "AB" with length 4 and a space pad gives 41 42 20 20. A bad encoding is logged and
	 * writes nothing.
	 */
	public void putString(String value, int length, String encoding, byte ch) {
		try {
			byte[] tmp = value.getBytes(encoding);
			
			for(int i=0;i<length;i++ ) {
				if(i < tmp.length) {
					data.put(tmp[i]);	
				} else {
					data.put(ch);
				}
			}
		} catch (Exception ex) {
			PLog.printTrace(ex);
		}
	}
	
	/**
	 * Clears and refills the existing buffer from position 0, so the encoded bytes must fit its
	 * capacity; an empty string leaves it unchanged.
	 */
	public void setString(String value) {
		byte[] val_byte = value.getBytes();
		if(val_byte.length>0) {
			if(data != null) {
				data.clear();
			}
			
			data.put(val_byte);
		}
	}
	
	public void setString(String value, String encoding) {
		try {
			byte[] val_byte = value.getBytes(encoding);
			if(val_byte.length > 0) {
				if(data != null) {
					data.clear();
				}
				data.put(val_byte);
			}
		} catch (Exception ex) {
			PLog.printTrace(ex);
		}		
	}

	public String getString(int length) {
		return getString(length, DEFAULT_ENCODING);
	}
	
	/**
	 * Reads the smaller of length and the remaining bytes: with 3 remaining and length 5, only 3
	 * are decoded. A decoding failure is logged and yields an empty string.
	 */
	public String getString(int length, String encoding) {
		byte[] tmp = null;
		
		if(data.remaining() > length) {
			tmp = new byte[length];
		} else {
			if(length > 0) {
				tmp = new byte[data.remaining()];
			}
		}
		
		data.get(tmp);			
		
		String result = "";
		try {
			result = new String(tmp, encoding);			
		} catch(Exception ex) {
			PLog.printTrace(ex);
		}
		
		return result;		
	}
	
	public String getAllString() {
		return getAllString(DEFAULT_ENCODING);
	}

	/**
	 * Rewinds and decodes from 0 to the limit regardless of the current position, leaving the
	 * position at the limit.
	 */
	public String getAllString(String encoding) {
		byte[] tmp = new byte[data.limit()];			
		
		data.rewind();
		data.get(tmp);			
		
		String result = "";
		try {
			result = new String(tmp, encoding);			
		} catch(Exception ex) {
			PLog.printTrace(ex);
		}
		
		return result;		
	}
	
	public String getStringAfterAll() {
		return getStringAfterAll(DEFAULT_ENCODING);
	}

	/**
	 * Decodes from the current position to the limit, consuming those bytes.
	 */
	public String getStringAfterAll(String encoding) {
		if(!data.hasRemaining()) {
			return "";
		}
		
		byte[] tmp = new byte[data.remaining()];			
		
		data.get(tmp);			
		
		String result = "";
		try {
			result = new String(tmp, encoding);			
		} catch(Exception ex) {
			PLog.printTrace(ex);
		}
		
		return result;		
	}	
	
	
	public IoBuffer getBuffer() {
		return data;
	}
	
	/**
	 * Returns the limit, which after allocation or clear is the full capacity rather than the
	 * count of bytes written.
	 */
	public int length() {
		return data.limit();
	}
	
	/**
	 * 남은 데이터를 알려준다. current pointent to limit
	 */
	public int remainLength() {
		return data.remaining();
	}
	
	/**
	 * current position 을 변경한다.
	 */
	public void setPosition(int position) {
		data.position(position);
	}
	
	/**
	 * '현재' position 을 반환한다.
	 */
	public int   getPosition() {
		return data.position();
	}
	
	
	public void rewind() {
		data.rewind();
	}
	
	public void clear() {
		data.clear();
	}
	
	/**
	 * A skip past the limit is ignored and the position does not move.
	 */
	public void skip(int n) {
		if(data.position()+n > data.limit()) {
			return;
		}
			
		data.skip(n);
	}	

	public boolean hasRemaining() {
		return data.hasRemaining();		
	}
	
	/**
	 * Because getAllString rewinds and reads, calling toString moves the position to the limit.
	 */
	public String toString() {
		return getAllString();
	}
	
	public String toString(String encoding) {
		return getAllString(encoding);
	}
	
	public String toHexString() {
		return ByteUtils.toHexString(data.array());
	}
	
	public String toHexString(byte[] b, int offset, int length) {
		return ByteUtils.toHexString(b, offset, length);
	}
	
	/**
	 * The value is only stored; no method here reads it.
	 */
	public void setState(int state) {
		this.state = state;
	}
	
	public int getState() {
		return state;
	}
}
