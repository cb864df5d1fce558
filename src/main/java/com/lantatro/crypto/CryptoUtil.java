/*
 * Declares no members; only the implicit public no-argument constructor exists.
 */
package com.lantatro.crypto;

public class CryptoUtil {
}
