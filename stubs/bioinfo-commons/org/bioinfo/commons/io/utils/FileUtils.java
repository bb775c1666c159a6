/*
 * Stand-in for org.bioinfo.commons.io.utils.FileUtils of bioinfo-commons,
 * which no package registry serves: only the member this library calls.
 */
package org.bioinfo.commons.io.utils;

import java.io.File;

public class FileUtils {

    /**
     * Returns the name of the file that the path points to.
     * 
     * @param path of a file
     * @return file name, without its folders
     */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

}
