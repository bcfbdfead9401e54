/*
 * Every query, insert, update and delete goes to one SQLite phones table whatever the URI, whereas
 * the platform's contacts provider serves different tables for different URIs.
 */
package com.welrezo.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import org.robolectric.Robolectric;

/**
 * Stand-in for the device's contacts provider, which Robolectric lacks: keeps the phone rows it
 * is given (display name and number) in SQLite and answers queries by running them on that table.
 */
public class ContactsStandIn extends ContentProvider {
  private SQLiteDatabase db;

  public static ContactsStandIn install() {
    return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, " + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT)");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    return db.query("phones", projection, selection, args, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return Uri.withAppendedPath(uri, String.valueOf(db.insert("phones", null, values)));
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return db.delete("phones", selection, args);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return db.update("phones", values, selection, args);
  }

  @Override
  public String getType(Uri uri) {
    return Phone.CONTENT_TYPE;
  }
}
