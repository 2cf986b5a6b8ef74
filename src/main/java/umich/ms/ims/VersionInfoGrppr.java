/*
 * Holds the program title, the current version string and a list of change notes per version. Its
 * main method prints that changelog from the last map entry to the first, optionally limited to
 * the number of versions given as the first argument. The static block fills the map once, at
 * class load, and getChangelog hands out a read-only view of that same map.
 */
package umich.ms.ims;

import com.github.chhh.utils.VersionComparator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class VersionInfoGrppr {
  public static final String PROGRAM_TITLE = "Grppr";
  public static final String VERSION = "0.3.18";
  /**
   * Ordered by VersionComparator rather than by String order; under plain String order "0.3.9"
   * would sort above "0.3.18".
   */
  private static final TreeMap<String,List<String>> CHANGELOG = new TreeMap<>(new VersionComparator());
  static {
    CHANGELOG.put("0.3.18", Arrays.asList("New detection of drift time shift between MS1 and MS2 scans."));
    CHANGELOG.put("0.3.17", Arrays.asList("Add a parameter to allow setting up larger time-shift window for time-shift detection."));
    CHANGELOG.put("0.3.16", Arrays.asList("Repackaging."));
    CHANGELOG.put("0.3.15", Arrays.asList("Fix processing of clusters with only 1, 2 or 3 peaks."));
    CHANGELOG.put("0.3.14", Arrays.asList("Added output formats for isotopes files."));
    CHANGELOG.put("0.3.13", Arrays.asList(
        "Write out isotopes files for MS1 and MS2 if precursor/fragment grouping requested and flag '--allout' set."
    ));
    CHANGELOG.put("0.3.12", Arrays.asList(
        "Add noise reporting to Convex Cluster Detector.",
        "Add noise reporting check (and noise fill-in) for the isotopic clustering results writer."
    ));
    CHANGELOG.put("0.3.11", Arrays.asList(
        "Relax CONVEX cluster detector peak ratio abundance check even further, allowing 100x ratios. Needed for small molecules."));
    CHANGELOG.put("0.3.10", Arrays.asList(
        "Relax CONVEX cluster detector peak ratio abundance check. Peaks that are more than 10x different inintensity are now not considered )(was 4-5x).",
        "Fix SNR bug in CONVEX cluster detector - for second isotopic peak it was comparing SNR threshold against peak intensity instead of SNR."
    ));
    CHANGELOG.put("0.3.9", Arrays.asList("Fix MS1/MS2 grouping when a lot of scans are missing due to lack of peaks in spectra."));
    CHANGELOG.put("0.3.8", Arrays.asList("Help text improvements.", "Update to JCommander v1.72"));
    CHANGELOG.put("0.3.7", Arrays.asList(
        "Removed most of uses of GroupperOptions (user supplied arguments) in the library-esque part of the code.",
        "Removed confusing output about MGF output file when only deisotoping was requested.",
        "Better info printing for output files for deisotoping results."
    ));
    CHANGELOG.put("0.3.6", Arrays.asList("Added version information to the code."));
  }

  public static String getVersion() {
    return VERSION;
  }

  /**
   * Returns an unmodifiable view, not a copy: callers cannot change the map, but they see the same
   * map the static block built.
   */
  public static NavigableMap<String,List<String>> getChangelog() {
    return Collections.unmodifiableNavigableMap(CHANGELOG);
  }

  public static void main(String[] args) {
    // Zero means no limit. It stays zero when the argument is missing or is not an integer, and a
    // negative value also prints every version.
    int maxVersionsToPrint = 0;
    if (args != null && args.length > 0) {
      try {
        maxVersionsToPrint = Integer.parseInt(args[0]);
      } catch (Exception e) {
        System.err.println("Unrecognized first parameter. Should be no params or an integer for how many versions back to print changelog for.");
      }
    }
    StringBuilder sb = new StringBuilder();
    sb.append(PROGRAM_TITLE).append(" v").append(VERSION).append(" Changelog:\n");
    int cnt = 0;
    for (Map.Entry<String,List<String>> e : CHANGELOG.descendingMap().entrySet()) {
      // Short-circuiting leaves cnt untouched when there is no limit. With argument 2, cnt becomes
      // 1 and then 2 for the first two entries, then 3 exceeds 2 and the loop stops.
      if (maxVersionsToPrint> 0 && ++cnt> maxVersionsToPrint)
        break;
      String ver = e.getKey();
      // Each version gets a blank line, a "v<version>:" header and one " - " bullet per change.
      sb.append("\nv").append(ver).append(":\n");
      for (String change : e.getValue()) {
        sb.append(" - ").append(change).append("\n");
      }
    }
    System.out.println(sb.toString());
  }
}
