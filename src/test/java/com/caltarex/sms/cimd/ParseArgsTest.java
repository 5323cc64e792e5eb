/*
 * Runs ParseArgs.main on flags, a flag value, a plain word, a file and a directory holding one
 * file, then compares the whole captured stdout. The expected text has six sections in a fixed
 * order, ending with the plain files followed by the files found inside each directory.
 */
package com.caltarex.sms.cimd;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.caltarex.sms.Stdout;

public class ParseArgsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsFlagsValuesFilesDirectoriesAndTheirFiles() throws Exception {
        File file = tmp.newFile("f.txt");
        File dir = tmp.newFolder("d");
        File inner = new File(dir, "inner.txt");
        inner.createNewFile();
        // -hasvalue takes v1 as its value and -simpleflag takes none, so dog is left as an other
        // argument; the expected listing prints simpleflag before hasvalue, the reverse of the
        // command line.
        String out = Stdout.of(() -> ParseArgs.main(
                new String[] {"-hasvalue", "v1", "-simpleflag", "dog", file.getPath(), dir.getPath()}));
        String nl = System.lineSeparator();
        assertEquals("Flags are " + nl + " simpleflag" + nl + " hasvalue" + nl
                + "Flag \"hasvalue\" has value \"v1\"" + nl
                + "Directories are " + nl + " " + dir.getPath() + nl
                + "Files are " + nl + " " + file.getPath() + nl
                + "Other arguments are " + nl + " dog" + nl
                + "Files and directory files are " + nl + " " + file.getPath() + nl + " " + inner.getPath() + nl,
                out);
    }
}
