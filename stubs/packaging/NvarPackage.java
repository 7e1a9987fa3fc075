/*
 * Replacement for an outside packaging library, written from this project's callers (DataStore,
 * NewMainWindow, Launcher, PdtPackage). It is not the original library and its byte layout is not
 * the original one.
 */
package packaging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * One package file that holds a PDT binary, a debug configuration (trace_config) binary and the
 * PDT's given name. Every part is optional.
 *
 * Byte layout:
 *   magic        8 bytes, ASCII "NVARPDT1"
 *   name         u32 little-endian length + UTF-8 bytes of the PDT given name
 *   pdt          u32 little-endian length + PDT binary
 *   debug conf   u32 little-endian length + trace_config binary
 * A length of 0 means the part is absent (it reads back as null). Nothing follows the last part.
 */
public class NvarPackage {

	private static final byte[] MAGIC = "NVARPDT1".getBytes(StandardCharsets.US_ASCII);

	/** Appended to the PDT given name to name a package written next to the PDT binary. */
	private static final String FILE_NAME_SUFFIX = "_nvar.bin";

	private String _binPath = null;
	private String _pdtGivenName = null;
	private byte[] _pdtContent = null;
	private byte[] _debugConfContent = null;

	public NvarPackage() {
	}

	/**
	 * Decided from the content: true only for an existing regular file that starts with the magic.
	 * A missing path or a directory gives false.
	 */
	public static boolean isNVARPackage(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile())
			return false;
		byte[] head = new byte[MAGIC.length];
		try (InputStream in = Files.newInputStream(file.toPath())) {
			if (in.readNBytes(head, 0, head.length) != head.length)
				return false;
		}
		return Arrays.equals(head, MAGIC);
	}

	/**
	 * Name of the package written beside the PDT "<pdtName>.bin", e.g. "pdt" gives "pdt_nvar.bin",
	 * so it never equals the PDT binary's name.
	 */
	public static String getFileName(String pdtName) {
		return pdtName + FILE_NAME_SUFFIX;
	}

	/** Package file name for this package's PDT given name. */
	public String getFileName() {
		return getFileName(_pdtGivenName);
	}

	/** Reads the package at the bin path; throws if the file is not a well-formed package. */
	public void readNvarPackage() throws Exception {
		byte[] data = Files.readAllBytes(new File(_binPath).toPath());
		if (data.length < MAGIC.length || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC))
			throw new Exception("Not an NVAR package: " + _binPath);

		ByteBuffer buf = ByteBuffer.wrap(data, MAGIC.length, data.length - MAGIC.length).order(ByteOrder.LITTLE_ENDIAN);
		byte[] name = readSection(buf);
		byte[] pdt = readSection(buf);
		byte[] debugConf = readSection(buf);
		if (buf.hasRemaining())
			throw new Exception("Bad NVAR package, unexpected data after the last part: " + _binPath);

		_pdtGivenName = name == null ? null : new String(name, StandardCharsets.UTF_8);
		_pdtContent = pdt;
		_debugConfContent = debugConf;
	}

	/** Writes the package to the bin path, replacing any file there. */
	public void writeNvarPackage() throws IOException {
		byte[] name = _pdtGivenName == null ? null : _pdtGivenName.getBytes(StandardCharsets.UTF_8);
		int size = MAGIC.length + 12 + length(name) + length(_pdtContent) + length(_debugConfContent);
		ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		buf.put(MAGIC);
		writeSection(buf, name);
		writeSection(buf, _pdtContent);
		writeSection(buf, _debugConfContent);
		Files.write(new File(_binPath).toPath(), buf.array());
	}

	private byte[] readSection(ByteBuffer buf) throws Exception {
		if (buf.remaining() < 4)
			throw new Exception("Bad NVAR package, file is truncated: " + _binPath);
		long length = buf.getInt() & 0xFFFFFFFFL;
		if (length > buf.remaining())
			throw new Exception("Bad NVAR package, file is truncated: " + _binPath);
		if (length == 0)
			return null;
		byte[] section = new byte[(int) length];
		buf.get(section);
		return section;
	}

	private static void writeSection(ByteBuffer buf, byte[] section) {
		buf.putInt(length(section));
		if (section != null)
			buf.put(section);
	}

	private static int length(byte[] section) {
		return section == null ? 0 : section.length;
	}

	public void setBinPath(String binPath) {
		_binPath = binPath;
	}

	public void setPdtGivenName(String pdtGivenName) {
		_pdtGivenName = pdtGivenName;
	}

	public byte[] getPdtContent() {
		return _pdtContent;
	}

	public void setPdtContent(byte[] pdtContent) {
		_pdtContent = pdtContent;
	}

	public byte[] getDebugConfContent() {
		return _debugConfContent;
	}

	public void setDebugConfContent(byte[] debugConfContent) {
		_debugConfContent = debugConfContent;
	}
}
