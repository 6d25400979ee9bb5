package com.dorbeno.diagnostics;

import android.os.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Log archive request, populated with the remote file to which the archive should be sent, or with flag
 * to only list available files.
 */
public final class ArchiveRequest {
    private static final String[] SKIP_PREFIXES = new String[]{
            "/system",
            "/sys",
            "/proc",
            "/data/app",
            "/data/data/com.dorbeno.",
            "/data/data/net.pulsesecure.",
    };

    File outputFile;

    public String remotefile;

    public String zipinclude;

    public boolean ziplistonly;

    public ArrayList parts = new ArrayList();

    /**
     * Writes the archive parameters to a temporary file and renames it to the output file.
     */
    final void writeAtomically() throws IOException {
        // The parameters go to path + ".tmp" first and reach the output name only by rename.
        File file = new File(outputFile.getPath() + ".tmp") ;
        LogArchiver.logStep();
        FileOutputStream out = new FileOutputStream(file);
        saveProperties(out, "saved");
        out.close();
        // Mode 0644 is set on the temporary file, so it carries over to the renamed file: the
        // sandbox's upload service reads it, no other app can change it.
        int res = android.os.FileUtils.setPermissions(file.getAbsolutePath(), 0644, -1, -1);
        String str = "system: res=" + res;
        LogArchiver.logStep();
        final File outputFile2 = outputFile;
        final boolean b = file.renameTo(outputFile2);
    }

    /*
       Save all public fields in the object to the given stream as properties.
     */
    private void saveProperties(OutputStream o, String msg) throws IOException {
        Properties props = new Properties();
        // getFields returns public fields only, so the package-private outputFile is never saved.
        Field fields[] = getClass().getFields();
        for (Field field : fields) {
            Class cls = field.getType();
            // Only primitives, String and ArrayList are saved; fields of other types are skipped.
            if (cls.isPrimitive() || cls == String.class || cls == ArrayList.class) {
                try {
                    Object value = field.get(this);
                    // A null field writes no key at all, not an empty value.
                    if (value == null) {
                        // ignore these
                        continue;
                    }
                    // A list is saved as name.num plus 1-based keys, e.g. parts=[x,y] gives
                    // parts.num=2, parts.1=x, parts.2=y, and then parts="[x, y]".
                    if (value instanceof ArrayList) {
                        ArrayList list = (ArrayList) value;
                        props.setProperty(field.getName() + ".num", "" + list.size());
                        for (int i = 1; i <= list.size(); i++) {
                            props.setProperty(field.getName() + "." + i, String.valueOf(list.get(i - 1)));
                        }
                    }
                    props.setProperty(field.getName(), String.valueOf(value));
                } catch (Exception  e) {
                    // These are ignored
                }
            }
        }
        // Properties.store writes msg as a header comment followed by a timestamp comment.
        props.store(o, msg);
    }


}
