package cn.mc1.common;

import java.io.FileOutputStream;

/** The bytes of one file held in memory. fileName is null while no file is open. */
public final class FileHexAdapter implements HexDataSource {
	public String fileName = null;
	public byte[] buffer = new byte[0];
	public boolean modified = false;
	public long size = 0L;

	@Override
	public final long getSize() {
		return this.size;
	}

	@Override
	public final Integer getUnsignedByte(long offset) {
		if (offset < 0 || offset + 1 > this.size) {
			return null;
		}
		return Integer.valueOf(this.buffer[(int) offset] & 0xFF);
	}

	@Override
	public final Integer getUnsignedShort(long offset) {
		if (offset < 0 || offset + 2 > this.size) {
			return null;
		}
		return Integer.valueOf(SystemUtils.readShortLE(this.buffer, (int) offset));
	}

	@Override
	public final Integer getUnsignedInt(long offset) {
		if (offset < 0 || offset + 4 > this.size) {
			return null;
		}
		return Integer.valueOf(SystemUtils.readIntLE(this.buffer, (int) offset));
	}

	@Override
	public final boolean setByte(long offset, byte value) {
		if (offset < 0 || offset + 1 > this.size) {
			return false;
		}
		this.buffer[(int) offset] = value;
		this.modified = true;
		return true;
	}

	/**
	 * Writes the buffer to toFile, or over the open file when toFile is null. On success the
	 * buffer counts as saved under that name; false when the file cannot be written directly.
	 */
	public final boolean saveFile(String toFile) {
		String name = toFile == null ? this.fileName : toFile;
		if (name == null) {
			return false;
		}
		try {
			FileOutputStream fos = new FileOutputStream(name);
			try {
				fos.write(this.buffer, 0, (int) this.size);
			} finally {
				fos.close();
			}
		} catch (Throwable e) {
			return false;
		}
		this.fileName = name;
		this.modified = false;
		return true;
	}
}
