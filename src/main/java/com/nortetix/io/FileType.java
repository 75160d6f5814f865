/*
 * Sorts a file name into compressed or other by its last extension, matched case-insensitively
 * against a fixed set.
 */
package com.nortetix.io;

import java.util.Locale;
import java.util.Set;

/**
 * What a file holds, told from its name's extension.
 */
public enum FileType
{
    compressed, other;

    private static final Set<String> COMPRESSED_EXTENSIONS = Set.of(
            "zip", "gz", "tgz", "bz2", "xz", "7z", "rar", "jar", "war", "z",
            "jpg", "jpeg", "png", "gif", "mp3", "mp4", "m4a", "mov", "avi", "pdf", "docx", "xlsx", "pptx");

    public static FileType fileTypeForFileName(String fileName)
    {
        int dot = fileName.lastIndexOf('.');
        // No dot gives an empty extension, which is never in the set; "backup.TAR.GZ" yields gz
        // and so compressed.
        String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return COMPRESSED_EXTENSIONS.contains(extension) ? compressed : other;
    }

    public boolean isCompressed()
    {
        return this == compressed;
    }
}
