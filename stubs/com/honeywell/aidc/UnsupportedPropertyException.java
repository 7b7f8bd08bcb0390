// Stand-in for com.honeywell.aidc.UnsupportedPropertyException (Honeywell AIDC scanner SDK, a
// device library); no registry here serves it. Thrown for a property the scanner does not know.
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {
    public UnsupportedPropertyException(String message) {
        super(message);
    }
}
