package cn.mc1.common;

/**
 * Bytes shown by the hex control. The getters read little-endian and return null where nothing
 * is readable at offset.
 */
public interface HexDataSource {
	/** Number of addressable bytes. */
	long getSize();

	Integer getUnsignedByte(long offset);

	Integer getUnsignedShort(long offset);

	Integer getUnsignedInt(long offset);

	/** Writes one byte; false when the offset cannot be written. */
	boolean setByte(long offset, byte value);
}
