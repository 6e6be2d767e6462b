/*
 * One medical test entry, stored as JSON in DIARY.TITLE. AddTest writes it and reads id_test and
 * timestamp back.
 */
package com.sellevan.pregnancy.type;

public class TypeTest {

    /** SPR id of the test. */
    public int id_test;
    /** Reminder moment in milliseconds; 0 or less means no reminder. */
    public long timestamp;
    /** Reminder moment as "dd.MM.yyyy kk:mm" text. */
    public String date;

    public TypeTest(int id_test, long timestamp, String date) {
        this.id_test = id_test;
        this.timestamp = timestamp;
        this.date = date;
    }
}
