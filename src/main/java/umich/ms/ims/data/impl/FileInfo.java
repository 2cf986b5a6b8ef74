/*
 * Parses a path string once and keeps three read-only strings: the whole path, its last name
 * element, and the parent directory.
 */
package umich.ms.ims.data.impl;

import java.nio.file.Path;
import java.nio.file.Paths;

import umich.ms.ims.data.api.IOriginalFileInfo;

public class FileInfo implements IOriginalFileInfo {
    private final String originalFile;
    private final String fileName;
    private final String filePath;

    public FileInfo(String originalFile) {
        Path path = Paths.get(originalFile);
        if (path == null)
            throw new IllegalStateException("Could not parse input path string: " + originalFile);
        this.originalFile = path.toString();
        this.fileName = path.getFileName().toString();
        // A bare name such as run.raw has no parent, so filePath becomes the empty string while
        // fileName is run.raw.
        this.filePath = path.getParent() == null ? "" : path.getParent().toString();
    }

    @Override
    public String getOriginalFile() {
        return originalFile;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }
}
