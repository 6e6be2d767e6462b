/*
 * One option of a forum poll. AddPoll sends a list of them as JSON in the "poll" parameter; the
 * topic's poll_text holds that array, which SelectedCat and ForumMessage read by the keys "t"
 * (option text) and "v" (vote count).
 */
package com.sellevan.pregnancy.type;

public class TypePoll {

    /** Option text. */
    public String t;
    /** Number of votes. */
    public int v;

    public TypePoll(String t, int v) {
        this.t = t;
        this.v = v;
    }
}
