/*
 * Plain holder of one option's id, type, balance text, residue and day counters, filled by Gson.
 */
package com.valrera.android.xsbusi.module;

/**
 * One withdraw option. type 1 items have a residue of withdrawals left.
 */
public class WithdrawItemV3 {
    public int id;
    public int type;
    public String balance;
    public int residue;
    public int daysUp;
    public int daysLogin;
    public int totalDdays;
}
