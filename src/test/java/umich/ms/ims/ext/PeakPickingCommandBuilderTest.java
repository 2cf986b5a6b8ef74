/*
 * Runs the command builder's main with no arguments and captures its standard output. It then
 * checks the number of printed lines and the exact text of two commands generated for one raw
 * file.
 */
package umich.ms.ims.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import umich.ms.ims.StdoutCapture;

class PeakPickingCommandBuilderTest {

    @Test
    void printsPeakPickingThenGroupingCommandsPerFile() throws Exception {
        String[] lines = StdoutCapture.of(() -> PeakPickingCommandBuilder.main(new String[0])).out.split("\n");
        // 3 input files, each with 3 peak-picking and 3 x 2 grouping commands
        assertEquals(27, lines.length);
        String file = "E:\\Waters-Hela-from-Collaborator\\HeLa_15_02.raw";
        // trim() strips surrounding whitespace, such as a carriage return left when the output is
        // split on \n alone.
        assertEquals("./WatersIMSPeakDetector.exe peaks --index -wvnl --lockfunc 3 --npts 9 --noise --noiseWnd 1 2 "
                + "--snr 1.0 -f 1 1 1 1 1 1 -s 1.00 1.00 0.75 --cut 30 1 30 2 10 -o \"+v01\" -i \"" + file + "\"",
                lines[0].trim());
        // The expected input path is built with Paths.get rather than written out, so it uses the
        // platform's separator.
        assertEquals("java -jar grppr-0.2.4-SNAPSHOT-jar-with-dependencies.jar --minFragPeaks 4 -w -v --group true "
                + "-d 1 2 -d 2 1 --isoTi 2 --dSnr 2 0.5 --isoMzV 40 --isoMzT PPM -o \"+v02\" -i \""
                + Paths.get(file, "v03") + "\"", lines[8].trim());
    }
}
