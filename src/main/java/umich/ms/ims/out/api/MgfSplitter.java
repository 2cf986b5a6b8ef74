package umich.ms.ims.out.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MgfSplitter {
	public static void main(String[] args) throws IOException {
		// Exactly one argument, the MGF path, is accepted, and any other count throws.
		if (args.length != 1) {
			throw new IllegalArgumentException("Provide exactly 1 argument - path to MGF file.");
		}
		Path path = Paths.get(args[0]).toAbsolutePath().normalize();
		System.out.printf("Input file:\n\t%s", path.toString());
		// A missing file only prints a message and returns normally.
		if (!Files.exists(path)) {
			System.err.println("Doesn't exist, quitting.");
			return;
		}
		
		try (FileInputStream fis = new FileInputStream(path.toFile())) {
			
		}
	}
}
