package cn.mc1.common;

/** One row of a directory listing. */
public final class FileEntry {
	public String name = "";
	public boolean directory = false;
	public long size = 0L;
	/** Modification time as "yyyy-MM-dd HH:mm", or "" when unknown. */
	public String date = "";
}
