/*
 * SQLiteOpenHelper for npay.db at version 1. onCreate builds the user_credentials, catalog and
 * catalog_translations tables when the database is first created. The helper methods run raw SQL
 * on the writable database, and the caller closes any returned cursor.
 */
package io.npay.db_conn;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's SQLite database: user credentials, the catalog and its translations. Cursors
 * returned by select and getContentById are already on their first row.
 */
public class NPayQueryHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "npay.db";
	private static final int DATABASE_VERSION = 1;

	public NPayQueryHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns default to empty strings and registered to the text "0", so a row inserted with
		// only some columns still reads non-null values for the rest.
		db.execSQL("CREATE TABLE user_credentials (id INTEGER PRIMARY KEY, sdk_key TEXT DEFAULT '', imei TEXT DEFAULT '', "
				+ "imsi TEXT DEFAULT '', msisdn TEXT DEFAULT '', id_user_npay TEXT DEFAULT '', token_mobile TEXT DEFAULT '', "
				+ "uuid TEXT DEFAULT '', registered TEXT DEFAULT '0')");
		// purchased defaults to 0 and status to 1. catalog_translations relates to catalog only
		// through sku, with no key or constraint.
		db.execSQL("CREATE TABLE catalog (id_item TEXT, sku TEXT, country_code TEXT, base_price INTEGER, base_currency_code TEXT, "
				+ "id_carrier TEXT, id_rate TEXT, amount NUMERIC, currency_code TEXT, i_type INTEGER, "
				+ "purchased INTEGER DEFAULT 0, status INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE catalog_translations (sku TEXT, language_code TEXT, name TEXT, description TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor select(String sql) {
		Cursor cursor = getWritableDatabase().rawQuery(sql, null);
		// The result of moveToFirst is ignored: for an empty result the cursor has no row, so
		// callers check getCount before reading columns.
		cursor.moveToFirst();
		return cursor;
	}

	public void insert(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	public void update(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	public Cursor getContentById(String table, int id) {
		// The table name goes into the SQL text and only the id is bound. Of the tables created
		// here, only user_credentials has an id column.
		Cursor cursor = getWritableDatabase().rawQuery("SELECT * FROM " + table + " WHERE id = ?", new String[] { String.valueOf(id) });
		cursor.moveToFirst();
		return cursor;
	}
}
