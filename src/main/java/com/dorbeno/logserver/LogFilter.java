/*
 * Decides whether a tag and priority should be logged, using rules read from a filter file.
 * isLoggable re-checks the file at most every two seconds and reloads it when its modification
 * time changes. loadFilter parses lines into FilterRule objects, keeps only those whose process
 * glob matches this process name, and follows an '@' include. Rules are tried in file order, and
 * the first whose tag glob and minimum priority match decides; with no rules everything passes.
 * All state is static and shared by every caller.
 */
package com.dorbeno.logserver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LogFilter {

    /**
     * Wall-clock time before which the file is not re-checked; the initial 0 forces a check on the
     * first call.
     */
    static long nextCheckTime;
    static File filterFile = new File("/sdcard/csdebug/logfilter");
    /**
     * File.lastModified returns 0 for a missing file, which equals this initial value, so a file
     * absent from the start is never loaded.
     */
    static long lastModified;
    static Vector rules = new Vector();
    static String procName = readProcessName();

    /**
     * Group 1 is an optional '!' for exclude, group 2 an optional process glob ending in '-',
     * group 3 the tag glob up to any ':', and group 4 an optional ':' plus one word character. For
     * example, "!app-Net*:W" gives exclude, process "app", tag "Net*" and priority ":W".
     */
    static Pattern linePattern = Pattern.compile("(!)?(?:(\\S+)-)?([^:]*)(:\\w)?");

    /**
     * A letter's index here is its minimum priority: V is 2 and F is 7, matching
     * android.util.Log's VERBOSE and ASSERT.
     */
    static String priorityChars = "01VDIWEF";

    public final static boolean isLoggable(int priority, String tag) {
        // should we check for an update to the log filter?
        if (System.currentTimeMillis() >= nextCheckTime) {
            nextCheckTime = System.currentTimeMillis() + 2000;
            if (filterFile.lastModified() != lastModified) {
                loadFilter(filterFile, true);
                lastModified = filterFile.lastModified();
            }
        }

        // if there are no filters, then everything is passed
        if (rules.size() == 0) {
            return true;
        }

        // do we have a match ?
        Iterator it = rules.iterator();
        FilterRule l;
        while (it.hasNext()) {
            l = (FilterRule) it.next();
            // Example: a rule Net*:W (minimum 5) matches tag NetIO at priority 6 and decides; at
            // priority 3 the next rule is tried.
            if (l.pattern.matcher(tag).matches() && priority >= l.minPriority) {
                return !l.exclude;
            }
        }
        // Once any rule exists, a tag that no rule matches is not logged.
        return false;
    }

    private final static void loadFilter(File file, boolean clear) {
        try {
            if (clear) {
                // Only the top-level load clears the list; an include adds to the same list.
                rules.clear();
                filterFile = file;
            }
            Log.d("logfilter", "loadFilter(" + file + ")");

            if (!file.exists()) {
                // a missing main filter file is not reported
                if (!clear) {
                    Log.d("logfilter", "missing log filter file " + file);
                }

                return;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                Matcher match;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }

                    if (line.startsWith("@")) {
                        // The include is resolved against the current file's directory, and lines
                        // after the '@' line in this file are not read.
                        file = new File(file.getParent(), line.substring(1).trim());
                        loadFilter(file, false);
                        return;
                    }

                    match = linePattern.matcher(line);
                    if (!match.matches()) {
                        // The line is reported and skipped, and the other rules still load.
                        Log.d("logfilter", "invalid log filter line: " + line);
                        continue;
                    }

                    String isExclude = match.group(1);
                    String procPattern = globToRegex(match.group(2));
                    // Rules naming another process are dropped at load time; a rule without a
                    // process prefix applies to every process.
                    if (procPattern != null && !java.util.regex.Pattern.matches(procPattern, procName)) {
                        continue;
                    }

                    String tagPattern = match.group(3);
                    String priority = match.group(4);
                    int minPrio = 0;
                    if (priority != null) {
                        // An unknown letter gives -1, which lets every priority through.
                        minPrio = priorityChars.indexOf(priority.charAt(1));
                    }

                    rules.add(new FilterRule(tagPattern, minPrio, isExclude != null));
                }
            } finally {
                reader.close();
            }
            Log.d("logfilter", "loaded with " + rules.size() + " items");

        } catch (IOException e) {
            Log.d("logfilter", "failed to load log filter ", e);
        }
    }

    /**
     * Returns the process name of the current process.
     *
     * @return the process name
     * @throws RuntimeException if the process name cannot be read
     */
    private final static String readProcessName() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"));
            // cmdline separates arguments with NUL bytes and has no newline, so one readLine gets
            // all of it, and removing the NULs joins the arguments.
            String line = reader.readLine().replace("\0", "");
            reader.close();
            return line;
        } catch (IOException e) {
            // Thrown during static initialization, so it surfaces as ExceptionInInitializerError
            // and the class fails to load.
            throw new RuntimeException("no procname");
        }
    }

    static String globToRegex(String glob) {
        if (glob == null) {
            return null;
        }
        // Dots are escaped first so they stay literal, then * becomes .* and ? becomes a single
        // dot; for example, "a.b*" becomes "a\.b.*".
        return glob.replaceAll("[.]", "\\\\.").replaceAll("\\*", ".*").replaceAll("\\?", ".");
    }
}
