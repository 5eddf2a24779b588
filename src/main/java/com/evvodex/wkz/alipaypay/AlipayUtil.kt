/*
 * Runs an Alipay payment off the main thread, because payV2 blocks until the payment ends, and
 * passes only the numeric resultStatus to the caller through the callback.
 */
package com.evvodex.wkz.alipaypay

import android.app.Activity

import com.alipay.sdk.app.PayTask

object AlipayUtil {
    /**
     * Pays the order off the main thread and reports the resultStatus on the main thread: 9000
     * paid, 8000 pending, anything else (0 when absent) not paid.
     */
    fun alipayPay(activity: Activity, orderInfo: String, callback: AlipayUtilCallBack) {
        Thread {
            val result = PayTask(activity).payV2(orderInfo, true)
            // A status that is not a number also becomes 0.
            val resultStatus = result["resultStatus"]?.toIntOrNull() ?: 0
            activity.runOnUiThread { callback.payResultStatus(resultStatus) }
        }.start()
    }

    interface AlipayUtilCallBack {
        fun payResultStatus(resultStatus: Int)
    }
}
