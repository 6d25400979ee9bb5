/*
 * Indexes the drawable and mipmap entries of a zip file by file name with the extension removed,
 * so one base name can map to several entries: res/drawable-hdpi/icon.png and
 * res/mipmap-xhdpi/icon.webp both land under icon. The constructor opens the zip and builds the
 * index, and the file stays open. indexEntries only does work while no zip is open, so the call
 * getEntries makes before each lookup does nothing once the index exists.
 */
package com.dorbeno.install;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ResourceIndex {
    ZipFile zipFile;
    HashMap resourcesByName;
    String fileName;


    public ResourceIndex(String filename) throws IOException {
        fileName = filename;
        indexEntries();
    }

    public void indexEntries() throws IOException {
        if (zipFile == null)
        {
            zipFile = new ZipFile(new File(fileName), ZipFile.OPEN_READ);
            resourcesByName = new HashMap();
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements())
            {
                ZipEntry zipEntry = enumeration.nextElement();
                // The match is a substring test on the whole entry path, so any path containing
                // drawable or mipmap is kept.
                if(!zipEntry.getName().contains("drawable") &&
                        !zipEntry.getName().contains("mipmap"))
                    continue;
                String basename = stripExtension(new File(zipEntry.getName()).getName());

                ArrayList list = (ArrayList)resourcesByName.get(basename);
                if (list == null)
                {
                    list = new ArrayList();
                    resourcesByName.put(basename, list);
                }
                list.add(zipEntry);
            }
        }
    }

    public ArrayList getEntries(String name) throws IOException {
        indexEntries();
        // The query name is stripped the same way, so icon.png and icon find the same list; an
        // unknown name gives a new empty list.
        name = stripExtension(name);
        ArrayList result = (ArrayList)resourcesByName.get(name);
        if (result == null)
            result = new ArrayList();
        return result;
    }

    private static String stripExtension(String s) {
        // Removes only the last dot and what follows it, so a.9.png becomes a.9, and a name
        // without a dot is unchanged.
        return s.replaceFirst("\\.[^\\.]*$", "");
    }
}
