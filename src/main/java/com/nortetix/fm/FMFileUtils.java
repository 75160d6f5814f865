package com.nortetix.fm;

import java.util.Locale;

public final class FMFileUtils
{
    private FMFileUtils() {}

    /**
     * FileMaker databases end in .fmp12 (and .fp7 to .fp5 for the older formats).
     */
    public static boolean isFileMakerDatabase(String fileName)
    {
        return fileName.toLowerCase(Locale.ROOT).matches(".*\\.(fmp12|fp7|fp5|fp3)");
    }
}
