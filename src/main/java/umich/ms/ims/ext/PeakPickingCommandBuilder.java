/*
 * Prints, without running them, the command lines for a batch. For each input file it prints one
 * peak-picking command per peak-picking parameter set. It then prints one grouping command for
 * every pair of peak-picking set and grouping set, reading that peak-picking run's output. With
 * three files, three peak-picking sets and two grouping sets, each file gives three plus six
 * lines, or 27 lines in total.
 */
package umich.ms.ims.ext;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeakPickingCommandBuilder {
    public static void main(String[] args) {
        List<String> inputFiles = new ArrayList<>();

        List<String> filesIn1 = Arrays.asList(
        	"E:\\Waters-Hela-from-Collaborator\\HeLa_15_02.raw",
        	"E:\\Example Lab data - Synapt G2-S\\2015_05_17_HeLa_2uLInj_HDMSE_600WV_40WH_Scout_001_001.raw",
        	"E:\\Waters_IMS_HDD_3\\2016_07_16_HeLa_RES_HDMSE_25cm_HSST3_Scout_001.raw");
        List<String> filesIn2 = Arrays.asList(
        	"E:\\Waters-Hela-from-Collaborator\\HeLa_05_02.raw",
        	"E:\\Waters-Hela-from-Collaborator\\HeLa_10_02.raw");

        // Only the paths in filesIn1 go into the loop below.
        inputFiles.addAll(filesIn1);

        String cmdPeaksPath = "./WatersIMSPeakDetector.exe";
        String cmdPeaksCommon = "peaks --index -wvnl --lockfunc 3";
        // LinkedHashMap keeps insertion order, so the commands come out in the order +v01, +v02,
        // +v03; each key also serves as an output name.
        Map<String, String> paramsPeakpicking = new LinkedHashMap<>();

        paramsPeakpicking.put("+v01",
            "--npts 9 --noise --noiseWnd 1 2 --snr 1.0 -f 1 1 1 1 1 1 -s 1.00 1.00 0.75 --cut 30 1 30 2 10");
        paramsPeakpicking.put("+v02",
            "--npts 9 --noise --noiseWnd 1 2 --snr 1.0 -f 1 1 1 1 2 2 -s 1.50 1.00 1.75 --cut 30 1 30 2 10");
        paramsPeakpicking.put("+v03",
            "--npts 9 --noise --noiseWnd 1 2 --snr 0.5 -f 1 1 1 1 1 1 -s 1.50 1.00 1.50 --cut 30 1 30 2 10");

        String commandMgfPrefix = "java -jar";
        String commandMgfJar = "grppr-0.2.4-SNAPSHOT-jar-with-dependencies.jar";
        String commandMgfCommon = " --minFragPeaks 4 -w -v --group true -d 1 2 -d 2 1 ";

        Map<String, String> paramsMgf = new LinkedHashMap<>();
        paramsMgf.put("+v01", "--isoTi 1 --dSnr 2 0.5 --isoMzV 20 --isoMzT PPM");
        paramsMgf.put("+v02", "--isoTi 2 --dSnr 2 0.5 --isoMzV 40 --isoMzT PPM");


        for(String file : inputFiles) {

            for(Map.Entry<String, String> entry : paramsPeakpicking.entrySet()) {
                Command peakPickingCommand = new Command("", cmdPeaksPath, cmdPeaksCommon, "-i", "-o");

                String peakPickingKey = entry.getKey();
                String peakPickingValue = entry.getValue();

                peakPickingCommand.setParams(peakPickingValue);
                peakPickingCommand.setInArg(file);
                // The output argument is the key itself, for example "+v01".
                peakPickingCommand.setOutArg(peakPickingKey);
                System.out.println(peakPickingCommand.toString());
            }

            // Pairs each peak-picking output, by key only, with every grouping parameter set.
            for(String peakPickingKey : paramsPeakpicking.keySet()) {
                for(Map.Entry<String, String> entry : paramsMgf.entrySet()) {
                    Command groupingCommand = new Command(commandMgfPrefix, commandMgfJar, commandMgfCommon, "-i", "-o");

                    String mgfKey = entry.getKey();
                    String mgfValue = entry.getValue();

                    // Joins the raw file path and the key without its leading '+'. For example,
                    // key +v01 gives the file path plus the platform separator plus v01. That
                    // folder is taken as the output of the matching peak-picking run.
                    groupingCommand.setInArg(Paths.get(file, peakPickingKey.substring(1)).toString());
                    groupingCommand.setOutArg(mgfKey);
                    groupingCommand.setParams(mgfValue);
                    System.out.println(groupingCommand.toString());
                }
            }
        }

    }
}
