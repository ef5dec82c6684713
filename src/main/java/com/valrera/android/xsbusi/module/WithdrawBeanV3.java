/*
 * Only msg of the answer is mapped; Gson skips the other fields.
 */
package com.valrera.android.xsbusi.module;

/**
 * Answer of overs/withdraw.
 */
public class WithdrawBeanV3 {
    public String msg;
}
