/*
 * Creates and upgrades the SQLite file "iampregnancy.db" at schema version 3. onCreate issues one
 * CREATE TABLE per table, each in a try with an empty catch, so a statement that fails, for
 * instance because the table already exists, is ignored and the rest still run. onUpgrade depends
 * on that: it calls onCreate again, which adds only the missing tables and leaves existing ones
 * and their rows untouched.
 */
package com.sellevan.pregnancy;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public class OldDB extends SQLiteOpenHelper {

    public Context mContext;
    public SharedPreferences sp;

    public OldDB(Context context) {
        // With version 3 the framework calls onCreate when the file is new and onUpgrade when it
        // opens a file stored at a lower version.
        super(context, "iampregnancy.db", null, 3);
        mContext = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        //create all table first time installation application

        try {
            db.execSQL("create table CAL_DATA (ID integer primary key autoincrement,Y INTEGER, M INTEGER, D INTEGER, NOTE TEXT, PILL TEXT, SYMP TEXT, EVENT TEXT, SYMP_VAL TEXT);");
        } catch (Exception e) { }
        try {
            db.execSQL("create table WEIGHT_DATA (ID integer primary key autoincrement,WEEK INTEGER, W REAL);");
        } catch (Exception e) { }
        try {
            db.execSQL("create table SETTINGS_MENU (ID integer primary key autoincrement, MENU_VISIBLE INTEGER, MENU_NPP INTEGER);");
        } catch (Exception e) { }
        try {
            db.execSQL("CREATE TABLE LIST (id INTEGER PRIMARY KEY AUTOINCREMENT,  NAME TEXT, SEL INTEGER, KAT INTEGER );");


        } catch (Exception e) { }


        try {
            db.execSQL("CREATE TABLE KICKS (id INTEGER PRIMARY KEY AUTOINCREMENT,  DAT REAL, END REAL, DUR TEXT, KICK INTEGER );");
        } catch (Exception e) { }

        try {
            db.execSQL("CREATE TABLE PREF (id INTEGER PRIMARY KEY AUTOINCREMENT,  NAME TEXT,  YL INTEGER, ML INTEGER, DL INTEGER, VID INREGER, WEEK INTEGER, " +
                    "DAY INTEGER, YT INTEGER, MT INTEGER, DT INTEGER, YD INTEGER, MD INTEGER, DD INTEGER, VES REAL, HEIGHT REAL, MVES INTEGER, " +
                    "MHEIGHT INTEGER, DAYB INTEGER, MB INTEGER, YB INTEGER, HB INTEGER, MINB INTEGER, BABYBIRTH INTEGER);");
        } catch (Exception e) { }

        // These four statements share one try, so if LIKE_NAME cannot be created, CONTRA, PHOTO
        // and NOTIFI are skipped as well.
        try {
            db.execSQL("CREATE TABLE LIKE_NAME (id INTEGER PRIMARY KEY AUTOINCREMENT,  NAME TEXT, LINK TEXT, COUNTRY TEXT, DESCR TEXT, BG INTEGER );");
            db.execSQL("CREATE TABLE CONTRA (id INTEGER PRIMARY KEY AUTOINCREMENT,  START REAL, END REAL);");
            db.execSQL("CREATE TABLE PHOTO (id INTEGER PRIMARY KEY AUTOINCREMENT,  MONTH INTEGER, PATH TEXT);");

            db.execSQL("CREATE TABLE NOTIFI (id INTEGER PRIMARY KEY AUTOINCREMENT,  H INTEGER, MIN INTEGER,TITLE TEXT, FLAG INTEGER);");
        } catch (Exception e){}

        //symptoms / events / pills
        try {db.execSQL("CREATE TABLE SPRPILL (id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT);");}catch (Exception e){}
        try {db.execSQL("CREATE TABLE SPRSYMP (id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT);");}catch (Exception e){}
        try {db.execSQL("CREATE TABLE SPREVENT (id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT);");}catch (Exception e){}

        try {db.execSQL("CREATE TABLE NOTIF (id INTEGER PRIMARY KEY AUTOINCREMENT, H INTEGER, M INTEGER," +
                " DAY INTEGER, MONTH INTEGER, YEAR INTEGER, R_DAY INTEGER, R_WEEK INTEGER, C INTEGER," +
                " TEXT_NOTIFI TEXT, FLAG INTEGER );");} catch (Exception e){}

        try {db.execSQL("CREATE TABLE LIKE_POST (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ID_POST INTEGER, TITLE TEXT, POST TEXT, LINK TEXT, IMG TEXT, KAT INTEGER, " +
                "DAT TEXT, NAME TEXT);");} catch (Exception e){}

        try {db.execSQL("CREATE TABLE LIKE_MUSIC (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "TITLE TEXT, SUBTITLE TEXT, LINK TEXT);");} catch (Exception e){}


    }



    /**
     * oldVersion and newVersion are never read, so every upgrade runs the same steps. NOTIF,
     * LIKE_POST and LIKE_MUSIC are created here and then attempted again inside onCreate, where
     * those repeat attempts fail and are swallowed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //update data for DB version 3

        try {db.execSQL("CREATE TABLE NOTIF (id INTEGER PRIMARY KEY AUTOINCREMENT, H INTEGER, M INTEGER," +
                " DAY INTEGER, MONTH INTEGER, YEAR INTEGER, R_DAY INTEGER, R_WEEK INTEGER, C INTEGER," +
                " TEXT_NOTIFI TEXT, FLAG INTEGER );");} catch (Exception e){}

        try {db.execSQL("CREATE TABLE LIKE_POST (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ID_POST INTEGER, TITLE TEXT, POST TEXT, LINK TEXT, IMG TEXT, KAT INTEGER, " +
                "DAT TEXT, NAME TEXT);");} catch (Exception e){}


        try {db.execSQL("CREATE TABLE LIKE_MUSIC (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "TITLE TEXT, SUBTITLE TEXT, LINK TEXT);");} catch (Exception e){}




        // Fills in any other table absent from the older file. A table that already exists keeps
        // its old columns even when its CREATE statement in onCreate lists more.
        onCreate(db);

    }

}
