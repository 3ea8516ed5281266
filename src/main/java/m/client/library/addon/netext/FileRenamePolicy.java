package m.client.library.addon.netext;

import java.io.File;
import java.io.IOException;

/**
 * Keeps a download from overwriting a file of the same name: "name.ext" becomes "name1.ext",
 * "name2.ext", ... , the first name that is still free (taken at once by creating the file).
 */
public class FileRenamePolicy {

	public File rename(File file) throws IOException {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// A leading dot, as in ".profile", is part of the name and not an extension.
		String body = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File renamed = file;
		// createNewFile both tests and takes a name, so two callers never get the same file. The
		// given name itself is tried first.
		for (int count = 1; !renamed.createNewFile(); count++) {
			renamed = new File(file.getParent(), body + count + ext);
		}
		return renamed;
	}
}
