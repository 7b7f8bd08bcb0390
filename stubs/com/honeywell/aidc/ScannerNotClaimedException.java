// Stand-in for com.honeywell.aidc.ScannerNotClaimedException (Honeywell AIDC scanner SDK, a device
// library); no registry here serves it. Thrown when the reader is driven without holding the
// scanner.
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {
    public ScannerNotClaimedException(String message) {
        super(message);
    }
}
