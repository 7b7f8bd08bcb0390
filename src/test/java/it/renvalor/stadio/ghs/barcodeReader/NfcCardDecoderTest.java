/*
 * Presents simulated NFC cards to a ReaderActivity whose reader uses NFC, then checks the codes,
 * owners and failures that come back. Each tag rests on a dynamic proxy of INfcTag whose
 * transceive answers from a lambda, so a card is just a function from command to answer. The
 * Hellas memory image is built here, signed with the test private key and closed with a CRC.
 * present waits on a running total of reads and failures, so each test passes 1, 2, 3 in turn.
 */
package it.renvalor.stadio.ghs.barcodeReader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;

import it.renvalor.stadio.ghs.barcodeReader.TicketReaderTest.ReaderActivity;
import it.renvalor.stadio.ghs.barcodeReader.nfc.NfcCard;

/** Cards held to the reader: each answers the reader's commands from its own memory. */
@RunWith(RobolectricTestRunner.class)
public class NfcCardDecoderTest {
    private static final byte[] VIOLA_UID = {0x11, 0x22, 0x33, 0x44};
    private static final byte[] HELLAS_UID = {(byte) 0xE0, 0x04, 0x01, 0x50, 0x12, 0x34, 0x56, 0x78};
    private ActivityController<ReaderActivity> mController;

    @After
    public void tearDown() {
        // mController is set only by startReader, so a test that fails earlier leaves nothing to
        // close.
        if (mController != null) mController.pause().stop().destroy();
    }

    private ReaderActivity startReader() {
        // NFC hardware and the system feature are declared before the activity starts, since the
        // reader is created during its setup.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        mController = TicketReaderTest.start(TicketReader.Builder::useNfc);
        return mController.get();
    }

    /** The card comes near the phone: the adapter in reader mode hands it over. */
    private static void present(ReaderActivity activity, Tag tag, int reads) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).dispatchTagDiscovered(tag);
        // reads is a total over the whole test, not a count for this tag; the wait gives up after
        // 500 rounds of about 10 ms.
        for (int i = 0; i < 500 && activity.read.size() + activity.failures.size() < reads; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static Tag tag(byte[] uid, int[] techs, Bundle[] extras, UnaryOperator<byte[]> chip) {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transceive":
                            // args[1] holds the command bytes; a null answer from the card becomes
                            // a tag-lost result.
                            byte[] answer = chip.apply((byte[]) args[1]);
                            return new TransceiveResult(answer != null ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_TAGLOST, answer);
                        case "isTagUpToDate": case "isPresent": return true;
                        default: return method.getReturnType() == int.class ? 0 : null;
                    }
                });
        Tag tag = new Tag(uid, techs, extras, 1, 1, service);
        // Robolectric's connect() only flags the technology object; the NFC service would mark the tag
        tag.setConnectedTechnology(techs[techs.length - 1]);
        return tag;
    }

    /** A Viola Card V.2: MIFARE Classic 1K, the code in BCD in sector 1. */
    private static Tag violaCard(String code) {
        byte[] block = new byte[16];
        // Each pair of digits is read as one hexadecimal byte: "011012345678" gives 01 10 12 34 56
        // 78, and the rest of the 16-byte block stays zero.
        for (int i = 0; i < 6; i++) block[i] = (byte) Integer.parseInt(code.substring(i * 2, i * 2 + 2), 16);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        return tag(VIOLA_UID, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC}, new Bundle[]{nfcA, new Bundle()},
                cmd -> cmd[0] == 0x30 && cmd[1] == 4 ? block : new byte[0]);
    }

    /** A Hellas Verona card: ISO 15693, the signed record after the sN header, read block by block. */
    private static Tag hellasCard(byte[] uid, byte[] memory) {
        int[] reads = {0};
        return tag(uid, new int[]{TagTechnology.NFC_V}, new Bundle[]{new Bundle()}, cmd -> {
            // after a while the holder takes the card away
            if (++reads[0] > 1000) return null;
            // The byte at index 10 of the command is the block number. Blocks are four bytes, so
            // memory.length must be a multiple of 4 for the last block to be read whole.
            int at = (cmd[10] & 0xFF) * 4;
            // A read past the memory gets an answer whose first byte is 1, and the search ends
            // there.
            return at < memory.length ? new byte[]{0, memory[at], memory[at + 1], memory[at + 2], memory[at + 3]} : new byte[]{1, 0x10};
        });
    }

    /** A tag formatted for NDEF, holding the given message (null: none stored). */
    private static Tag ndefTag(byte[] uid, NdefMessage message) {
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 137);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 2);
        return tag(uid, new int[]{TagTechnology.NFC_A, TagTechnology.NDEF}, new Bundle[]{new Bundle(), ndef}, cmd -> new byte[0]);
    }

    private static byte[] hellasMemory(byte[] uid, String code) throws Exception {
        // The record holds a fixed four-byte header, the first four UID bytes, the 12-character
        // code at offset 8 and the owner at offset 20; the remaining bytes stay zero.
        byte[] record = new byte[87];
        System.arraycopy(new byte[]{0x12, (byte) 0xAF, 0x27, 0x4E}, 0, record, 0, 4);
        System.arraycopy(uid, 0, record, 4, 4);
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, record, 8, 12);
        System.arraycopy("ROSSI MARIO".getBytes(StandardCharsets.US_ASCII), 0, record, 20, 11);
        // Encrypting with the private key makes the block a signature that the matching public key
        // recovers.
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, privateKey());
        byte[] signed = rsa.doFinal(record);
        byte[] memory = new byte[8 + signed.length];
        memory[0] = 0x73;
        memory[1] = 0x4E;
        // The low ten bits hold the signature's length in four-byte blocks, e.g. 32 for a 128-byte
        // signature; the int is then stored low byte first in bytes 4 to 7.
        int info = signed.length / 4 | 51 << 10 | 12 << 20;
        for (int i = 0; i < 4; i++) memory[4 + i] = (byte) (info >> (8 * i));
        System.arraycopy(signed, 0, memory, 8, signed.length);
        return withCrc(memory);
    }

    private static byte[] withCrc(byte[] memory) {
        // Bytes 2 and 3 are zeroed first so the CRC covers them as zero; the array is changed in
        // place and returned.
        memory[2] = memory[3] = 0;
        int crc = 0xFFFF;
        for (byte b : memory) {
            crc ^= b & 0xFF;
            // Reflected CRC-16 with polynomial 0x8408, starting at 0xFFFF with no final inversion;
            // the result is stored low byte first.
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
        }
        memory[2] = (byte) crc;
        memory[3] = (byte) (crc >> 8);
        return memory;
    }

    private static java.security.PrivateKey privateKey() throws Exception {
        try (InputStream in = NfcCardDecoderTest.class.getResourceAsStream("/HellasVerona.private.pem")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----|\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    @Test
    public void violaAndHellasCardsDecodeToTheirCodes() throws Exception {
        ReaderActivity activity = startReader();
        present(activity, violaCard("011012345678"), 1);
        present(activity, hellasCard(HELLAS_UID, hellasMemory(HELLAS_UID, "051000123456")), 2);
        // BCD pairs starting with 8 or 9 are bytes of 0x80 and above
        present(activity, violaCard("011098765432"), 3);
        assertEquals(List.of("011012345678", "051000123456", "011098765432"), activity.read);
        assertEquals("Fiorentina", ((NfcCard) activity.tickets.get(0)).mIssuer);
        NfcCard hellas = (NfcCard) activity.tickets.get(1);
        assertEquals("Hellas Verona", hellas.mIssuer);
        assertEquals("ROSSI MARIO", hellas.mOwner);
    }

    @Test
    public void tamperedOrClonedHellasCardIsNotItsCode() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pre_nfc_uid_reverse", true).commit();
        ReaderActivity activity = startReader();
        byte[] tampered = hellasMemory(HELLAS_UID, "051000123456");
        // Byte 40 lies inside the signature, which starts at byte 8, and the CRC is recomputed, so
        // only the signature check fails.
        tampered[40] ^= 0x01;
        present(activity, hellasCard(HELLAS_UID, withCrc(tampered)), 1);
        // an unknown card reads as its UID, here reversed
        assertEquals(List.of("78563412500104E0"), activity.read);
        byte[] otherUid = HELLAS_UID.clone();
        // Index 3 is among the four UID bytes the record copies, so the record no longer matches
        // this card.
        otherUid[3] = 0x51;
        present(activity, hellasCard(otherUid, hellasMemory(HELLAS_UID, "051000123456")), 2);
        NfcCard cloned = (NfcCard) activity.failures.get(0);
        // A card whose record belongs to another UID fails with a void code, while the record's
        // own code is still kept in mCode2.
        assertEquals("VOID-RFID-000000000001", cloned.getCode());
        assertEquals("051000123456", cloned.mCode2);
    }

    @Test
    public void ndefTagReadsAsItsPayloadOrElseItsUid() {
        ReaderActivity activity = startReader();
        present(activity, ndefTag(VIOLA_UID, null), 1);
        NdefRecord beamed = NdefRecord.createMime("text/plain", "BEAM0123".getBytes(StandardCharsets.US_ASCII));
        present(activity, ndefTag(VIOLA_UID, new NdefMessage(beamed)), 2);
        assertEquals(List.of("11223344", "BEAM0123"), activity.read);
    }

    /** ISO 15693 tags with no Hellas Verona record: the search ends at the end of memory or of the block numbers. */
    @Test
    public void vicinityTagWithoutRecordReadsAsItsUid() {
        ReaderActivity activity = startReader();
        // With 28 blocks, the search ends at the error answer past the memory.
        present(activity, hellasCard(HELLAS_UID, new byte[28 * 4]), 1);
        byte[] otherUid = HELLAS_UID.clone();
        otherUid[7] = 0x79;
        // 256 blocks cover every one-byte block number (255 × 4 + 4 = 1024 bytes), so no read ever
        // fails and the search must stop at the last block number.
        present(activity, hellasCard(otherUid, new byte[256 * 4]), 2);
        assertEquals(List.of("E004015012345678", "E004015012345679"), activity.read);
    }
}
