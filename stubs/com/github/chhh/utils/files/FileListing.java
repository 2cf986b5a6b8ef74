/*
 * Replacement stub: a small working stand-in for the class of the same name in the original
 * author's utility library, which is not used here. Only the members this project calls.
 */
package com.github.chhh.utils.files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Lists the files in a directory whose file name matches a regular expression as a whole.
 * Sub-directories are searched only when recursive, and directories are listed only when included.
 */
public class FileListing {
    private final Path dir;
    private final Pattern regex;
    private boolean recursive = false;
    private boolean includeDirectories = false;
    private boolean followLinks = false;

    public FileListing(Path dir, Pattern regex) {
        this.dir = dir;
        this.regex = regex;
    }

    public FileListing(Path dir, String regex) {
        this(dir, Pattern.compile(regex));
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setIncludeDirectories(boolean includeDirectories) {
        this.includeDirectories = includeDirectories;
    }

    public void setFollowLinks(boolean followLinks) {
        this.followLinks = followLinks;
    }

    /**
     * @return matching paths in sorted order
     */
    public List<Path> findFiles() {
        FileVisitOption[] options = followLinks ? new FileVisitOption[] {FileVisitOption.FOLLOW_LINKS}
                : new FileVisitOption[0];
        try (Stream<Path> paths = Files.walk(dir, recursive ? Integer.MAX_VALUE : 1, options)) {
            return paths.filter(p -> !p.equals(dir))
                    .filter(p -> includeDirectories || !Files.isDirectory(p))
                    .filter(p -> regex.matcher(p.getFileName().toString()).matches())
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list files in " + dir, e);
        }
    }
}
