/*
 * Creates and seeds the app's SQLite database through SQLiteOpenHelper. The constructor loads the
 * seed string arrays from resources, so they are ready when onCreate runs on the first open of a
 * missing database file. onCreate creates the tables, inserts one SETT row, fills the SPR lookup
 * table with a VID code for each source list and then fills LIST from two parallel arrays. When a
 * database stored with a version below DATABASE_VERSION is opened, onUpgrade runs instead and only
 * tries to add the BUDGET table and its categories.
 */
package com.sellevan.pregnancy;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "pregnancy.db";
    /**
     * Raising this number makes the helper call onUpgrade on existing databases, while a fresh
     * install runs onCreate only.
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * Kept because onCreate reads the list arrays through it, after construction has finished.
     */
    public Context context;

    public String[] ArrayP;
    public String[] ArrayS;
    public String[] ArrayE;
    public String[] ArrayM;
    /**
     * Final and assigned once in the constructor, so onCreate and onUpgrade both seed from the
     * same budget category names.
     */
    public final String[] ArrayBudg;
    public String[] ArrayMI;
    public String[] ArraySympI;
    public String[] ArraySport;
    public String[] ArraySportI;

    public String[] MyList;
    public String[] MyListId;


    public DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        ArrayP = context.getResources().getStringArray(R.array.pill);
        ArrayS = context.getResources().getStringArray(R.array.symp);
        ArrayE = context.getResources().getStringArray(R.array.event);
        ArrayM = context.getResources().getStringArray(R.array.mood);
        ArrayBudg = context.getResources().getStringArray(R.array.budget);
        ArrayMI = context.getResources().getStringArray(R.array.mood_icon);
        ArraySympI = context.getResources().getStringArray(R.array.icon_symp);
        ArraySport = context.getResources().getStringArray(R.array.sport);
        ArraySportI = context.getResources().getStringArray(R.array.sport_icon);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        final String CRT_TABLE_BUD = "CREATE TABLE BUDGET (id INTEGER PRIMARY KEY AUTOINCREMENT, DAT TEXT, TITLE TEXT, COST REAL, C INTEGER, CAT INTEGER);";

        final String CRT_TABLE_SETT = "CREATE TABLE SETT (id INTEGER PRIMARY KEY AUTOINCREMENT,  WEIGHT REAL, HEIGHT REAL, AUTOMATIC INTEGER, DATE_MENSTR TEXT, DATE_PDR TEXT, SROK_W INTEGER, SROK_D INTEGER, DATE_SROK TEXT, DATE_END TEXT, VID_END INTEGER, COMM TEXT);";


        final String CRT_TABLE_NOTIFI = "CREATE TABLE NOTIFI (id INTEGER PRIMARY KEY AUTOINCREMENT,  TITLE TEXT, DAT REAL, H INTEGER, MIN INTEGER, VID INTEGER, REPEAT INTEGER, OFF INTEGER, SUBTITLE TEXT, SOURCE TEXT, ALERT INTEGER );";

        final String CRT_TABLE_DIARY = "CREATE TABLE DIARY (id INTEGER PRIMARY KEY AUTOINCREMENT, DAT TEXT, TIMESTAMP REAL, VID INTEGER, TITLE TEXT, NOTIFI INTEGER, TIME_NOTIFI REAL, ID_SPR INTEGER);";

        final String CRT_TABLE_POLL = "CREATE TABLE POLL (id INTEGER PRIMARY KEY AUTOINCREMENT,  POS INTEGER, ID_POST INTEGER, USER_ID);";

        final String CRT_TABLE_SPR = "CREATE TABLE SPR (id INTEGER PRIMARY KEY AUTOINCREMENT,  VID INTEGER, NAME TEXT, ICON INTEGER);";

        try {
            database.execSQL(CRT_TABLE_BUD);
        } catch (Exception e) {}


        try {
            database.execSQL(CRT_TABLE_SETT);
            // SETT starts with a single row whose weight and height are 0. The insert shares the
            // try with the CREATE, so if the CREATE throws, no row is added.
            ContentValues values = new ContentValues();

                values.put("WEIGHT", 0);
                values.put("HEIGHT", 0);
                database.insert("SETT", null, values);

        } catch (Exception e) {}

        try {
            database.execSQL(CRT_TABLE_NOTIFI);
        } catch (Exception e) {}


        try { database.execSQL(CRT_TABLE_DIARY);
        } catch (Exception e) {}

        // Unlike most tables, POLL and SPR are created outside any try, so an error here
        // propagates out of onCreate instead of being ignored.
        database.execSQL(CRT_TABLE_POLL);

        database.execSQL(CRT_TABLE_SPR);


        // One ContentValues object is reused for every row, and each loop writes all three keys
        // again, so nothing from an earlier row carries over. VID records which array a row came
        // from: 1 pill, 2 symp, 3 event, 4 mood, 5 sport and 7 budget.
        ContentValues values = new ContentValues();
        for (int i = 0; i < ArrayP.length; i++) {
            values.put("VID", 1);
            values.put("NAME", ArrayP[i]);
            values.put("ICON", 0);
            database.insert("SPR", null, values);
        }
        // ICON is read from a parallel array at the same index, so icon_symp, mood_icon and
        // sport_icon each need at least as many entries as their name arrays. A shorter array
        // throws here, outside any try.
        for (int i = 0; i < ArrayS.length; i++) {
            values.put("VID", 2);
            values.put("NAME", ArrayS[i]);
            values.put("ICON", ArraySympI[i]);
            database.insert("SPR", null, values);
        }
        for (int i = 0; i < ArrayE.length; i++) {
            values.put("VID", 3);
            values.put("NAME", ArrayE[i]);
            values.put("ICON", 0);
            database.insert("SPR", null, values);
        }
        for (int i = 0; i < ArrayM.length; i++) {
            values.put("VID", 4);
            values.put("NAME", ArrayM[i]);
            values.put("ICON", ArrayMI[i]);
            database.insert("SPR", null, values);
        }
        for (int i = 0; i < ArraySport.length; i++) {
            values.put("VID", 5);
            values.put("NAME", ArraySport[i]);
            values.put("ICON", ArraySportI[i]);
            database.insert("SPR", null, values);
        }
        for (int i = 0; i < ArrayBudg.length; i++) {
            values.put("VID", 7);
            values.put("NAME", ArrayBudg[i]);
            values.put("ICON", 0);
            database.insert("SPR", null, values);
        }

        // Each of the remaining tables is created in its own try, so a failure in one does not
        // stop the rest from being created.
        try {
            database.execSQL("CREATE TABLE CONTRA (id INTEGER PRIMARY KEY AUTOINCREMENT,  START REAL, END REAL);");
        } catch (Exception e) {}

        try {
            database.execSQL("CREATE TABLE KICK (id INTEGER PRIMARY KEY AUTOINCREMENT,  START REAL, END REAL, KICKS INTEGER, LAST_KICK REAL);");
        } catch (Exception e) {}

        try {
            database.execSQL("CREATE TABLE KEGEL (id INTEGER PRIMARY KEY AUTOINCREMENT,  DAT REAL, DAT_STR TEXT, TIME INTEGER, ID_LEVEL INTEGER);");
        } catch (Exception e) {}

        try {
            // These arrays are read here rather than in the constructor. Because they sit inside
            // the try, a resource or insert error is swallowed and leaves LIST missing or only
            // partly filled.
            MyList = context.getResources().getStringArray(R.array.list);
            MyListId = context.getResources().getStringArray(R.array.list_kat);
            database.execSQL("CREATE TABLE LIST (id INTEGER PRIMARY KEY AUTOINCREMENT,  NAME TEXT, SEL INTEGER, KAT INTEGER );");
            ContentValues values2 = new ContentValues();
            for (int i = 0; i < MyList.length; i++) {
                values2.put("NAME", "" + MyList[i]);
                values2.put("SEL", 0);
                // KAT comes from a string array, and the column's INTEGER affinity stores numeric
                // text as an integer, so "3" is saved as 3.
                values2.put("KAT", MyListId[i]);
                database.insert("LIST", null, values2);
            }
        } catch (Exception e) {}

        try {
            database.execSQL("CREATE TABLE LIKE_MUSIC (id INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, SUBTITLE TEXT, LINK TEXT);");
        } catch (Exception e) {}

        try {
            database.execSQL("CREATE TABLE BABY_NAMES (id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, DESCR TEXT, ID_NAME INTEGER, KAT INTEGER, GENDER INTEGER, LINK TEXT);");
        } catch (Exception e) {}

        try {
            database.execSQL("CREATE TABLE BOOKMARK (id INTEGER PRIMARY KEY AUTOINCREMENT, ID_POST INTEGER,  CAT INTEGER);");
        } catch (Exception e) {}

        try {
            database.execSQL("CREATE TABLE ART_LIKE (id INTEGER PRIMARY KEY AUTOINCREMENT, ID_POST INTEGER);");
        } catch (Exception e) {}

        try {
            database.execSQL("CREATE TABLE LIKE_FORUM (id INTEGER PRIMARY KEY AUTOINCREMENT, ID_P_C INTEGER, VID INTEGER, LANG INTEGER);");
        } catch (Exception e) {}

        try {
            database.execSQL("CREATE TABLE LIKE_POST (id INTEGER PRIMARY KEY AUTOINCREMENT,ID_POST INTEGER, TITLE TEXT, POST TEXT, LINK TEXT, IMG TEXT, KAT INTEGER, DAT TEXT, NAME TEXT);");
        } catch (Exception e) {}

        try {
            database.execSQL("create table FORUM (ID integer primary key autoincrement, VID INTEGER, TOTAL INTEGER);");
        } catch (Exception e) {}

        try {
            database.execSQL("create table FORUM_NOTIFI (ID integer primary key autoincrement, VID INTEGER, ID_POST INTEGER, TITLE TEXT, LANG INTEGER, USER_ID INTEGER);");
        } catch (Exception e) {}

        try {
            database.execSQL("create table LOG_NOTIFI (ID integer primary key autoincrement, VID INTEGER, ID_POST INTEGER, TITLE TEXT, BODY TEXT, NAME TEXT, AVA TEXT, DAT REAL, LETTER TEXT, IMG TEXT);");
        } catch (Exception e) {}

    }


    /**
     * oldVersion and newVersion are not consulted, so the same step runs on every upgrade,
     * whatever version the stored database had.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Categories are only seeded when the budget table did not exist yet
        try {
            db.execSQL("CREATE TABLE BUDGET (id INTEGER PRIMARY KEY AUTOINCREMENT, DAT TEXT, TITLE TEXT, COST REAL, C INTEGER, CAT INTEGER);");
            // These rows go into SPR, which must already exist, and they repeat the VID 7 budget
            // seeding that onCreate does on a fresh install.
            ContentValues values = new ContentValues();
            for (int i = 0; i < ArrayBudg.length; i++) {
                values.put("VID", 7);
                values.put("NAME", ArrayBudg[i]);
                values.put("ICON", 0);
                db.insert("SPR", null, values);
            }
        } catch (Exception e) {

        }
    }
}
