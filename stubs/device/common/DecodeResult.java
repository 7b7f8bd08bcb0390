// Stand-in for device.common.DecodeResult (Point Mobile scanner SDK, a device library); no registry
// here serves it. The last decode of the scan service: its bytes, their length and the symbology
// name; toString() is the decoded text.
package device.common;

import java.nio.charset.StandardCharsets;

public class DecodeResult {
    public byte[] decodeValue;
    public int decodeLength;
    public String symName;

    public DecodeResult() {
        recycle();
    }

    public DecodeResult recycle() {
        decodeValue = new byte[0];
        decodeLength = 0;
        symName = null;
        return this;
    }

    @Override
    public String toString() {
        return new String(decodeValue, 0, decodeLength, StandardCharsets.UTF_8);
    }
}
