/*
 * Splits one MGF file into several by precursor charge. It reads the input line by line and
 * buffers each BEGIN IONS to END IONS block. When a block ends, it goes to the writer for that
 * block's CHARGE value, which is opened on first use. A finally block closes all writers, and a
 * per-charge count in first-seen order drives the closing report.
 */
package umich.ms.ims.out.api;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MgfSplitter {
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			throw new IllegalArgumentException("Provide exactly 1 argument - path to MGF file.");
		}
		Path path = Paths.get(args[0]).toAbsolutePath().normalize();
		System.out.printf("Input file:\n\t%s", path.toString());
		if (!Files.exists(path)) {
			System.err.println("Doesn't exist, quitting.");
			return;
		}
		
		// Blocks are written, in order, to one file per CHARGE value beside the input, e.g.
		// run.2+.mgf, and blocks without a CHARGE line to run.unknown.mgf.
		String name = path.getFileName().toString();
		// The extension is stripped case-insensitively, so run.MGF gives run; a name without it is
		// used whole.
		String baseName = name.toLowerCase().endsWith(".mgf") ? name.substring(0, name.length() - 4) : name;
		Map<String, Integer> counts = new LinkedHashMap<>();
		Map<String, Writer> writers = new HashMap<>();
		try (FileInputStream fis = new FileInputStream(path.toFile())) {
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
			List<String> block = null;
			String charge = "unknown";
			String line;
			while ((line = br.readLine()) != null) {
				// A new BEGIN IONS starts a fresh buffer and resets the charge, so any unfinished
				// block before it is dropped.
				if (line.trim().equals("BEGIN IONS")) {
					block = new ArrayList<>();
					charge = "unknown";
				}
				// Lines outside a block, such as file-level parameters, are skipped and copied
				// nowhere.
				if (block == null) {
					continue;
				}
				block.add(line);
				if (line.startsWith("CHARGE=")) {
					// The trimmed text goes verbatim into the file name, so CHARGE=2+ and CHARGE=2
					// land in different files.
					charge = line.substring("CHARGE=".length()).trim();
				}
				if (line.trim().equals("END IONS")) {
					Writer w = writers.get(charge);
					if (w == null) {
						w = Files.newBufferedWriter(path.resolveSibling(baseName + "." + charge + ".mgf"), StandardCharsets.UTF_8);
						writers.put(charge, w);
					}
					for (String l : block) {
						w.write(l);
						w.write("\n");
					}
					w.write("\n");
					counts.merge(charge, 1, Integer::sum);
					block = null;
				}
			}
		} finally {
			for (Writer w : writers.values()) {
				w.close();
			}
		}
		System.out.println();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			System.out.printf("Wrote %d blocks to:\n\t%s\n", e.getValue(), path.resolveSibling(baseName + "." + e.getKey() + ".mgf"));
		}
	}
}
