/*
 * Replacement for a library class, written from this project's callers (not the original library).
 * Sequential reader of a binary image: each read consumes bytes at the cursor and records an XML
 * element (the field's value as text) under the given parent. Multi-byte fields are little-endian
 * when the constructor flag is true (big-endian otherwise). Reading past the end throws an
 * EOFException ("Unexpected end of file ...").
 */
package binTools;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BinReader extends XmlExporter {

	private final boolean _littleEndian;
	private byte[] _data = new byte[0];
	private int _pos = 0;

	public BinReader(boolean littleEndian) {
		this(littleEndian, "Root");
	}

	public BinReader(boolean littleEndian, String rootName) {
		super(rootName);
		_littleEndian = littleEndian;
	}

	public void loadBinary(String path) {
		try {
			setBinary(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + path, e);
		}
	}

	public void setBinary(byte[] data) {
		_data = data;
		_pos = 0;
	}

	/** Container element only; consumes no bytes. */
	public Common.Field readNewField(String name, Node parent) {
		Common.Field f = new Common.Field();
		f.xmlElement = addElement(name, null, parent);
		f.offset = _pos;
		return f;
	}

	/** Reads a size-byte (1, 2 or 4) field; signed sign-extends it, unsigned 4-byte values wrap. */
	public Common.Field readNewField(String name, int size, boolean signed, Node parent) throws EOFException {
		check(_pos, size, name);
		int v = 0;
		for (int i = 0; i < size; i++) {
			int b = _data[_pos + (_littleEndian ? size - 1 - i : i)] & 0xFF;
			v = (v << 8) | b;
		}
		if (signed && size < 4)
			v = (v << (32 - 8 * size)) >> (32 - 8 * size);
		Common.Field f = new Common.Field();
		f.offset = _pos;
		f.size = size;
		f.value = v;
		f.xmlElement = addElement(name, signed ? Integer.toString(v) : Integer.toUnsignedString(v), parent);
		_pos += size;
		return f;
	}

	/** Reads count raw bytes in file order (recorded as hex text). */
	public byte[] readBytes(int count, String name, Element parent) throws EOFException {
		check(_pos, count, name);
		addElement(name, toHex(_data, _pos, _pos + count), parent);
		_pos += count;
		return Arrays.copyOfRange(_data, _pos - count, _pos);
	}

	/** length bytes from offset, without moving the cursor. Nothing is recorded; name only labels a read error. */
	public byte[] getSubFile(int offset, int length, String name, Element parent) throws EOFException {
		check(offset, length, name);
		return Arrays.copyOfRange(_data, offset, offset + length);
	}

	private void check(int offset, int count, String name) throws EOFException {
		if (count < 0 || offset < 0 || offset + count > _data.length)
			throw new EOFException("Unexpected end of file: cannot read " + count + " byte(s) for field '" + name
					+ "' at offset " + offset + " (file size " + _data.length + ")");
	}
}
