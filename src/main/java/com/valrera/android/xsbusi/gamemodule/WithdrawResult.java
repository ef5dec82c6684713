/*
 * Holds a withdraw's outcome with the numeric code kept as text, so code 0 becomes "0" and callers
 * compare strings.
 */
package com.valrera.android.xsbusi.gamemodule;

/**
 * Outcome of a withdraw; refresh asks for a config reload before completion.
 */
public class WithdrawResult {
    public String code;
    public String msg;
    public boolean refresh;

    public WithdrawResult(int code, String msg, boolean refresh) {
        this.code = String.valueOf(code);
        this.msg = msg;
        this.refresh = refresh;
    }
}
