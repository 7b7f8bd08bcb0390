/*
 * Adds a VM request channel to the PDA emulator. Outgoing VM target requests are appended to
 * status replies, and incoming CMD_STATUSVM packets update the whitelist. parsePacket sends
 * CMD_STATUSVM bodies to prepareVMRequestResponse. For CMD_STATUSRQ with a waiting
 * VMTargetRequest, it lets the parent build the reply first, then appends the block encoded by
 * prepareVMRequest. Each inbound tag (IVREAD, VLIST, GLIST, IVINFO) changes requests, targets or
 * readers in the shared WhiteList, stamps times with one shared formatter and reports through
 * VMProviderCallback. Every read is bounded by isInRange, and a failed check goes through
 * rejectMalformed, which flags the packet as an error.
 */
package it.renvalor.stadio.ghs.validator.provider;

import android.content.Context;
import android.os.SystemClock;

import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.VMReader;
import it.renvalor.stadio.ghs.data.VMTarget;
import it.renvalor.stadio.ghs.data.VMTargetRequest;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.guardianlib.AppClock;
import it.renvalor.stadio.guardianlib.ConvertUtils;
import it.renvalor.stadio.guardianlib.MemoryStream;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class VMPDAEmulator extends PdaEmulator {
    /**
     * Stamps lastModified on every saved request as local time in yyyyMMddHHmmss, a 14-digit
     * string; one instance serves all stamps in this class.
     */
    private DateFormat mLastModifiedFormat;
    /**
     * Encodes outgoing request codes in prepareVMRequest and is passed to the whitelist when
     * importing zipped lists and IVINFO payloads.
     */
    private Charset mCharset;
    /**
     * Same object handed to the parent, kept here with its VM type so the MSG_VM_* codes can be
     * sent.
     */
    private VMProviderCallback mCallback;

    /**
     * Command handled here ahead of the parent; every other command, and CMD_STATUSRQ without a
     * waiting VM request, falls through to the parent.
     */
    private static final int CMD_STATUSVM = 1;
    
    /**
     * Tags are the bytes of their literals from getBytes(), so each tag's length (4, 6, 5, 6) is
     * also where its payload starts; this is why the IVREAD and IVINFO id is read at offset 6.
     */
    private static final byte[] TAG_VM_REQUEST_WITH_TARGET = "5555".getBytes();
    private static final byte[] TAG_IVREAD = "IVREAD".getBytes();
    private static final byte[] TAG_VLIST = "VLIST".getBytes();
    private static final byte[] TAG_IVINFO = "IVINFO".getBytes();

    /**
     * Fixed 9-byte sequences that fill bytes 8 to 16 of a target request, in place of the
     * direction, mode, kind, unlock count and code-length fields.
     */
    private static final byte[] SEQ_ABORT = "120000000".getBytes();
    private static final byte[] SEQ_PROBING = "111FFFF00".getBytes();
    private static final byte[] SEQ_READER_LIST = "222000000".getBytes();

    /**
     * Special requests start with this tag, followed by a two-byte subtype from the list below;
     * TAG_FULL_READER_LIST takes precedence over the others.
     */
    private static final byte[] TAG_VM_REQUEST_SPECIAL = "6666".getBytes();
    private static final byte[] TAG_EMERGENCY = "01".getBytes();
    private static final byte[] TAG_NOTREADY = "02".getBytes();
    private static final byte[] TAG_ACTIVATION = "03".getBytes();
    private static final byte[] TAG_FULL_READER_LIST = "04".getBytes();
    private static final byte[] TAG_GLOBAL_EXIT = "05".getBytes();

    /**
     * Single-byte field values that are the ASCII digits '0' to '3' (48 to 51). Several share a
     * value, e.g. IN, TICKET, PASSAGES and SPECIAL_ON are all 49, so the meaning comes from the
     * byte position they are written to.
     */
    private static final int IN = 49;
    private static final int OUT = 50;
    private static final int TICKET = 49;
    private static final int PASSAGES = 49;
    private static final int MANUAL_UNLOCKS = 50;
    private static final int SPECIAL_ON = 49;
    private static final int SPECIAL_OFF = 48;
    private static final int PREAUTH = 51;
    private static final int INFO_ONLY = 50;
    private static final int UNLOCKINGS = 48;

    /**
     * Reader-list tag, handled like TAG_VLIST but importing readers instead of targets.
     */
    private static final byte[] TAG_GLIST = "GLIST".getBytes();


    public VMPDAEmulator(Context context, String connectionKey, int channel, int validationTimeout, Charset charset, WhiteList whiteList, SocketFactory socketFactory, VMProviderCallback providerCallback) {
        super(context, connectionKey, channel, validationTimeout, charset, whiteList, socketFactory, providerCallback);

        mCharset = charset;
        mCallback = providerCallback;

        mLastModifiedFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    }

    @Override
    protected boolean parsePacket(Packet packet) {
        ValidationRequest validationRequest;

        switch (packet.command) {
        // Answered only while the channel is active; otherwise the packet is flagged as an error
        // with no message. Returns true either way, so the parent never sees this command.
        case CMD_STATUSVM:
            if (isChannelActive()) {
                Utility.debug(VMPDAEmulator.class, "CMD_STATUSVM => %s", new String(packet.data));
                prepareVMRequestResponse(packet);
            }
            else {
                packet.error(null);
            }

            return true;
        case CMD_STATUSRQ:
            validationRequest = retrieveValidationRequest();
            // Only a waiting request whose ticket is a VMTargetRequest is handled here; ordinary
            // ticket requests go straight to the parent.
            if (isChannelActive() && validationRequest.isWaiting() && validationRequest.mTicket instanceof VMTargetRequest) {
                VMTargetRequest targetRequest = (VMTargetRequest)validationRequest.mTicket;

                // The request is marked done before the parent builds the reply, and nothing here
                // undoes that if the parent then returns false.
                validationRequest.done(true, "request accepted");

                if (super.parsePacket(packet)) {

                    // An aborted request gets only the parent's reply: nothing is appended, saved
                    // or announced.
                    if (targetRequest.wasAborted()) {
                        return true;
                    }

                    // The encoded VM block follows the parent's response bytes, e.g. the parent
                    // reply, then 5555, the target id and the action fields.
                    packet.resp = Utility.concatArrays(packet.resp, new byte[][]{prepareVMRequest(targetRequest)});

                    Utility.debug(VMPDAEmulator.class, "CMD_STATUSRQ <= %s", new String(packet.resp));

                    // Stamp and save come before the callback, so the stored record is already
                    // updated when MSG_VM_REQUEST_CHANGED is sent with its request id.
                    targetRequest.setLastModified(mLastModifiedFormat.format(AppClock.newDate()));
                    getWhiteList().saveVMTargetRequest(targetRequest);
                    mCallback.onDataReceived(this, getChannel(), VMProviderCallback.MSG_VM_REQUEST_CHANGED, targetRequest.getRequestId(), 0, 0);

                    return true;
                }

                return false;
            }
            else {
                return super.parsePacket(packet);
            }

        default:
            return super.parsePacket(packet);
        }
    }


    /**
     * Encodes one VMTargetRequest as the block appended to a status reply. A request with
     * ACTION_VM_SPECIAL set becomes a 6666 block of 11 bytes plus 4 per reader. Any other request
     * becomes a 5555 block of 17 bytes plus the code. Bytes never written stay 0 from array
     * creation; for example, a special request with no matching subtype flag leaves bytes 4 and 5
     * as 0.
     */
    private byte[] prepareVMRequest(VMTargetRequest targetRequest) {
        byte[] tmpCode;
        byte[] data;

        if ((targetRequest.getAction() & VMTargetRequest.ACTION_VM_SPECIAL) == VMTargetRequest.ACTION_VM_SPECIAL) {
            int[] readers = targetRequest.getReaders();
            // A null reader array counts as zero readers, so the count field is still written.
            int readersCount = readers == null ? 0 : readers.length;

            // Layout: tag 0-3, subtype 4-5, on/off byte 6, reader count 7-10, then 4 bytes per
            // reader id from 11; with 2 readers the block is 4+2+1+4+8 = 19 bytes.
            data = new byte[4 + 2 + 1 + 4 + readersCount * Integer.SIZE / Byte.SIZE];

            System.arraycopy(TAG_VM_REQUEST_SPECIAL, 0, data, 0, 4);

            // A full reader list writes only its subtype. The on/off byte, count and reader ids
            // stay 0 even when readers are set, though the array is still sized for them.
            if ((targetRequest.getAction() & VMTargetRequest.ACTION_FLAG_FULL_READER_LIST) == VMTargetRequest.ACTION_FLAG_FULL_READER_LIST) {
                System.arraycopy(TAG_FULL_READER_LIST, 0, data, 4, 2);
            }
            else {
                // Only the first matching flag is written, checked in the order emergency, not
                // ready, activation, global exit.
                if ((targetRequest.getAction() & VMTargetRequest.ACTION_FLAG_EMERGENCY) == VMTargetRequest.ACTION_FLAG_EMERGENCY) {
                    System.arraycopy(TAG_EMERGENCY, 0, data, 4, 2);
                }
                else if ((targetRequest.getAction() & VMTargetRequest.ACTION_FLAG_NOTREADY) == VMTargetRequest.ACTION_FLAG_NOTREADY) {
                    System.arraycopy(TAG_NOTREADY, 0, data, 4, 2);
                }
                else if ((targetRequest.getAction() & VMTargetRequest.ACTION_FLAG_ACTIVATION) == VMTargetRequest.ACTION_FLAG_ACTIVATION) {
                    System.arraycopy(TAG_ACTIVATION, 0, data, 4, 2);
                }
                else if ((targetRequest.getAction() & VMTargetRequest.ACTION_FLAG_GLOBAL_EXIT) == VMTargetRequest.ACTION_FLAG_GLOBAL_EXIT) {
                    System.arraycopy(TAG_GLOBAL_EXIT, 0, data, 4, 2);
                }

                if ((targetRequest.getAction() & VMTargetRequest.ACTION_FLAG_SPECIAL_ON) == VMTargetRequest.ACTION_FLAG_SPECIAL_ON) {
                    data[6] = SPECIAL_ON;
                }
                else {
                    data[6] = SPECIAL_OFF;
                }

                // Only the first 4 bytes of each converted value are copied, here and for every
                // reader id; pointer advances by 4 per id.
                System.arraycopy(ConvertUtils.intToHexBytes4(readersCount), 0, data, 7, Integer.SIZE / Byte.SIZE);

                if (readersCount > 0) {
                    int pointer = 11;

                    for (int readerID: readers) {
                        System.arraycopy(ConvertUtils.intToHexBytes4(readerID), 0, data, pointer, Integer.SIZE / Byte.SIZE);
                        pointer += Integer.SIZE / Byte.SIZE;
                    }
                }
            }
        }
        else {
            // A null code is treated as empty, giving a code-length field of 0 and no trailing
            // bytes.
            String code = StringUtils.nvl(targetRequest.getCode(), "");
            tmpCode = code.getBytes(mCharset);

            // Layout: tag 0-3, target id 4-7, direction 8, mode 9, kind 10, manual unlocks 11-14,
            // code length 15-16, code from 17; a 2-byte code gives 4+4+3+4+2+2 = 19 bytes.
            data = new byte[4 + 4 + 3 + Integer.SIZE / Byte.SIZE + 2 + tmpCode.length];


            System.arraycopy(TAG_VM_REQUEST_WITH_TARGET, 0, data, 0, 4);
            System.arraycopy(ConvertUtils.intToHexBytes4(targetRequest.getTargetId()), 0, data, 4, 4);

            // Abort wins over every action. Probing and reader list are matched by exact action
            // value, while the other actions are read bit by bit below. The fixed sequences leave
            // bytes 17 onward as 0 even when a code is present.
            if (targetRequest.mustBeAborted()) {
                System.arraycopy(SEQ_ABORT, 0, data, 8, SEQ_ABORT.length);
            }
            else if (targetRequest.getAction() == VMTargetRequest.ACTION_VM_PROBING) {
                System.arraycopy(SEQ_PROBING, 0, data, 8, SEQ_PROBING.length);
            }
            else if (targetRequest.getAction() == VMTargetRequest.ACTION_VM_READER_LIST) {
                System.arraycopy(SEQ_READER_LIST, 0, data, 8, SEQ_READER_LIST.length);
            }

            else {
                // 79 = exit direction
                if (targetRequest.getPassageDirection() == Ticket.PassageDirection.OUT) {
                    data[8] = OUT;
                }
                else {
                    data[8] = IN;
                }

                // Byte 9: bit 0x04 wins over 0x02, so action 0x06 gives PREAUTH; with neither set
                // the request is INFO_ONLY.
                if ((targetRequest.getAction() & 0x04) == 0x04) {
                    data[9] = PREAUTH;
                }
                else if ((targetRequest.getAction() & 0x02) == 0x02) {
                    data[9] = PASSAGES;
                }
                else {
                    data[9] = INFO_ONLY;
                }

                // Byte 10: bit 0x01 wins over 0x08, so action 0x09 gives MANUAL_UNLOCKS, 0x08
                // alone gives TICKET, and neither gives UNLOCKINGS.
                if ((targetRequest.getAction() & 0x01) == 0x01) {
                    data[10] = MANUAL_UNLOCKS;
                }
                else if ((targetRequest.getAction() & 0x08) == 0x08) {
                    data[10] = TICKET;
                }
                else {
                    data[10] = UNLOCKINGS;
                }
                System.arraycopy(ConvertUtils.intToHexBytes4(targetRequest.getManualUnlocks()), 0, data, 11, Integer.SIZE / Byte.SIZE);

                // The code length takes 2 bytes (Integer.SIZE / Byte.SIZE / 2), which the 17 +
                // code length size above depends on; a wider field would overrun the array.
                System.arraycopy(ConvertUtils.intToHexBytes2(tmpCode.length), 0, data, 15, Integer.SIZE / Byte.SIZE / 2);

                if (tmpCode.length > 0) {
                    System.arraycopy(tmpCode, 0, data, 17, tmpCode.length);
                }
            }
        }

        return data;
    }

    /**
     * Handles a CMD_STATUSVM body by its leading tag and, on success, sets packet.resp to echo
     * that tag. Any failed range check calls rejectMalformed and returns at once, leaving the
     * response unset and skipping all later updates. An unknown tag is not an error: it is logged
     * and answered with Packet.EMPTYDATA.
     */
    private void prepareVMRequestResponse(Packet packet) {
        int id, offset;
        int length;
        byte[] data = packet.data;
        VMTargetRequest targetRequest;
        WhiteList whiteList = getWhiteList();

        if (Utility.equals(data, 0, TAG_IVREAD, 0, TAG_IVREAD.length)) {
            // IVREAD layout: tag 0-5, id 6-9, direction 10, unlocks to do 13-16, passages done
            // 17-20, code length 21-22, the code, then two status bytes; bytes 11 and 12 are not
            // read.
            if (!isInRange(data, 6, Integer.SIZE / Byte.SIZE)) {
                rejectMalformed(packet);
                return;
            }
            id = ConvertUtils.hexToInt32(data, 6, Integer.SIZE / Byte.SIZE);
            targetRequest = whiteList.getActiveVMTargetRequest(id);

            // With no active request, only the trailing status pair is used: the code is skipped
            // by its length field, and the two bytes after it update the target with this id; a
            // code length of 3 puts them at 26 and 27.
            if (targetRequest == null) {
                Utility.warn(VMPDAEmulator.class, "[ch %s] CMD %04X request not found", getChannel(), CMD_STATUSVM);

                offset = 21;
                if (!isInRange(data, offset, Short.SIZE / Byte.SIZE)) {
                    rejectMalformed(packet);
                    return;
                }
                offset += ConvertUtils.hexToInt32(data, offset, Short.SIZE / Byte.SIZE) + Short.SIZE / Byte.SIZE;

                if (!isInRange(data, offset, 2)) {
                    rejectMalformed(packet);
                    return;
                }

                whiteList.updateVMTargetStatus(id, data[offset], data[offset + 1]);

                // Announced with the id read from the packet and no request is saved.
                mCallback.onDataReceived(this, getChannel(), VMProviderCallback.MSG_VM_REQUEST_UPDATE_READER_STATUS, id, 0, 0);
            }
            else {
                // Guarantees bytes 0 to 22 exist before the fixed fields below are read without
                // further checks.
                if (!isInRange(data, 0, 21 + Short.SIZE / Byte.SIZE)) {
                    rejectMalformed(packet);
                    return;
                }

                targetRequest.setPassageDirection(data[10] == OUT ? Ticket.PassageDirection.OUT : Ticket.PassageDirection.IN);
                targetRequest.setToDoUnlocks(ConvertUtils.hexToInt32(data, 13, Integer.SIZE / Byte.SIZE));
                targetRequest.setDonePassages(ConvertUtils.hexToInt32(data, 17, Integer.SIZE / Byte.SIZE));

                offset = 21;
                length = ConvertUtils.hexToInt32(data, offset, Short.SIZE / Byte.SIZE);

                offset += Short.SIZE / Byte.SIZE;
                // Checks the code and both status bytes at once; length 3 needs data.length of at
                // least 28. A length of 0 leaves the request's existing code as it was.
                if (length < 0 || !isInRange(data, offset, length + 2)) {
                    rejectMalformed(packet);
                    return;
                }
                if (length > 0) {
                    targetRequest.setCode(new String(data, offset, length));
                }

                offset += length;
                // The first status byte becomes the request status and is also passed as the
                // target status, together with the byte after it.
                targetRequest.setRequestStatus(data[offset++]);

                whiteList.updateVMTargetStatus(targetRequest.getTargetId(), targetRequest.getRequestStatus(), data[offset++]);

                targetRequest.setLastModified(mLastModifiedFormat.format(AppClock.newDate()));
                whiteList.saveVMTargetRequest(targetRequest);

                mCallback.onDataReceived(this, getChannel(), VMProviderCallback.MSG_VM_REQUEST_CHANGED, targetRequest.getRequestId(), 0, 0);
            }

            packet.resp = TAG_IVREAD;
        }
        else if (Utility.equals(data, 0, TAG_VLIST, 0, TAG_VLIST.length)) {
            // The zip buffer is reused between packets; it is emptied before use and again in
            // finally after an import.
            if (packet.zipStream == null) {
                packet.zipStream = new MemoryStream();
            }
            else {
                packet.zipStream.reset();
            }
            // zipAvailable is set before the size checks, so it stays true even when the packet is
            // then rejected.
            packet.zipAvailable = true;

            if (!isInRange(data, TAG_VLIST.length, Integer.SIZE / Byte.SIZE)) {
                rejectMalformed(packet);
                return;
            }
            // The length sits right after the tag (offset 5); the zip payload starts 4 bytes
            // later, at offset 9.
            length = ConvertUtils.hexToInt32(data, TAG_VLIST.length);

            if (length > 0 && !isInRange(data, TAG_VLIST.length + Integer.SIZE / Byte.SIZE, length)) {
                rejectMalformed(packet);
                return;
            }

            // A length of 0 or below is not rejected: the else branch clears all targets.
            if (length > 0) {
                packet.zipStream.getOutput().write(data, TAG_VLIST.length + Integer.SIZE / Byte.SIZE, length);

                long now = SystemClock.currentThreadTimeMillis();
                try {
                    packet.zipStream.setPosition(0);

                    Utility.debug(VMPDAEmulator.class, "[ch %s] ZIP extracting targets", getChannel());
                    VMTarget[] targets = whiteList.importTargetsFromZip(packet.zipStream.getInput(), mCharset, null);
                    // Targets are replaced only if the channel is still active after the import;
                    // otherwise the parsed list is dropped and the old targets remain.
                    if (isChannelActive()) {
                        Utility.debug(VMPDAEmulator.class, "[ch %s] ZIP %s targets extracted in %s ms", getChannel(), targets.length, SystemClock.currentThreadTimeMillis() - now);

                        // Clearing before adding replaces the whole list rather than merging into
                        // it.
                        whiteList.clearVMTargets();
                        for (VMTarget target : targets) {
                            whiteList.addVMTarget(target);
                        }
                        mCallback.onDataReceived(this, getChannel(), VMProviderCallback.MSG_VM_REQUEST_UPDATE_TARGETS, 0, 0, 0);
                    } else {
                        Utility.debug(VMPDAEmulator.class, "[ch %s] ZIP %s targets extracted in %s ms but the channel is no longer active", getChannel(), targets.length, SystemClock.currentThreadTimeMillis() - now);
                    }

                }
                catch (IOException ex) {
                    // An import failure flags the packet with the exception message, which then
                    // decides the id 0 status below and suppresses the VLIST echo.
                    Utility.error(VMPDAEmulator.class, ex, "[ch %s] error during extracting targets", getChannel());
                    packet.error(ex.getMessage());
                }
                finally {
                    packet.zipStream.reset();
                }
            }
            else {
                whiteList.clearVMTargets();
                mCallback.onDataReceived(this, getChannel(), VMProviderCallback.MSG_VM_REQUEST_CLEAR_TARGETS, 0, 0, 0);

                Utility.debug(VMPDAEmulator.class, "[ch %s] ZIP empty: clear targets", getChannel());
            }

            // After any list, an active request with id 0 is saved with status 95 (or '$' when the
            // list could not be read) and announced.
            targetRequest = whiteList.getActiveVMTargetRequest(0);
            if (targetRequest != null) {
                targetRequest.setRequestStatus(packet.error ? VMTargetRequest.RequestStatus.INTERNAL_ERROR : VMTargetRequest.RequestStatus.INTERNAL_DONE);
                targetRequest.setLastModified(mLastModifiedFormat.format(AppClock.newDate()));
                whiteList.saveVMTargetRequest(targetRequest);

                mCallback.onDataReceived(this, getChannel(), VMProviderCallback.MSG_VM_REQUEST_CHANGED, targetRequest.getRequestId(), 0, 0);
            }

            // an error keeps its message as the answer
            if (!packet.error) {
                packet.resp = TAG_VLIST;
            }
        }
        else if (Utility.equals(data, 0, TAG_GLIST, 0, TAG_GLIST.length)) {
            // Mirrors the VLIST branch step for step, but the zip holds readers and the reader
            // list is replaced; the id 0 request and the echo on success follow the same rules.
            if (packet.zipStream == null) {
                packet.zipStream = new MemoryStream();
            }
            else {
                packet.zipStream.reset();
            }
            packet.zipAvailable = true;

            if (!isInRange(data, TAG_GLIST.length, Integer.SIZE / Byte.SIZE)) {
                rejectMalformed(packet);
                return;
            }
            length = ConvertUtils.hexToInt32(data, TAG_GLIST.length);

            if (length > 0 && !isInRange(data, TAG_GLIST.length + Integer.SIZE / Byte.SIZE, length)) {
                rejectMalformed(packet);
                return;
            }

            if (length > 0) {
                packet.zipStream.getOutput().write(data, TAG_GLIST.length + Integer.SIZE / Byte.SIZE, length);

                long now = SystemClock.currentThreadTimeMillis();
                try {
                    packet.zipStream.setPosition(0);

                    Utility.debug(VMPDAEmulator.class, "[ch %s] ZIP extracting readers", getChannel());
                    VMReader[] readers = whiteList.importReadersFromZip(packet.zipStream.getInput(), mCharset, null);
                    if (isChannelActive()) {
                        Utility.debug(VMPDAEmulator.class, "[ch %s] ZIP %s readers extracted in %s ms", getChannel(), readers.length, SystemClock.currentThreadTimeMillis() - now);

                        whiteList.clearVMReaders();
                        for (VMReader reader : readers) {
                            whiteList.addVMReader(reader);
                        }
                        mCallback.onDataReceived(this, getChannel(), VMProviderCallback.MSG_VM_REQUEST_UPDATE_READERS, 0, 0, 0);
                    } else {
                        Utility.debug(VMPDAEmulator.class, "[ch %s] ZIP %s readers extracted in %s ms but the channel is no longer active", getChannel(), readers.length, SystemClock.currentThreadTimeMillis() - now);
                    }

                }
                catch (IOException ex) {
                    Utility.error(VMPDAEmulator.class, ex, "[ch %s] error during extracting readers", getChannel());
                    packet.error(ex.getMessage());
                }
                finally {
                    packet.zipStream.reset();
                }
            }
            else {
                whiteList.clearVMReaders();
                mCallback.onDataReceived(this, getChannel(), VMProviderCallback.MSG_VM_REQUEST_CLEAR_READERS, 0, 0, 0);
                Utility.debug(VMPDAEmulator.class, "[ch %s] ZIP empty: clear readers", getChannel());
            }

            targetRequest = whiteList.getActiveVMTargetRequest(0);
            if (targetRequest != null) {
                targetRequest.setRequestStatus(packet.error ? VMTargetRequest.RequestStatus.INTERNAL_ERROR : VMTargetRequest.RequestStatus.INTERNAL_DONE);
                targetRequest.setLastModified(mLastModifiedFormat.format(AppClock.newDate()));
                whiteList.saveVMTargetRequest(targetRequest);

                mCallback.onDataReceived(this, getChannel(), VMProviderCallback.MSG_VM_REQUEST_CHANGED, targetRequest.getRequestId(), 0, 0);
            }

            if (!packet.error) {
                packet.resp = TAG_GLIST;
            }
        }
        else if (Utility.equals(data, 0, TAG_IVINFO, 0, TAG_IVINFO.length)) {
            // IVINFO layout: id 6-9, a length-prefixed field at 21 that is skipped, the authorized
            // byte, a 2-byte description length and the description, then a 4-byte payload length
            // and the payload.
            if (!isInRange(data, 6, Integer.SIZE / Byte.SIZE)) {
                rejectMalformed(packet);
                return;
            }
            id = ConvertUtils.hexToInt32(data, 6, Integer.SIZE / Byte.SIZE);
            targetRequest = whiteList.getActiveVMTargetRequest(id);

            // An unknown id is only logged; the packet is still answered with TAG_IVINFO.
            if (targetRequest == null) {
                Utility.warn(VMPDAEmulator.class, "[ch %s] CMD %04X request not found", getChannel(), CMD_STATUSVM);
            }
            else {
                VMTargetRequest.Info info = new VMTargetRequest.Info();
                int expectedLength;

                offset = 21;
                if (!isInRange(data, offset, Short.SIZE / Byte.SIZE)) {
                    rejectMalformed(packet);
                    return;
                }
                // This length includes its own 2 bytes, so offset lands on the authorized byte; a
                // field length of 0 puts it at 23.
                length = ConvertUtils.hexToInt32(data, offset, Short.SIZE / Byte.SIZE) + Short.SIZE / Byte.SIZE;

                offset += length;
                if (!isInRange(data, offset, 1 + Short.SIZE / Byte.SIZE)) {
                    rejectMalformed(packet);
                    return;
                }
                info.authorized = data[offset++];

                length = ConvertUtils.hexToInt32(data, offset, Short.SIZE / Byte.SIZE);
                offset += Short.SIZE / Byte.SIZE;
                // Checks the description and the 4-byte payload length together. With the
                // authorized byte at 23 and description length 5, the length is at 24-25, the
                // description at 26-30, the payload length at 31-34 and the payload from 35.
                if (length < 0 || !isInRange(data, offset, length + Integer.SIZE / Byte.SIZE)) {
                    rejectMalformed(packet);
                    return;
                }
                info.authDescr = new String(data, offset, length);

                offset += length;
                length = ConvertUtils.hexToInt32(data, offset, Integer.SIZE / Byte.SIZE);
                offset += Integer.SIZE / Byte.SIZE;
                expectedLength = length;

                // A short payload is not rejected. The request is saved as INTERNAL_ERROR, with
                // the authorization fields already filled, and the packet still gets TAG_IVINFO.
                if (isInRange(data, offset, length)) {
                    whiteList.fillVMTargetRequestInfo(info, data, offset, mCharset);
                    targetRequest.setRequestStatus(VMTargetRequest.RequestStatus.INTERNAL_DONE);
                }
                else {
                    Utility.error(VMPDAEmulator.class, "[ch %s] IVINFO error expected %s bytes, received %s", getChannel(), expectedLength, data.length - offset);
                    targetRequest.setRequestStatus(VMTargetRequest.RequestStatus.INTERNAL_ERROR);
                }

                targetRequest.setInfo(info);

                targetRequest.setLastModified(mLastModifiedFormat.format(AppClock.newDate()));
                whiteList.saveVMTargetRequest(targetRequest);
                mCallback.onDataReceived(this, getChannel(), VMProviderCallback.MSG_VM_REQUEST_CHANGED, targetRequest.getRequestId(), 0, 0);
            }

            packet.resp = TAG_IVINFO;
        }
        else {
            Utility.warn(VMPDAEmulator.class, "[ch %s] CMD %04X without valid tag", getChannel(), CMD_STATUSVM);
            packet.resp = Packet.EMPTYDATA;
        }
    }

    /**
     * Written as offset <= data.length - length so offset + length is never computed and cannot
     * overflow. With data.length 10 and length 4, offset 6 passes and offset 7 fails; a zero
     * length passes for any offset up to data.length.
     */
    private static boolean isInRange(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length - length;
    }

    /**
     * Leaves packet.resp untouched; every caller returns right after, so no later field is read.
     */
    private void rejectMalformed(Packet packet) {
        Utility.warn(VMPDAEmulator.class, "[ch %s] CMD %04X malformed data", getChannel(), CMD_STATUSVM);
        packet.error(null);
    }
}
