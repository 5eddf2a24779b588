// Stand-in for Tencent MTA's MtaSDkException: a failure to start the statistics service.
package com.tencent.stat;

public class MtaSDkException extends Exception {
    public MtaSDkException(String message) {
        super(message);
    }
}
