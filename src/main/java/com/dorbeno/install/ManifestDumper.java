/*
 * Turns the compiled AndroidManifest.xml of an installed package or of an apk file into readable
 * XML text below an output folder. It also writes the drawable, mipmap and xml resources that the
 * manifest points at, a references.xml of drawable aliases and a public-padding.xml of resource id
 * ranges. A constructor runs initSource, which picks the apk (following side-loaded paths), builds
 * Resources for it, tests whether the asset parser returns the right manifest and writes the
 * padding file. dumpManifest then gets a parser, from assets or built from the raw zip bytes, and
 * passes it to writeXml, which walks the parse events and resolves each attribute through
 * resolveValue; that can in turn call dumpDrawable and writeXml again for referenced resources.
 * Opened apk zips are cached in a static map keyed by path, shared by all instances.
 */
package com.dorbeno.install;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.FileUtils;
import android.text.TextUtils;
import android.util.TypedValue;

import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.MgmtUtils;
import com.dorbeno.util.SideLoad;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.ZipEntryOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ManifestDumper
{

    /**
     * Matches any of the four characters that must be encoded in XML text or attributes;
     * escapeValue only uses it to decide whether to encode at all.
     */
    static Pattern escapePattern = Pattern.compile("[<>\"&]");


    /* BEWARE: THIS IS NOT THREADSAFE! */

    private static HashMap<String, ResourceIndex> zipCache = new HashMap<String, ResourceIndex>();
    /**
     * Looked up once by parserFromBytes and then reused by every instance, together with
     * xmlBlockConstructor below.
     */
    private static Method newParserMethod;
    private static Constructor xmlBlockConstructor;
    /**
     * Set by initSource; writeXml replaces the manifest's package attribute with this value, and
     * fills it from a package attribute only while it is still null.
     */
    String packageName;
    private boolean verbose = true;
    private Resources resources;
    /**
     * Framework drawable that writeXml saves as a png and adds as android:icon when a manifest's
     * application element ends up with no icon attribute and drawables are not skipped.
     */
    private String iconName = "android:drawable/rate_star_med_on";
    /**
     * When true, resolveValue keeps references into the "android" package only for drawables;
     * other framework resources are resolved like the app's own.
     */
    private boolean requireDrawable = true;
    /**
     * True after the three-argument constructor; dumpDrawable then only records reference chains
     * and copies no files, and writeXml adds no fallback icon.
     */
    private boolean skipDrawables = false ;
    /**
     * These three sets stay null unless the three-argument constructor made them; writeXml fills
     * them only when actions is non-null, so the getters return null otherwise.
     */
    private HashSet<String> actions = null;
    private HashSet<String> mimeTypes = null;
    private HashSet<String> schemes = null;
    /**
     * Set by checkBypassNeeded; when true, dumpManifest reads the manifest bytes straight from the
     * apk zip instead of through the AssetManager.
     */
    private boolean bypassAssets = false;

    /**
     * Maps the "type/name" of an aliased drawable to the "type/name" it points to; filled by
     * dumpDrawable and never cleared, so each writeReferences call writes every alias seen so far.
     */
    public HashMap<String, String> drawableRefs = new HashMap<String, String>();

    /**
     * Root folder under which every output file of this instance is written.
     */
    String outputDir = null;
    private String apkPath;

    /**
     * Non-null only when the source was an apk file path, which is how resolvePackagePath and the
     * log in initSource tell the two kinds of source apart.
     */
    private ApplicationInfo appInfo = null;
    /**
     * Set when a side-loaded provider package has no apk; initSource then stops early and
     * dumpManifest fills the report instead of parsing anything.
     */
    private String fakePackage = null;



    /**
     * Keys of the form "apk path:entry name" for drawables already copied, so dumpDrawables copies
     * each one at most once per instance.
     */
    private HashSet<String> processedKeys = new HashSet<String>();

    /**
     * Namespace URI to prefix; recreated at the start of each writeXml with the android namespace
     * already mapped.
     */
    private Map namespaceMap;
    /**
     * prefixFor increments before use, and '`' comes right before 'a', so the first unmapped
     * namespace gets "a" and the next "b"; writeXml does not reset it, so letters keep counting
     * across files.
     */
    private char nextPrefix = '`';


    /**
     * Optional; dumpManifest fills it for fake packages and writeXml appends package override
     * messages to its path field.
     */
    private PackageHashOptions report;
    
    /**
     * Static, so it holds the context passed to the most recent instance; resolvePackagePath and
     * reportBadApk use it.
     */
    static Context appContext;


    /**
     * Runs the full setup through the other constructor, then turns off drawable copying and
     * creates the sets, so writeXml collects intent actions, mime types and schemes while dumping.
     */
    public ManifestDumper(String filesYwDir, String packageNameOrapkFullPath, Context context) throws PackageManager.NameNotFoundException, IOException
    {
        this(filesYwDir, packageNameOrapkFullPath, context, (byte) 0);
        skipDrawables = true;
        
        actions = new HashSet<String>();
        mimeTypes = new HashSet<String>();
        schemes = new HashSet<String>();
    }

    /**
     * The byte argument only makes the signature differ and is ignored; with this constructor
     * drawables are copied and no actions, mime types or schemes are collected.
     */
    public ManifestDumper(String filesYwDir, String packageNameOrapkFullPath, Context context, byte temp) throws PackageManager.NameNotFoundException, IOException
    {
        initSource(filesYwDir, packageNameOrapkFullPath, context);
    }
    
    
    
    /** write reference file for the collected drawable references */
    private void writeReferences(File referencesFile) throws FileNotFoundException
    {
        // With no aliases nothing is written, and a references.xml from an earlier call is left in
        // place.
        if (drawableRefs.size() == 0)
        {
            return;
        }
        referencesFile.getParentFile().mkdirs();
        PrintStream out = new PrintStream(referencesFile);
        out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
        for (String name: drawableRefs.keySet())
        {
            // Keys always hold "type/name", so a limit of 2 keeps any further slashes in the name;
            // "drawable/logo" mapped to "mipmap/ic" gives an item of type drawable, name logo,
            // text @mipmap/ic.
            String nameSplit[] = name.split("/", 2);
            out.printf("\t<item type=\"%s\" name=\"%s\">@%s</item>\n", nameSplit[0], nameSplit[1], drawableRefs.get(name));
        }
        out.println("</resources>");
        out.close();
    }

    /**
     * bypassAssets is set to true first so that an exception or a missing manifest element leaves
     * it true; it is cleared only when the asset parser's manifest names packageName as its
     * package.
     */
    private void checkBypassNeeded()
    {
        try
        {
            bypassAssets = true;
            AssetManager am = resources.getAssets();
            XmlResourceParser xml = am.openXmlResourceParser("AndroidManifest.xml");
            // Only the first nine parser events are checked, since the manifest element sits at
            // the top of the document; if it is not among them the flag stays set.
            for (int x = 1; x < 10; x++)
            {
                xml.next();
                if ("manifest".equals(xml.getName()))
                {
                    // The package attribute is tried in the "android" namespace first and then
                    // with no namespace.
                    String pkg = xml.getAttributeValue("android", "package");
                    if (pkg == null)
                    {
                        pkg = xml.getAttributeValue(null, "package");
                    }
                    if (packageName.equals(pkg))
                    {
                        CsLogger.logDebug("DumpXml", "bypassAssetsForXml: parser is OK. not needed to bypass");
                        bypassAssets = false;
                    }
                    else
                    {
                        CsLogger.logDebug("DumpXml", "bypassAssetsForXml: wrong package (%s). not needed to bypass", pkg);
                        bypassAssets = true;
                    }
                    return;
                }
            }
            CsLogger.logDebug("DumpXml", "bypassAssetsForXml: failed to find manifest/@package. needed to bypass");
        }
        catch (Exception e)
        {
            CsLogger.logErrorWithThrowable("DumpXml", "bypassAssetsForXml: failed to parse. needed to bypass", e);
        }
    }

    /**
     * Returns the path of the written file, the text "Fake m_hash" for a fake package, or null
     * once a failure has been logged and reported; the parser is closed in every case.
     */
    public final String dumpManifest(String manifestPathName)
    {
        XmlResourceParser parser = null;
        try
        {

            String pkgName = packageName;

            if (fakePackage != null)
            {
                // For a fake package the report gets the side-load entry's version code, the
                // side-load fake hash and the package name, and no file is written; setReport must
                // have been called beforehand.
                SideLoad side = SideLoad.getEntry(fakePackage);
                report.flags = side.versionCode;
                report.hash = SideLoadManager.getFakeHash();
                report.label = fakePackage;
                report.path = "This is a fake m_hash";
                return "Fake m_hash";
            }
            if (bypassAssets)
            {

                // indexEntries is called before the zipFile field is used, the same order
                // dumpDrawables keeps.
                ResourceIndex ri = openZip(apkPath);
                ri.indexEntries();
                ZipFile zf = ri.zipFile;
                java.util.zip.ZipEntry entry = zf.getEntry("AndroidManifest.xml");
                InputStream in = zf.getInputStream(entry);
                // The buffer is sized from the entry's recorded uncompressed size; the loop below
                // stops early if the stream ends first.
                byte[] bytes = new byte[(int) entry.getSize()];
                // a single read may return fewer bytes, so read until the buffer is full
                int read = 0;
                while (read < bytes.length)
                {
                    int count = in.read(bytes, read, bytes.length - read);
                    if (count < 0)
                    {
                        break;
                    }
                    read += count;
                }
                in.close();
                // Wraps the raw compiled XML bytes in a framework parser through reflection, so
                // the manifest is read without the AssetManager.
                parser = parserFromBytes(bytes);

            }
            else
            {
                // Normal path: the AssetManager of the Resources built in initSource opens the
                // compiled manifest.
                parser = resources.getAssets().openXmlResourceParser("AndroidManifest.xml");
            }

            // The same Resources are used to resolve every attribute value that references a
            // resource.
            return writeXml(parser, resources, manifestPathName);

        }
        catch (Exception e)
        {
            CsLogger.logErrorWithThrowable("DumpXml", "failed", e);
            CsLogger.reportBug(new Exception("failed dumping xml for package " + packageName, e));
        }
        finally
        {
            if (parser != null)
            {
                parser.close();
            }
        }
        return null;
    }

    /**
     * Creates a Resources instance for the apk at the given path.
     */
    private static Resources createResourcesForPath(String path, Context context)
    {
        // Builds an AssetManager for the apk through reflection.
        String METHOD_NAME = "addAssetPath";
        // Builds a fresh AssetManager holding only the given apk, so resource lookups see that apk
        // and not the calling app.
        try
        {
            // addAssetPath takes the apk path as its single String argument; setAccessible lets
            // the method and the constructor be called even when they are not public.
            Method method = AssetManager.class.getDeclaredMethod(METHOD_NAME, new Class[] { String.class });
            method.setAccessible(true);
            Constructor<?> assetConstructor = AssetManager.class.getDeclaredConstructor();
            assetConstructor.setAccessible(true);
            AssetManager assets = (AssetManager) assetConstructor.newInstance();
            method.invoke(assets, new Object[] { path });
            // The caller's display metrics and configuration are used, so density- and
            // locale-specific values resolve as they would on this device.
            return new Resources(assets, context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
        }
        catch (NoSuchMethodException e)
        {
            // Each reflection failure is rethrown unchecked, so the constructors' callers get a
            // RuntimeException instead of one of their declared exceptions.
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Order matters here: packageName, apkPath and resources must all be set before
     * checkBypassNeeded and writePublicPadding read them.
     */
    private void initSource(String filesYw, String packageNameOrapkFullPath, Context context) throws PackageManager.NameNotFoundException, IOException
    {
        appContext = context;
        outputDir = filesYw;
        String packName = packageNameOrapkFullPath;

        // Side-loaded packages are redirected to their apk file. A side-loaded provider package
        // without an apk becomes a fake package and setup stops, leaving resources, apkPath and
        // packageName unset, so only dumpManifest's fake branch can be used afterwards.
        if (SideLoadManager.isSideLoaded(packageNameOrapkFullPath))
        {
            String sidePath = SideLoadManager.findApkPath(packageNameOrapkFullPath);

            if (SideLoadManager.isGmsPackage(packageNameOrapkFullPath) && sidePath == null)
            {
                CsLogger.logDebug("DumpXml", "initing DumpXml for fake not present sideloaded provider base package " + packageNameOrapkFullPath);
                fakePackage = packageNameOrapkFullPath;
                return;
            }
            else
            {
                if (sidePath == null)
                {
                    // Any other side-loaded package without an apk path is treated as not
                    // installed.
                    throw new PackageManager.NameNotFoundException(packageNameOrapkFullPath);
                }
                else
                {
                    CsLogger.logDebug("DumpXml", "change extract file to sideloaded " + sidePath);
                    packName = sidePath;
                }
            }
        }
        ApplicationInfo apInfo = null;

        // A leading "/" marks an absolute apk file path; the package name then comes from parsing
        // the archive itself.
        if (packName.startsWith("/"))
        {
            // apk file
            apInfo = context.getPackageManager().getPackageArchiveInfo(packName, 0).applicationInfo;

            appInfo = apInfo;
            packageName = apInfo.packageName;
            apkPath = packName;
            resources = createResourcesForPath(apkPath, context);
        }
        else
        {
            // package name
            packageName = packName;
            // For an installed package, publicSourceDir serves as the apk path and appInfo stays
            // null.
            apInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            apkPath = apInfo.publicSourceDir;
            resources = context.getPackageManager().getResourcesForApplication(packageName);
        }
        if (verbose)
        {
            // The last value shows which kind of source was used.
            CsLogger.logDebug("DumpXml", "Extracting pkg=%s apk=%s (srcDir=%s)  (source:%s)", packName, apkPath, apInfo.publicSourceDir,
                    appInfo == null ? "PackageManager" : "apk");
        }

        // Create output directories if they don't exist
        new File(outputDir + "/res/drawable").mkdirs();
        // writeXml opens its files with FileWriter and creates no folders, so the folders for
        // drawable and xml resources are made here in advance.
        new File(outputDir + "/res/xml").mkdirs();

        // Must run after resources and packageName are set, since it compares the asset manifest's
        // package with packageName.
        checkBypassNeeded();

        // Rewrites public-padding.xml on every initialisation, from the ids of the app's own
        // resource package.
        writePublicPadding(resources);

    }

    /**
     * Closes every cached zip, ignoring close failures, and clears its fields; the entries
     * themselves stay in the map under their paths.
     */
    public static void closeZipCache()
    {
        for (ResourceIndex val : zipCache.values())
        {
            if (val.zipFile != null)
            {
                try
                {
                    val.zipFile.close();
                }
                catch (IOException e)
                {
                }
            }
            val.zipFile = null;
            val.resourcesByName = null;
        }
    }

    /**
     * Copy the drawable and mipmap files (including .9.png files) that match
     * the entry name out of the apk holding the resource. Xml files are skipped.
     * 
     * @param pkgId
     *            resource id
     * @param resName
     *            resource entry name
     * @return Whether anything was dumped, now or before
     */
    private boolean dumpDrawables(int pkgId, String resName)
    {
        // Becomes true once at least one file has been copied in this call.
        boolean isSuccess = false;
        String path = "";
        // The apk that holds the resource; together with resName it forms the key of
        // processedKeys.
        path = resolvePackagePath(pkgId);

        // Already copied: reported as success without opening the zip again.
        if (processedKeys.contains(path + ":" + resName))
        {
            return true;
        }
        ResourceIndex ri;
        try
        {
            // Failing to open the apk counts as nothing dumped.
            ri = openZip(path);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            return false;
        }

        try
        {
            // Every entry the index matches to resName is checked; there may be one per qualifier
            // folder, such as different densities.
            ArrayList<ZipEntry> zipEntries = ri.getEntries(resName);
            for (ZipEntry e : zipEntries)
            {
                String zipName = e.getName();

                if (zipName.endsWith(".xml"))
                {
                    if (verbose)
                    {
                        CsLogger.logVerboseFormatted("DumpXml", "dumpDrawables: ignore %s", zipName);
                    }
                    continue;
                }
                // Only files in drawable or mipmap folders, including qualified ones such as
                // res/drawable-hdpi, are copied.
                if (!zipName.startsWith("res/drawable") && !zipName.startsWith("res/mipmap"))
                {
                    continue;
                }
                // add the 'r' to a region qualifier before writing to file,
                // for example -en-US -> -en-rUS
                String outputZipName = zipName.replaceFirst("(^[^-]*)-(\\w\\w)-(\\w\\w)\\b", "$1-$2-r$3");
                // Only the first match is changed, and only two-letter pairs match:
                // "res/drawable-hdpi-v4/x.png" stays as it is because "hd" is followed by "p", not
                // "-".
                File outputFile = new File(outputDir, outputZipName);
                // An entry name containing ".." could resolve outside outputDir; such entries are
                // logged and skipped.
                if (!isInsideDir(new File(outputDir, "."), outputFile))
                {
                    CsLogger.logInfo("DumpXml", "dumpDrawables: ignore entry outside output folder " + zipName);
                    continue;
                }
                outputFile.getParentFile().mkdirs();
                if (verbose)
                {
                    CsLogger.logVerboseFormatted("DumpXml", "dumpDrawables: copy %s -> %s", e, outputZipName);
                }
                // indexEntries comes before the zipFile field is used to open the entry.
                ri.indexEntries();
                FileOutputStream outs = new FileOutputStream(outputFile);
                CsUtils.copyStream(ri.zipFile.getInputStream(e), outs, true);
                isSuccess = true;
            }
            if (isSuccess)
            {
                // Recorded only when something was copied, so a name with no matching files is
                // searched again on its next use.
                processedKeys.add(ri.fileName + ":" + resName);
            }
        }
        catch (IOException e)
        {
            CsLogger.logErrorWithThrowable("DumpXml", "dumpDrawables", e);
        }

        // Also false when matches existed but were all xml or lay outside the drawable and mipmap
        // folders.
        return isSuccess;
    }

    /**
     * Canonical paths resolve ".." and links; adding the trailing separator stops a sibling such
     * as /out2 from passing as inside /out.
     */
    private static boolean isInsideDir(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Heuristic for getting package path by assuming
     * .ApplicationInfo.publicSourceDir carries the app path.
     * 
     * @param pkgId
     *            resource id
     * @return package path string
     */
    private String resolvePackagePath(int pkgId)
    {
        String path = null;
        try
        {
            String pkg = null;
            // The top byte of a resource id is its package id, and 0x7f is the app's own package,
            // so such ids map to the dumped app's apk; other ids, such as framework ones, are
            // looked up through their owning package name.
            if ((pkgId & 0x7f000000) == 0x7f000000)
            {
                if (appInfo != null)
                {
                    path = apkPath;
                }
                else
                {
                    pkg = packageName;
                }
            }
            else
            {
                pkg = resources.getResourcePackageName(pkgId);
            }
            if (null == path)
            {
                path = appContext.getPackageManager().getApplicationInfo(pkg, 0).publicSourceDir;
            }
        }
        catch (Exception e1)
        {
            // Any failure falls back to the dumped app's own apk; the result is null only if that
            // lookup fails too.
            try
            {
                if (appInfo != null)
                {
                    path = apkPath;
                }
                else
                {
                    path = appContext.getPackageManager().getApplicationInfo(packageName, 0).publicSourceDir;
                }
            }
            catch (PackageManager.NameNotFoundException e2)
            {
                CsLogger.logErrorWithThrowable("DumpXml", "can't find our own package: ", e2);
            }
        }
        return path;
    }

    /**
     * Creates at most one ResourceIndex per path and keeps it for the life of the process, shared
     * by all instances.
     */
    private static ResourceIndex openZip(String path) throws IOException
    {
        ResourceIndex res = zipCache.get(path);
        if (null == res)
        {
            res = new ResourceIndex(path);
            zipCache.put(path, res);
        }
        return res;
    }

    /**
     * Follows the resource's chain of references, recording each step in drawableRefs. Then,
     * unless drawables are skipped, it checks the zip entries for the final name to write it
     * either as an xml drawable or as copied bitmap files.
     */
    private void dumpDrawable(Resources res, int id) throws IOException
    {
        String name;
        String type;
        while (true)
        {
            name = res.getResourceEntryName(id);
            type = res.getResourceTypeName(id);

            // resolve reference
            TypedValue refval = new TypedValue();
            // With resolveRefs false, getValue returns one step at a time, so each alias can be
            // recorded. Example: drawable/a pointing to drawable/b records "drawable/a" to
            // "drawable/b", then id becomes b; if b's value is not a reference, the loop ends.
            res.getValue(id, refval, false);
            if (verbose)
            {
                CsLogger.logVerboseFormatted("DumpXml", "Getting drawable %d/%s outvalue=%d/%s", id, name, refval.data, refval.string);
            }
            // follow references until the real drawable is reached
            if (refval.type == TypedValue.TYPE_REFERENCE)
            {
                String refName = res.getResourceTypeName(refval.data) + "/" + res.getResourceEntryName(refval.data);
                drawableRefs.put(type + "/" + name, refName);
                if (verbose)
                {
                    CsLogger.logVerboseFormatted("DumpXml", "Drawable reference: %s/%s -> %s", type, name, refName);
                }
                id = refval.data;
            }
            else
            {
                break;
            }
        }

        // In skip mode only the reference chain is kept; no files are written.
        if (skipDrawables)
        {
            if (verbose)
            {
                CsLogger.logInfo("DumpXml", "Skipping drawable");
            }
            return;
        }

        // The final id, after the chain, picks both the apk and the entry name to search.
        ArrayList<ZipEntry> zipEntries = openZip(resolvePackagePath(id)).getEntries(res.getResourceEntryName(id));
        boolean isBitmapDrawable = false;
        for (int i = 0; i < zipEntries.size(); i++)
        {
            ZipEntry e = zipEntries.get(i);
            if (!e.getName().endsWith(".xml"))
            {
                isBitmapDrawable = true;
            }
        }

        // If only xml files match the name, interpret the drawable as xml;
        // otherwise copy over the matching drawable files
        if (!zipEntries.isEmpty() && !isBitmapDrawable)
        {
            // Taken only when at least one entry matched and every match is an xml file.
            try
            {
                if (verbose)
                {
                    CsLogger.logInfo("DumpXml", "xml drawable: " + res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
                }
                // The xml drawable is written as text under res/ through writeXml, so its own
                // references get resolved and dumped as well.
                dumpXmlDrawable(res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id), res, res.getXml(id));

            }
            catch (Exception ex)
            {
                // Any failure is logged and ignored; the attribute that referenced the drawable
                // keeps its reference.
                CsLogger.logInfo("DumpXml", "Funny drawable: " + name);
            }
        }
        else
        {
            // name holds the final entry name after the loop; with no matching entries at all this
            // copies nothing.
            dumpDrawables(id, name);
        }
    }

    /**
     * Write an xml resource below res/ in the output folder.
     */
    private void dumpXmlDrawable(String drawableTypeAndName, Resources res, XmlResourceParser xml) throws IOException, XmlPullParserException
    {
        if (verbose)
        {
            CsLogger.logInfo("DumpXml", "Getting xml " + drawableTypeAndName + " : " + xml);
        }
        // "xml/prefs" is written to res/xml/prefs.xml below outputDir.
        writeXml(xml, res, "res/" + drawableTypeAndName + ".xml");
    }

    private String writeXml(XmlResourceParser xml, Resources res, String pathName) throws IOException, XmlPullParserException
    {
        if (verbose)
        {
            CsLogger.logDebug("DumpXml", "Parser: " + xml);
        }

        // Table of the namespaces seen, mapped to their prefixes
        namespaceMap = new HashMap();
        // Mapping the android namespace up front gives it the prefix "android", which matches the
        // "android:" names that resolveValue and the icon code write.
        namespaceMap.put("http://schemas.android.com/apk/res/android", "android");
        // Holds each namespace with the depth of the element where it was first seen; declarations
        // are written on that element.
        namespaceStack = new Stack<NameCount>();

        // Open the output file
        File outFile = new File(outputDir + "/" + pathName);
        if (verbose)
        {
            CsLogger.logDebug("DumpXml", "Output file: " + outFile.getPath());
        }
        // Replaces any existing file; its parent folder must already exist.
        PrintWriter out = new PrintWriter(new FileWriter(outFile));

        // Walk the xml and write output
        int depth = 1;
        // lastWasEndTag asks for a blank line before the next start tag. skipEntity hides the
        // closing tag of a meta-data element that was left out.
        Boolean lastWasEndTag = false;
        String spacer;
        boolean skipEntity = false;
        // The first next() moves past the start of the document.
        int type = xml.next();
        while (type != XmlPullParser.END_DOCUMENT)
        {

            if (type == XmlPullParser.START_TAG)
            {
                // The parser counts the root element as depth 1, so the root is written without
                // indent.
                depth = xml.getDepth();

                // Add any namespaces used by the entity and its attributes
                String ns = xml.getNamespace();
                String entityName = qualifiedName(xml.getNamespace(), xml.getName());
                // pushNamespace ignores empty namespaces and any URI already on the stack.
                pushNamespace(ns, depth);

                StringBuilder entity = new StringBuilder((indent(depth - 1) + "<" + entityName));
                boolean isApplication = xml.getName().equals("application");
                boolean iconEncoutered = false;

                // Add attributes of the entity
                if (xml.getAttributeCount() > 0)
                {
                    for (int i = 0; i < xml.getAttributeCount(); i++)
                    {
                        String attribNs = xml.getAttributeNamespace(i);
                        pushNamespace(attribNs, depth);

                        String attribName = xml.getAttributeName(i);
                        // Compiled files may hold attributes with an empty name but a resource id;
                        // the name is found by scanning android.R.attr for a static field with
                        // that id, so an id equal to android.R.attr.label becomes android:label.
                        if (attribName.equals(""))
                        {
                            // Resolve weird names
                            int id = xml.getAttributeNameResource(i);
                            try
                            {
                                for (Field f : android.R.attr.class.getFields())
                                {
                                    if (Modifier.isStatic(f.getModifiers()) && f.getInt(null) == id)
                                    {
                                        attribName = "android:" + f.getName();
                                        break;
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // If reflection fails, the id is written in hex between brackets
                                // as the name.
                                attribName = "[" + Integer.toHexString(id) + "]";
                            }
                        }

                        String qualifiedName = qualifiedName(attribNs, attribName);
                        if (attribName.equals(""))
                        {
                            // Resolve weird names
                            int id = xml.getAttributeNameResource(i);
                            try
                            {
                                for (Field f : android.R.attr.class.getFields())
                                {
                                    if (Modifier.isStatic(f.getModifiers()) && f.getInt(null) == id)
                                    {
                                        attribName = f.getName();
                                        qualifiedName = "android:" + attribName;
                                        break;
                                    }
                                }
                            }
                            catch (Exception e)
                            {

                                qualifiedName = e + " [" + Integer.toHexString(id) + "]";
                                attribName = qualifiedName;
                            }

                        }

                        String attribValue = xml.getAttributeValue(i);
                        // A manifest whose package differs from the requested one is rewritten to
                        // the requested package, and the change is logged and appended to the
                        // report.
                        if (xml.getName().equals("manifest") && attribName.equals("package") && !this.packageName.equals(attribValue))
                        {
                            String msg = "override manifest package=" + attribValue + " with requested package=" + this.packageName;
                            CsLogger.logWarn("DumpXml", msg);

                            if (report != null)
                            {
                                report.path += msg + "\n";
                            }
                            attribValue = this.packageName;
                        }

                        // resolveValue may inline the value, add a "_" prefix, return null, or
                        // dump the referenced resources as a side effect.
                        attribValue = resolveValue(res, attribValue);
                        // drop icon attributes whose resource could not be kept
                        if (attribValue != null && attribValue.startsWith("_") && attribName.toLowerCase().contains("icon"))
                        {
                            // An icon value marked with "_" is dropped, which leaves
                            // iconEncoutered false so the fallback icon can be added to the
                            // application element.
                            attribValue = null;
                        }

                        if (attribValue != null)
                        {
                            // The first attribute stays on the tag's line; each further one goes
                            // on its own line, indented one level deeper than the tag.
                            entity.append(String.format((i == 0 ? " %s=\"%s\"" : "\n" + indent(depth) + "%s=\"%s\""), qualifiedName, escapeValue(attribValue)));
                        }
                        else if (verbose)
                        {
                            // Logs the raw parser value of an attribute that was left out.
                            CsLogger.logDebug("DumpXml", "Dropped atrrib %s=\"%s\" in entity %s", qualifiedName, xml.getAttributeValue(i), entityName);
                        }

                        if (packageName == null && attribName.equals("package"))
                        {
                            packageName = attribValue;
                        }

                        // Intent filter data is collected only when the sets exist; any attribute
                        // whose name contains "name" on an action element counts.
                        if (actions != null && xml.getName().equals("action") && attribName.contains("name"))
                        {
                            actions.add(attribValue);
                        }

                        // An icon counts only if its value survived resolution.
                        if (attribName.contains("icon") && attribValue != null)
                        {
                            iconEncoutered = true;
                        }

                        if (actions != null && xml.getName().equals("data"))
                        {
                            if (attribName.contains("mimeType"))
                            {
                                mimeTypes.add(attribValue);
                            }
                            if (attribName.contains("scheme"))
                            {
                                schemes.add(attribValue);
                            }
                        }
                    }
                }

                // Write declarations for namespaces used at this level of the
                // document
                for (NameCount nc : namespaceStack)
                {
                    // A namespace is declared on the element at the depth where it was first
                    // pushed; the android namespace on the root manifest gets xmlns:android there.
                    if (nc.count == depth)
                    {
                        // xmlns:android="http://schemas.android.com/apk/res/android"
                        entity.append(String.format("\n" + indent(depth) + "xmlns:%s=\"%s\"", prefixFor(nc.name), escapeValue(nc.name)));
                    }
                }

                // The fallback icon is added only when the output file is the manifest itself.
                boolean isManifestDump = pathName.endsWith("AndroidManifest.xml");
                // Swap in an icon if the manifest's application tag lacks one.
                if (isApplication && iconEncoutered == false & isManifestDump && skipDrawables == false)
                {
                    String iconRef = iconName;
                    String iconName = iconRef.replaceFirst("android:", "");
                    // The identifier is looked up by the full name with its "android:" package,
                    // which resolves the framework drawable.
                    int rateIcon = res.getIdentifier(iconRef, null, null);
                    BitmapDrawable icon = (BitmapDrawable) res.getDrawable(rateIcon);

                    // With the default name, iconName becomes "drawable/rate_star_med_on": the
                    // file goes to res/drawable/rate_star_med_on.png and the tag gets
                    // android:icon="@drawable/rate_star_med_on".
                    File ic = new File(outputDir + "/res/" + iconName + ".png");
                    ic.getParentFile().mkdirs();
                    // PNG is lossless, so the quality argument 0 has no effect.
                    icon.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, new FileOutputStream(ic));
                    if (verbose)
                    {
                        CsLogger.logDebug("DT", "created local icon " + ic);
                    }

                    entity.append(" android:icon=\"@" + iconName + "\"");
                }

                // Close an empty element right away
                if (xml.isEmptyElementTag())
                {
                    entity.append("/>\n");
                    // The empty element's END_TAG is read here, so the loop never writes a
                    // separate closing tag for it; its namespaces and depth are undone at once.
                    xml.next();
                    popNamespaces(depth);
                    depth -= 1;
                }
                else
                {
                    entity.append(">\n");
                }
                if (lastWasEndTag)
                {
                    // Separate an element from a preceding end tag by a
                    // blank line to keep the output readable
                    out.println();
                    lastWasEndTag = false;
                }

                // meta-data without android:value or android:resource in the built text is left
                // out, so one whose value resolveValue dropped is left out too.
                boolean skipmetadata = "meta-data".equals(xml.getName()) && !entity.toString().contains("android:value") && !entity.toString().contains("android:resource");

                if (skipmetadata)
                {
                    skipEntity = true;
                    CsLogger.logDebug("DumpXml", "skipping meta-data without value: " + entity.toString().replaceAll("\\s+", " "));
                }
                else
                {
                    // Output entity
                    out.print(entity.toString());
                }

                if ("manifest".equals(xml.getName()))
                {
                    String pkg = packageName;
                }
            }
            else if (type == XmlPullParser.END_TAG)
            {
                // Hides the closing tag of the meta-data element left out above.
                if (skipEntity)
                {
                    skipEntity = false;
                }
                else
                {
                    // depth still holds this element's depth from its start tag, so depth - 1
                    // indents the closing tag to match the opening line.
                    spacer = indent(depth - 1);
                    String prefix = prefixFor(xml.getNamespace());
                    // Write closing tag to output
                    String outputName = prefix.equals("") ? xml.getName() : prefix + ":" + xml.getName();
                    out.print((spacer + "</" + outputName + ">\n"));
                }
                // Makes the next start tag be preceded by a blank line.
                lastWasEndTag = true;
                // Removes namespaces first declared at this element's depth, so siblings declare
                // them again if they use them.
                popNamespaces(depth);
                depth -= 1;
            }
            else if (type == XmlPullParser.TEXT)
            {
                // Text content is escaped like attribute values.
                out.print((escapeValue(xml.getText())));
            }
            type = xml.next();
        }
        out.close();

        // Write the collected drawable references
        File refsFile = new File(outputDir, "res/values/references.xml");
        // Written after every writeXml, including nested drawable dumps, so the file always holds
        // every alias collected so far.
        writeReferences(refsFile);

        return outFile.getPath();
    }

    private static String escapeValue(String val)
    {
        // Values with none of the four characters are returned unchanged; otherwise the whole
        // value is encoded, for example a&b becomes a&amp;b.
        Matcher m = escapePattern.matcher(val);
        if (m.find())
        {
            String descr = "value needs escaping: " + val;
            CsLogger.logDebug("DumpXml", descr);
            val = TextUtils.htmlEncode(val);
        }
        return val;
    }

    /**
     * Resolve references and dump any referred Drawable resources.
     */
    private String resolveValue(Resources res, String val) throws IOException, XmlPullParserException
    {
        // Only "@" references and "?" theme attributes are resolved; plain values such as "true"
        // or ordinary text come back unchanged.
        if (val.startsWith("@") || val.startsWith("?"))
        {
            try
            {
                int id = 0;
                try
                {
                    // replaceFirst(".", "") removes the first character, since the dot matches any
                    // character; compiled values look like "@" followed by a decimal id, which
                    // parses directly.
                    id = Integer.parseInt(val.replaceFirst(".", ""));

                }
                catch (NumberFormatException ex)
                {
                    if (verbose)
                    {
                      CsLogger.logInfo("DumpXml", "value already set to non-resource: " + val);
                    }
                    // Named references such as "@drawable/icon" are looked up by name, with
                    // packageName as the default package.
                    id = res.getIdentifier(val.replaceFirst(".", ""), null, packageName);
                }
                String type = res.getResourceTypeName(id);
                // keep references to android's own resources (only drawables
                // when requireDrawable is set)
                if ((!requireDrawable || type.equals("drawable")) && res.getResourcePackageName(id).equals("android"))
                {
                    // getResourceName includes the package, so a framework drawable stays as
                    // "@android:drawable/..." and is not dumped.
                    return val.substring(0, 1) + res.getResourceName(id);
                }

                // Normalises the value to "@type/entry", for example "@drawable/icon"; this form
                // is returned for drawables, xml, styles and other kept references.
                val = val.substring(0, 1) + type + "/" + res.getResourceEntryName(id);

                // Strings are replaced by their text, so the output does not depend on the apk's
                // string resources.
                if (type.equals("string"))
                {
                    // Strings are inlined as their text, which escapeValue encodes when written.
                    // Text that starts with "@" gets a "_" prefix so it is not read back as a
                    // reference.
                    val = res.getString(id);
                    if (val.startsWith("@"))
                    {
                        val = "_" + val;
                        CsLogger.logInfo("DumpXml", "Changed bad string value " + val);
                    }
                    return val;
                }
                if (type.equals("bool"))
                {
                    // Booleans and integers are inlined as text, such as "true" or "3".
                    return Boolean.valueOf(res.getBoolean(id)).toString();
                }
                if (type.equals("integer"))
                {
                    return Integer.valueOf(res.getInteger(id)).toString();
                }
                if (type.equals("drawable"))
                {
                    // The drawable files are dumped and the reference is kept, so it points at the
                    // copied resource.
                    dumpDrawable(res, id);
                    return val;
                }
                if (type.equals("xml"))
                {
                    dumpXmlDrawable(res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id), res, res.getXml(id));
                    return val;
                }
                // These are kept as references and nothing is dumped for them.
                if (type.equals("style") || type.equals("layout") || type.equals("id"))
                {
                    return val;
                }

                // Arrays, raw files and dimens get a "_" prefix, colors become null so writeXml
                // drops the attribute, and mipmaps are dumped and keep their reference through the
                // return at the end.
                if (type.equals("array"))
                {
                    CsLogger.logInfo("DumpXml", "Dropping array " + val);
                    val = "_" + val;
                }
                else if (type.equals("raw"))
                {
                    CsLogger.logInfo("DumpXml", "Dropping raw " + val);
                    val = "_" + val;
                }
                else if (type.equals("color"))
                {
                    CsLogger.logInfo("DumpXml", "Dropping color " + val);
                    val = null;
                }
                else if (type.equals("mipmap"))
                {
                    dumpDrawable(res, id);
                }
                else if (type.equals("dimen"))
                {
                    CsLogger.logInfo("DumpXml", "Dropping dimen " + val);
                    val = "_" + val;
                }
                else if (type.equals("attr"))
                {
                    return val; // just leave as is
                }
                else
                {
                    // Any other type is reported and its normalised reference is kept.
                    CsLogger.reportBug(new Throwable("type: " + type + "  val: \"" + val + "\""));
                }
            }
            catch (Resources.NotFoundException ex)
            {
                // A missing "@" reference gets the "_" prefix; a missing "?" value is kept
                // unchanged.
                CsLogger.logInfoWithThrowable("DumpXml", "Resource not found: " + val, ex);
                if (val.startsWith("@"))
                {
                    // Change to something that's ok for the xml parser, but
                    // bound to fail later on
                    val = ("_" + val);
                }
            }
        }
        return val;
    }

    /**
     * Counts the calls of one range search, to bound it.
     */
    private int repeatedCalls = 0;
    /**
     * Shared with pushNamespace and popNamespaces and recreated at the start of each writeXml.
     */
    private Stack<NameCount> namespaceStack;

    /**
     * Returns the highest valid id in [low, high], assuming valid ids run without gaps from low;
     * it returns -1 when low is not valid or when the depth or call bound is hit. repeatedCalls
     * counts across the whole recursion and only writePublicPadding resets it. Example: valid
     * 0x7f020000 to 0x7f020004 over a range ending at 0x7f02ffff makes the upper half fail at
     * 0x7f028000, and the search keeps narrowing down to 0x7f020004.
     */
    private int binarySearchResource(Resources res, int low, int high, int depth)
    {
        this.repeatedCalls++;
        if (depth > 17 || this.repeatedCalls > 100)
        {
            CsLogger.logInfo("YW", "Too deep! " + Integer.toHexString(low) + " - " + Integer.toHexString(high) + " [" + depth + "] + [" + this.repeatedCalls + "]");
            return -1;
        }

        try
        {
            // Trigger NotFoundException if this is invalid
            res.getResourceEntryName(low);

            // Done?
            if (low == high)
            {
                return low;
            }
        }
        catch (Resources.NotFoundException nop)
        {
            return -1;
        }

        // Try in the upper half
        int suggestion = binarySearchResource(res, low + (high - low) / 2 + 1, high, depth + 1);
        if (suggestion >= 0)
        {
            // Yep, the range is up there somewhere
            return suggestion;
        }

        // Nope, the range is in the bottom half
        return binarySearchResource(res, low, low + (high - low) / 2, depth + 1);
    }

    /**
     * Create public-padding.xml with the id range of each resource type
     */
    private void writePublicPadding(Resources res) throws IOException
    {
        // open the output
        File outFile = new File(outputDir + "/public-padding.xml");
        // Replaces any earlier file; bytes are written in the platform default charset.
        FileOutputStream outwr = new FileOutputStream(outFile);

        // Format lead-in
        String file = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n";
        outwr.write(file.getBytes());

        // Walk all type ids of the app's package
        for (int curType = 0; curType <= 255; curType++)
        {
            // Entry 0 of each type in the app's package: the type id sits in bits 16 to 23, so
            // curType 2 gives 0x7f020000; an absent type throws NotFoundException and is skipped.
            int resID = 0x7f000000 | (curType << 16);
            try
            {
                // Resolve the name for our resource type
                String typeName = res.getResourceTypeName(resID);

                // Resolve the range for this resource type
                this.repeatedCalls = 0;
                // Searches the whole entry range of the type. For drawable ids 0x7f020000 to
                // 0x7f020004 the line has start 0x7f020000 and end 0x7f020004; a failed search
                // gives -1, which prints as ffffffff.
                int lastEntry = binarySearchResource(res, resID, resID | 0x0000ffff, 0);

                // Output
                outwr.write(("\t<public-padding type=\"" + typeName + "\" name=\"yw" + typeName + "\" start=\"0x" + Integer.toHexString(resID) + "\" end=\"0x" + Integer.toHexString(lastEntry) + "\" />\n").getBytes());
            }
            catch (Resources.NotFoundException nop)
            {
                // This type is not present
            }
        }

        // Format lead-out
        file = "</resources>\n";
        outwr.write(file.getBytes());

        // Close out
        outwr.close();
    }

    // Format sugar for XML entity hierarchy
    private static String indent(int i)
    {
        // Four spaces per level, so indent(2) gives eight spaces.
        StringBuilder result = new StringBuilder();
        for (int x = 0; x < i; x++)
        {
            result.append("    ");
        }
        return result.toString();
    }

    /**
     * A null or empty namespace gets no prefix; an unmapped one gets the next letter from
     * nextPrefix and keeps it until namespaceMap is recreated.
     */
    private String prefixFor(String namespace)
    {
        String result = "";
        if (namespace != null && !"".equals(namespace))
        {
            result = (String) namespaceMap.get(namespace);
            if (result == null)
            {
                result = new String(new char[] { ++nextPrefix });
                namespaceMap.put(namespace, result);
            }
        }
        return result;
    }

    /**
     * Considering the mapping between all xml-namespace and terse prefixes,
     * build the appropriate qualified name.
     * 
     * @param namespace
     *            The namespace we want to resolve
     * @param name
     *            The base name of the tag.
     * @return The qualified name of the tag - either [prefix]:[name], or
     *         unchanged name
     */
    private String qualifiedName(String namespace, String name)
    {
        // For a namespace with no prefix, the name is returned as it is; otherwise the result is
        // "prefix:name", such as "android:label".
        String prefix = prefixFor(namespace);
        if (prefix == null || prefix.length() == 0)
        {
            return name;
        }
        return prefix + ":" + name;
    }

    /**
     * Add a namespace to the stack we maintain
     * 
     * @param ns
     *            The namespace to consider
     * @param depth
     *            The depth, in the tree, of the element where it occurs
     */
    private void pushNamespace(String ns, int depth)
    {
        // Since a URI already anywhere on the stack is not pushed again, it is declared only at
        // its outermost use.
        if (ns == null || ns.equals(""))
        {
            return;
        }

        for (NameCount nc : namespaceStack)
        {
            if (nc.name.equals(ns))
            {
                // We match this namespace
                return;
            }
        }
        // We didn't match the namespace - push it
        namespaceStack.push(new NameCount(ns, depth));
    }

    /**
     * Considering backtracking at a level, pop any namespaces that are no
     * longer needed
     * 
     * @param toDepth
     *            The depth we're backtracking to
     */
    private void popNamespaces(int toDepth)
    {
        // Pops only from the top while the top entry belongs to toDepth; pushes happen in order of
        // increasing depth, so the closing element's namespaces are on top.
        while (!namespaceStack.empty() && namespaceStack.peek().count == toDepth)
        {
            namespaceStack.pop();
        }
    }

    /**
     * Must be set before dumpManifest runs for a fake package, since that branch writes into the
     * report; writeXml checks for null.
     */
    public final void setReport(PackageHashOptions packageReport)
    {
        report = packageReport;
    }

    /**
     * Returns the set itself, filled by writeXml, or null unless the three-argument constructor
     * ran; the two getters below work the same way.
     */
    public final Set<String> getActions()
    {

        return actions;
    }

    public final Set<String> getMimeTypes()
    {
        return mimeTypes;
    }

    public final Set<String> getSchemes()
    {
        return schemes;
    }

    private static XmlResourceParser parserFromBytes(byte[] bytes)
    {
        try
        {
            // The class, constructor and method are looked up only on the first call and kept in
            // static fields.
            if (newParserMethod == null)
            {
                String XML_BLOCK_CLASS = "android.content.res.XmlBlock";
                String NEW_PARSER_METHOD = "newParser";
                Class blockClass;
                blockClass = Class.forName(XML_BLOCK_CLASS);
                // The constructor that takes a single byte array.
                xmlBlockConstructor = blockClass.getConstructor(((byte[]) (bytes)).getClass());
                newParserMethod = blockClass.getMethod(NEW_PARSER_METHOD, new Class[0]);
            }

            Object block = xmlBlockConstructor.newInstance(bytes);
            return ((XmlResourceParser) newParserMethod.invoke(block));
        }
        catch (Exception e)
        {
            // Any failure becomes a RuntimeException, which dumpManifest catches, logs and
            // reports.
            throw new RuntimeException(e);
        }
    }

    /**
     * Saves the apk's compiled AndroidManifest.xml as badapks/<package>.xml in the files folder,
     * then broadcasts a command asking for a log upload. Any failure is logged at verbose level
     * and swallowed.
     */
    public final void reportBadApk()
    {

        try
        {
            // try to store a copy for debugging purposes
            File apk = new File(apkPath);
            File dir = new File(appContext.getFilesDir(), "badapks");
            dir.mkdirs();
            // Files older than a day are removed before the new copy is written.
            deleteOldFiles(dir);
            File outfile = new File(dir, packageName + ".xml");

            FileInputStream ins = null;

            try
            {
                ins = new FileInputStream(apk);
                ZipFile zip = new ZipFile(apk);
                // ZipFile.getInputStream looks the entry up by name, so a new ZipEntry with the
                // manifest's name finds it.
                ZipEntry zipEntry = new ZipEntry("AndroidManifest.xml");
                java.io.InputStream inputStream = zip.getInputStream(zipEntry);

                FileUtils.copyToFile(inputStream, outfile);

            }
            finally
            {
                if (ins != null)
                {
                    ins.close();
                }
            }
            // trigger log upload of logged errors
            Intent i = new Intent("dorbeno.action.CMD");
            i.putExtra("cmd", "upload_log_after_crash");
            i.putExtra("pkg", MgmtUtils.getMgmtPackageName());
            i.putExtra("comment", "failed dumping xml for package " + packageName);
            
            appContext.sendBroadcast(i); 
        }
        catch (Exception e)
        {
            CsLogger.logVerboseWithThrowable("DumpXml", "Failed copying bad apk file", e);
        }
    }

    /**
     * Copies every file in badapks into the caller's zip stream as an entry named after the file.
     * Any failure ends the loop and is logged without the exception.
     */
    public static void addBadApksToZip(Context context, ZipOutputStream zipFile)
    {

        try
        {
            File dir = new File(context.getFilesDir(), "badapks");
            if (dir.exists() && dir.isDirectory())
            {
                for (File file : dir.listFiles())
                {
                    ZipEntryOutputStream ins = null;
                    FileInputStream fis = null;

                    try
                    {
                        // stream for the zip entry
                        ins = new ZipEntryOutputStream(zipFile, file.getName());

                        // open given file
                        fis = new FileInputStream(file);
                        // copy content from file to ZipEntry
                        CsUtils.copyStream(fis, ins, false);

                    }
                    finally
                    {
                        if (fis != null)
                        {
                            fis.close();
                        }
                        if (ins != null)
                        {
                            ins.close();
                        }
                    }
                }

            }
        }
        catch (Exception e)
        {
            CsLogger.logErrorPlain("DumpXml", "failed adding bad apks to ");
        }

    }

    /**
     * 86400000 milliseconds is 24 hours, so files last modified more than a day ago are deleted;
     * delete results are ignored and errors are only logged.
     */
    private static void deleteOldFiles(File dir)
    {
        try
        {
            if (dir.exists() && dir.isDirectory())
            {
                for (File file : dir.listFiles())
                {
                    if (file.lastModified() < new java.util.Date().getTime() - 86400000)
                    {
                        file.delete();
                    }
                }
            }
        }
        catch (Exception e)
        {
            CsLogger.logVerbose("DumpXml", "failed clearing folder " + dir.getAbsolutePath());
        }
    }

}
