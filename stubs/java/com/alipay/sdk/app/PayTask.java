// Stand-in for the Alipay SDK's PayTask (billing): no payment is made. payV2 answers unpaid,
// "resultStatus" "6001" (the user cancelled), unless a test has set its own answer with
// setTestResultStatus(String), which then holds until set again (null restores "6001").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String sTestResultStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus payV2 answers from now on (null = unpaid, "6001"). */
    public static void setTestResultStatus(String resultStatus) {
        sTestResultStatus = resultStatus;
    }

    /**
     * orderInfo and showPayLoading are ignored here, while Alipay's payV2 blocks while its payment
     * screen runs.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = sTestResultStatus;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status != null ? status : "6001");
        return result;
    }
}
