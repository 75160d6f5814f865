package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Every file and folder below the root (the root itself left out) that the filter accepts, depth
 * first, a folder before its content, by name within a folder.
 */
public class RecursiveDirectoryScanner implements Iterator<File>
{
    private final FileFilter filter;
    private final Deque<File> pending = new ArrayDeque<>();

    public RecursiveDirectoryScanner(File root, FileFilter filter)
    {
        this.filter = filter;
        pushChildren(root);
    }

    private void pushChildren(File folder)
    {
        File[] children = folder.listFiles(filter);
        if (children != null)
        {
            Arrays.sort(children, Comparator.comparing(File::getName).reversed());
            for (File child : children)
            {
                pending.push(child);
            }
        }
    }

    @Override
    public boolean hasNext()
    {
        return !pending.isEmpty();
    }

    @Override
    public File next()
    {
        if (pending.isEmpty())
        {
            throw new NoSuchElementException();
        }
        File next = pending.pop();
        if (next.isDirectory())
        {
            pushChildren(next);
        }
        return next;
    }
}
