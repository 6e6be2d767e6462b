/*
 * What one day cell of the calendar shows. CalendarView sets the flags from that day's DIARY rows
 * (1 = present; symp, fitness and mood hold the SPR icon index + 1) and CalendarAdapter draws them.
 * The fields follow the DIARY VIDs 1..9; test is 1 for a blood pressure (VID 9) and 2 for a test
 * (VID 10).
 */
package com.sellevan.pregnancy.type;

public class TypeCalendar {

    public int note;
    public int doctor;
    public int pill;
    public int symp;
    public int weig;
    public int fitness;
    public int love;
    public int mood;
    public int test;

    public TypeCalendar(int note, int doctor, int pill, int symp, int weig, int fitness, int love, int mood, int test) {
        this.note = note;
        this.doctor = doctor;
        this.pill = pill;
        this.symp = symp;
        this.weig = weig;
        this.fitness = fitness;
        this.love = love;
        this.mood = mood;
        this.test = test;
    }
}
