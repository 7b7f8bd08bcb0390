// Stand-in for com.honeywell.aidc.BarcodeFailureEvent (Honeywell AIDC scanner SDK, a device
// library); no registry here serves it. A decode that ended with no code read.
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}
