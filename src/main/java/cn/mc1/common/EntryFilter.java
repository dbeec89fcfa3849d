package cn.mc1.common;

/** Decides which entries of a directory listing are kept. */
public interface EntryFilter {
	boolean accept(FileEntry entry);
}
