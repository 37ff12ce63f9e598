/*
 * Carries a bind outcome with its encryption version and random data string, each set on its own.
 */
package com.talbeto.sdk.bean;

/**
 * Answer to a bind request; result 0 means bound.
 */
public class TGBindResult {
    private int result, encryptedVersion;
    private String randomData;

    /**
     * A new object already holds 0, which the class comment reads as bound, so the result must be
     * set before it is checked.
     */
    public int getResult() { return result; }
    public void setResult(int result) { this.result = result; }
    public void setEncryptedVersion(int encryptedVersion) { this.encryptedVersion = encryptedVersion; }
    public void setRandomData(String randomData) { this.randomData = randomData; }
}
