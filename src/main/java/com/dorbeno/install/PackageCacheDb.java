/*
 * Stores one row of package details per package name in a SQLite table named cache, and turns rows
 * into CSAPackageInfoEx objects and back. SQLiteOpenHelper creates the table on first open through
 * onCreate. A schema version change in either direction drops the table and creates it again, so
 * every cached row is lost. findPackage and listAllPackages read rows through getCsaPackageInfo,
 * and savePackage removes any old row for the name before writing the new one. The static
 * deleteByName and deleteAll work on a database handle the caller passes in.
 */
package com.dorbeno.install;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.Vector;

public final class PackageCacheDb extends SQLiteOpenHelper
{

    /**
     * While this stays null, every query returns all columns of the table.
     */
    String [] columns = null;

	public PackageCacheDb(Context context)
	{
		// Opens cache.db at schema version 9; a stored database with any other version goes
		// through onUpgrade or onDowngrade.
		super(context, "cache.db", null, 9);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// pkgname is the primary key, so the table holds at most one row per package; the BOOLEAN
		// columns are read back as integers.
		String CREATE_TABLE = "CREATE TABLE " + "cache" + "("
				+ "pkgname" + " TEXT PRIMARY KEY,\n"
				+ "filename" + " TEXT,\n"
				+ "last_modified" + " LONG,\n"
				+ "m_hash" + " TEXT DEFAULT NULL,\n"
				+ "crc" + " TEXT DEFAULT NULL,\n"
				+ "is_system" + " BOOLEAN,\n"
				+ "is_updated_system" + " BOOLEAN,\n"
				+ "version" + " INTEGER DEFAULT NULL,\n"
				+ "outside_version" + " INTEGER DEFAULT NULL,\n"
				+ "certificate" + " TEXT DEFAULT NULL,\n"
				+ "gen_ver" + " TEXT DEFAULT NULL,\n"
				+ "loader_ver" + " TEXT DEFAULT NULL);";
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase oldDb, int oldVersion, int newVersion)
	{
		// Drops the table instead of migrating it, so every cached entry is discarded on a version
		// change and the table starts empty.
		oldDb.execSQL("DROP TABLE IF EXISTS " + "cache" + ";");
		// Must stay identical to the schema in onCreate, because later queries read whichever of
		// the two paths built the table.
		String CREATE_TABLE = "CREATE TABLE " + "cache" + "("
				+ "pkgname" + " TEXT PRIMARY KEY,\n"
				+ "filename" + " TEXT,\n"
				+ "last_modified" + " LONG,\n"
				+ "m_hash" + " TEXT DEFAULT NULL,\n"
				+ "crc" + " TEXT DEFAULT NULL,\n"
				+ "is_system" + " BOOLEAN,\n"
				+ "is_updated_system" + " BOOLEAN,\n"
				+ "version" + " INTEGER DEFAULT NULL,\n"
				+ "outside_version" + " INTEGER DEFAULT NULL,\n"
				+ "certificate" + " TEXT DEFAULT NULL,\n"
				+ "gen_ver" + " TEXT DEFAULT NULL,\n"
				+ "loader_ver" + " TEXT DEFAULT NULL);";
		oldDb.execSQL(CREATE_TABLE);
	}

	@Override
	public void onDowngrade(SQLiteDatabase oldDb, int oldVersion, int newVersion)
	{
		// A move to a lower version is handled the same way: drop and recreate.
		onUpgrade(oldDb, oldVersion, newVersion);
	}

	/**
	 * Returns the row for pkgName as a CSAPackageInfoEx, or null when no row has that name; the
	 * cursor is closed whether or not reading succeeds.
	 */
	public CSAPackageInfoEx findPackage(String pkgName)
	{

		SQLiteDatabase db = getWritableDatabase();

		CSAPackageInfoEx result = null;
		Cursor cursor = db.query(false, "cache", columns, "pkgname" + "= ?", new String[] {pkgName}, null, null, null, null);

		try {

			// With pkgname as primary key at most one row can match, so only the first is read.
			if (cursor.moveToFirst())
				result = getCsaPackageInfo(cursor);
			
		} finally {
			cursor.close();
		}

		return result;
	}
	
	/**
	 * Copies each column of the cursor's current row into a new object; getColumnIndexOrThrow
	 * throws if the cursor lacks any of these columns.
	 */
	private static CSAPackageInfoEx getCsaPackageInfo(Cursor cursor) {

	    CSAPackageInfoEx result = new CSAPackageInfoEx();

	    result.package_name = getStringColumn(cursor, "pkgname");
	    result.certificate = getStringColumn(cursor, "certificate");
	    result.m_hash = getStringColumn(cursor, "m_hash");
	    result.versioncode = getIntColumn(cursor, "version");
	    result.outside_versioncode = getIntColumn(cursor, "outside_version");
	    result.generator_version = getStringColumn(cursor, "gen_ver");
	    result.loader_version = getStringColumn(cursor, "loader_ver");
	    // The flags are stored as integers, so any non-zero value reads as true.
	    result.system_flag = getIntColumn(cursor, "is_system") != 0;
	    result.updated_system_app_flag = getIntColumn(cursor, "is_updated_system") != 0;
	    result.cache_crc = getStringColumn(cursor, "crc");
	    result.cache_last_modified = cursor.getLong(cursor.getColumnIndexOrThrow("last_modified"));
	    result.filename = getStringColumn(cursor, "filename");
	    
		return result;
	}

	/**
	 * Builds a list with one CSAPackageInfoEx per row, in the order the query returns them; an
	 * empty table gives an empty list.
	 */
	public List listAllPackages()
	{
		List packages = new Vector();

		SQLiteDatabase db = getWritableDatabase();

		Cursor cursor = db.query(false, "cache", columns, null, null, null, null, null, null);

		try {

			if (cursor!= null)
			{
				if (cursor.moveToFirst())
				{
					do
						packages.add(getCsaPackageInfo(cursor));
					while (cursor.moveToNext());
				}
			}
			
		} finally {
			if (cursor!= null)
				cursor.close();
		}

        return packages;
	}

	/**
	 * Returns the number of rows removed: 0 when the name is not cached, otherwise 1 because
	 * pkgname is unique.
	 */
	public int deletePackage(String packageName) {
        return deleteByName(getWritableDatabase(), packageName);
	}

    /**
     * Replaces the cached row for item.package_name; the delete runs in its own transaction and
     * finishes before the insert transaction begins.
     */
    public void savePackage(CSAPackageInfoEx item)
    {

        deletePackage(item.package_name);
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {

            ContentValues values = new ContentValues();
            // - primary key
            values.put("pkgname", item.package_name);
            values.put("certificate", item.certificate);

            values.put("last_modified", item.cache_last_modified);
            values.put("version", item.versioncode);
            values.put("outside_version", item.outside_versioncode);
            // ContentValues stores the boolean flags, which SQLite keeps as 1 or 0.
            values.put("is_system", item.system_flag);
            values.put("is_updated_system", item.updated_system_app_flag);

            values.put("m_hash", item.m_hash);
            values.put("gen_ver", item.generator_version);
            values.put("loader_ver", item.loader_version);
            values.put("crc", item.cache_crc);
            values.put("filename", item.filename);
            
            // replace overwrites any row with the same pkgname, so the write goes through even if
            // a row for the name appeared after the delete.
            db.replace("cache", null, values);
            // Without this mark endTransaction rolls the work back, which is what happens if
            // anything before it throws.
            db.setTransactionSuccessful();

        } finally
        {
            db.endTransaction();
        }
    }

    /**
     * Deletes rows matching pkgName inside a transaction on the given handle and returns how many
     * were removed.
     */
    static int deleteByName(final SQLiteDatabase db, final String pkgName)
	{
        int result = 0;
        db.beginTransaction();
        try
        {
            result = db.delete("cache", "pkgname" + "= ?",
                    new String[] {pkgName});

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }
        return result;
	}

	public static void deleteAll(SQLiteDatabase db) {
        db.beginTransaction();
        try
        {
            // A where clause of 1 matches every row, and unlike null it makes delete report the
            // removed row count, which is not used here.
            db.delete("cache", "1", null);

            db.setTransactionSuccessful();
        } finally
        {
            db.endTransaction();
        }
	}

    private static String getStringColumn(Cursor cursor, String colName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(colName));
    }

    private static int getIntColumn(Cursor cursor, String colName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(colName));
    }

    /**
     * Empties the table with a raw statement outside any transaction, unlike deleteAll, and keeps
     * the table itself.
     */
    public void clearAll()
    {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(String.format("DELETE FROM %s", "cache"));
    }

}
