// Stand-in for the Alipay SDK's EnvUtils: keeps the chosen environment (online or sandbox).
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE, SANDBOX
    }

    private static EnvEnum sEnv = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum env) {
        // PayTask here ignores it, unlike Alipay's, which then pays in the sandbox.
        sEnv = env;
    }

    public static EnvEnum getEnv() {
        return sEnv;
    }
}
