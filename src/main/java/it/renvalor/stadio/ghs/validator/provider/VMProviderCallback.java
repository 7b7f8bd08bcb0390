/*
 * Adds VM message codes to the online provider callback: MSG_VM_FLAG (128) plus 1 to 6, so the
 * codes run from 129 to 134.
 */
package it.renvalor.stadio.ghs.validator.provider;

public interface VMProviderCallback extends OnlineProviderCallback {

    final static int MSG_VM_FLAG = 128;
    final static int MSG_VM_REQUEST_CHANGED = MSG_VM_FLAG + 1;
    final static int MSG_VM_REQUEST_CLEAR_TARGETS = MSG_VM_FLAG + 2;
    final static int MSG_VM_REQUEST_UPDATE_TARGETS = MSG_VM_FLAG + 3;
    final static int MSG_VM_REQUEST_CLEAR_READERS = MSG_VM_FLAG + 4;
    final static int MSG_VM_REQUEST_UPDATE_READERS = MSG_VM_FLAG + 5;
    final static int MSG_VM_REQUEST_UPDATE_READER_STATUS = MSG_VM_FLAG + 6;

}
