package dk.telnovan.sdm.common.test.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class FileUtility {

    // The files whose name ends with "." + extension, or every file for "*".
    public static File[] getFilesInFolder(File folder, String extension) {
        return folder.listFiles(file -> "*".equals(extension) || file.getName().endsWith("." + extension));
    }

    // A classpath resource as UTF-8 text.
    public static String getFileContentAsString(String resource) throws IOException {
        try (InputStream input = FileUtility.class.getClassLoader().getResourceAsStream(resource)) {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        }
    }
}
