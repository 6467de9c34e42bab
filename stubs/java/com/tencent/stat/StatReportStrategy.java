/*
 * Stand-in for the Tencent MTA stat SDK's StatReportStrategy: how the SDK would send its reports.
 * Only the strategy the app picks is here.
 */
package com.tencent.stat;

public enum StatReportStrategy {
    /** Send at a fixed period (see StatConfig.setSendPeriodMinutes). */
    PERIOD
}
