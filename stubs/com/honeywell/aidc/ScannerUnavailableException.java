// Stand-in for com.honeywell.aidc.ScannerUnavailableException (Honeywell AIDC scanner SDK, a device
// library); no registry here serves it. Thrown when the scanner cannot be had.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
    public ScannerUnavailableException(String message) {
        super(message);
    }
}
