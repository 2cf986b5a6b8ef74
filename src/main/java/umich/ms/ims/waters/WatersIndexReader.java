/*
 * Builds a WatersIndex either from the index files in one directory or from a list of files,
 * adding each file in turn and then initializing without a filter. Because of addFromFile's check,
 * all the files must name the same original file.
 */
package umich.ms.ims.waters;

import com.github.chhh.utils.files.FileListing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class WatersIndexReader {
    /**
     * Load from a directory.
     */
    public static WatersIndex readFrom(Path path) throws IOException {
        if (!Files.isDirectory(path))
            throw new IllegalArgumentException("Path must be a directory.");
        // Matches names ending in "index.txt" only directly inside the directory, because the
        // search is not recursive.
        String regex = ".*index\\.txt";
        FileListing fileListing = new FileListing(path, regex);
        fileListing.setRecursive(false);

        List<Path> pathList = fileListing.findFiles();
        WatersIndex index = new WatersIndex();
        for (Path p : pathList) {
            index.addFromFile(p);
        }
        // With no matching files, funcMap is empty and this call throws NoSuchElementException.
        index.initialize();
        return index;
    }

    /**
     * Load from a list of paths
     */
    public static WatersIndex readFrom(List<Path> paths) throws IOException {
        for (Path p : paths)
            if (Files.isDirectory(p))
                throw new IllegalArgumentException("Path must point to a file.");

        WatersIndex index = new WatersIndex();
        for (Path p : paths) {
            index.addFromFile(p);
        }
        index.initialize();
        return index;
    }
}
