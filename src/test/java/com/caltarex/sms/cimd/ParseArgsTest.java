package com.caltarex.sms.cimd;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseArgsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsFlagsValuesFilesDirectoriesAndTheirFiles() throws Exception {
        File file = tmp.newFile("f.txt");
        File dir = tmp.newFolder("d");
        File inner = new File(dir, "inner.txt");
        inner.createNewFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ParseArgs.main(new String[] {"-hasvalue", "v1", "-simpleflag", "dog", file.getPath(), dir.getPath()});
        } finally {
            System.setOut(old);
        }
        String nl = System.lineSeparator();
        assertEquals("Flags are " + nl + " simpleflag" + nl + " hasvalue" + nl
                + "Flag \"hasvalue\" has value \"v1\"" + nl
                + "Directories are " + nl + " " + dir.getPath() + nl
                + "Files are " + nl + " " + file.getPath() + nl
                + "Other arguments are " + nl + " dog" + nl
                + "Files and directory files are " + nl + " " + file.getPath() + nl + " " + inner.getPath() + nl,
                out.toString());
    }
}
