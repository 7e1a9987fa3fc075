/*
 * Replacement for a library class, written from this project's callers (not the original library).
 * Append-only writer of a binary image that records an XML element per field (the value as text).
 * Multi-byte fields are little-endian when the constructor flag is true (big-endian otherwise);
 * values are truncated to the field width (two's complement). While a length field is registered
 * with addSizeCounter, every byte appended adds to its value, which is back-patched into its bytes
 * and its XML text; several counters may be active at once.
 */
package binTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

public class BinWriter extends XmlExporter {

	private final boolean _littleEndian;
	private byte[] _data = new byte[256];
	private int _size = 0;
	private final ArrayList<Common.Field> _counters = new ArrayList<Common.Field>();

	public BinWriter(boolean littleEndian) {
		this(littleEndian, "Root");
	}

	public BinWriter(boolean littleEndian, String rootName) {
		super(rootName);
		_littleEndian = littleEndian;
	}

	/** Container element only; writes no bytes. */
	public Common.Field writeNewField(String name, Element parent) {
		Common.Field f = new Common.Field();
		f.xmlElement = addElement(name, null, parent);
		f.offset = _size;
		return f;
	}

	/** Appends value as a size-byte (1, 2 or 4) field. */
	public Common.Field writeNewField(String name, int size, int value, Element parent) {
		Common.Field f = new Common.Field();
		f.offset = _size;
		f.size = size;
		f.value = value;
		f.xmlElement = addElement(name, Integer.toString(value), parent);
		append(encode(size, value));
		return f;
	}

	/** Appends the bytes as given (recorded as hex text). */
	public Common.Field writerBinaryField(String name, ArrayList<Byte> data, Element parent) {
		byte[] b = new byte[data.size()];
		for (int i = 0; i < b.length; i++)
			b[i] = data.get(i);
		Common.Field f = new Common.Field();
		f.offset = _size; // size stays 0: a raw run is never back-patched
		f.value = b.length;
		f.xmlElement = addElement(name, toHex(b, 0, b.length), parent);
		append(b);
		return f;
	}

	/** From now on every appended byte adds to f.value (bytes written before are not counted). */
	public void addSizeCounter(Common.Field f) {
		_counters.add(f);
	}

	/** Freezes f.value. */
	public void removeSizeCounter(Common.Field f) {
		_counters.remove(f);
	}

	public void createBin(String path) throws IOException {
		Files.write(Paths.get(path), getBinaryContent());
	}

	public byte[] getBinaryContent() {
		return Arrays.copyOf(_data, _size);
	}

	private byte[] encode(int size, int value) {
		byte[] b = Common.intToByteArr(size, value);
		if (_littleEndian) {
			for (int i = 0; i < size / 2; i++) {
				byte t = b[i];
				b[i] = b[size - 1 - i];
				b[size - 1 - i] = t;
			}
		}
		return b;
	}

	private void append(byte[] b) {
		if (_size + b.length > _data.length)
			_data = Arrays.copyOf(_data, Math.max(2 * _data.length, _size + b.length));
		System.arraycopy(b, 0, _data, _size, b.length);
		_size += b.length;
		// Back-patch every active counter.
		for (Common.Field c : _counters) {
			c.value += b.length;
			System.arraycopy(encode(c.size, c.value), 0, _data, c.offset, c.size);
			c.xmlElement.setTextContent(Integer.toString(c.value));
		}
	}
}
