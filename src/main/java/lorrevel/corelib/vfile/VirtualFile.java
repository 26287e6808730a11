/*
 * Wraps one java.io.File and forwards each query to it. getParent and listFiles make fresh
 * wrappers on every call, so two VirtualFiles for the same path are distinct objects.
 */
package lorrevel.corelib.vfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file the chooser browses, backed by a java.io.File.
 */
public class VirtualFile {
	private final File file;

	public VirtualFile(File file) {
		this.file = file;
	}

	public boolean exists() throws IOException {
		return file.exists();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public String getName() {
		return file.getName();
	}

	public String getPath() {
		return file.getPath();
	}

	/**
	 * null at the filesystem root.
	 */
	public VirtualFile getParent() {
		File parent = file.getParentFile();
		return parent == null ? null : new VirtualFile(parent);
	}

	/**
	 * Throws when the folder cannot be listed.
	 */
	public List<VirtualFile> listFiles() throws IOException {
		File[] files = file.listFiles();
		// File.listFiles returns null for a non-directory or on an I/O error; throwing an
		// IOException instead lets FileSelector.show catch it.
		if (files == null) throw new IOException("cannot list " + file.getPath());
		List<VirtualFile> result = new ArrayList<VirtualFile>();
		for (File f : files) result.add(new VirtualFile(f));
		return result;
	}
}
