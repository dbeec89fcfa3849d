package cn.mc1.common;

import java.util.Vector;

/** A directory and its rows; a ".." row comes first below the root. */
public final class FileListing {
	public String path = "/";
	public Vector<FileEntry> entries = new Vector<FileEntry>();
}
