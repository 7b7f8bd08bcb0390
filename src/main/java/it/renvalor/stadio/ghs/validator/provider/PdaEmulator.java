/*
 * Serves a peer device over a TCP socket: a task started by resume() takes sockets from the
 * SocketFactory one at a time, and manageSocket reads framed requests, dispatches them through
 * parsePacket and writes one framed reply per request. A ticket passed to validate() blocks its
 * caller while the socket thread publishes it in CMD_STATUSRQ replies; the peer's CMD_AUTH request
 * then releases the caller with the verdict through the shared ValidationRequest. CMD_WLISTREC
 * requests carry text sub-commands that move whitelist records, passage exports and zip files in
 * packs, keeping transfer state in the per-connection Packet and in the zip counter fields. Flags
 * such as mConnected, mEnabled, mChannelActive and the pending request are written by the socket
 * thread and read by callers of the public methods. A connection counts as connected only after a
 * passing CMD_CHALLENGE, and many commands act only while the channel is active.
 */
package it.renvalor.stadio.ghs.validator.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import it.renvalor.stadio.ghs.AppVersion;
import it.renvalor.stadio.ghs.data.PDARecordFormatterWithHack;
import it.renvalor.stadio.ghs.data.Ticket;
import it.renvalor.stadio.ghs.data.WLRecord;
import it.renvalor.stadio.ghs.data.WhiteList;
import it.renvalor.stadio.ghs.validator.ValidatorResponse;
import it.renvalor.stadio.guardianlib.AppClock;
import it.renvalor.stadio.guardianlib.ConvertUtils;
import it.renvalor.stadio.guardianlib.MemoryStream;
import it.renvalor.stadio.guardianlib.StringUtils;
import it.renvalor.stadio.guardianlib.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Emulazione del server centrale. Deve essere utilizzato per collegare un PDA Stadio reale
 */
public class PdaEmulator implements Provider {

	/**
	 * Request codes sent by the peer in the command field; each successful reply carries the same
	 * code plus CHECK_CODE.
	 */
	static final int CMD_CONNECT = 0x1001;
	static final int CMD_CHALLENGE = 0x1002;
	static final int CMD_VERSION = 0x1003;
	static final int CMD_TIMESYNC = 0x1004;
	static final int CMD_DISPLAY = 0x1005;
	static final int CMD_STATUSRQ = 0x1006;
	static final int CMD_AUTH = 0x1007;
	static final int CMD_DESC = 0x1008;
	static final int CMD_SETUP = 0x100B;
	static final int CMD_WLISTREC = 0x100C;

	/**
	 * Added to the request code in a successful reply, so a CMD_STATUSRQ (0x1006) answer carries
	 * 0x9006; replies flagged as errors carry 0 instead.
	 */
	private static final int CHECK_CODE = 0x8000;

	/**
	 * Eight bytes that open every packet in both directions; the reader skips input until all of
	 * them have matched. The command and length fields follow, four bytes each, written with
	 * ConvertUtils.intToHexBytes4 and read with ConvertUtils.hexToInt32.
	 */
	private static final byte[] PACKET_HEADER = "C1A00001".getBytes();
	private static final int PACKET_CODE_LEN = 4;
	private static final int PACKET_DATA_LEN = 4;
	private static final int PACKET_HEAD_LEN = PACKET_HEADER.length;

	/**
	 * Prefixes of CMD_WLISTREC data, tested in order by isWLISTRECCommand; several begin with
	 * another (WLGETPASSM, OPEN, CLOSE, UPDWLZIP, EXEZIP, UPDZIP), so each longer prefix must be
	 * tested before the shorter one it starts with.
	 */
	private static final byte[] WLISTREC_LANGUAGE = "LANGUAGE-".getBytes();
	private static final byte[] WLISTREC_WLCNT = "WLCNT".getBytes();
	private static final byte[] WLISTREC_OPENZIP = "OPENZIP".getBytes();
	private static final byte[] WLISTREC_CLOSEZIP = "CLOSEZIP".getBytes();
	private static final byte[] WLISTREC_ZIPPACK = "ZIPPACK".getBytes();
	private static final byte[] WLISTREC_UPDWLZIP = "UPDWLZIP".getBytes();
	private static final byte[] WLISTREC_UPDWLZIPEND = "UPDWLZIPEND".getBytes();
	private static final byte[] WLISTREC_UPDWLZIPPACK = "UPDWLZIPPACK".getBytes();
	private static final byte[] WLISTREC_OPEN = "OPEN".getBytes();
	private static final byte[] WLISTREC_CLOSE = "CLOSE".getBytes();
	private static final byte[] WLISTREC_WLGETPASSMSTART = "WLGETPASSMSTART".getBytes();
	private static final byte[] WLISTREC_WLGETPASSMEND = "WLGETPASSMEND".getBytes();
	private static final byte[] WLISTREC_WLGETPASSM = "WLGETPASSM".getBytes();
	private static final byte[] WLISTREC_WLGETPASSMSTARTZIP = "WLGETPASSMSTARTZIP".getBytes();
	private static final byte[] WLISTREC_WLGETPASSMZIP = "WLGETPASSMZIP".getBytes();
	private static final byte[] WLISTREC_WLCLEARPASS = "WLCLEARPASS".getBytes();
	private static final byte[] WLISTREC_EXEZIP = "EXEZIP".getBytes();
	private static final byte[] WLISTREC_EXEZIPEND = "EXEZIPEND".getBytes();
	private static final byte[] WLISTREC_EXEZIPPACK = "EXEZIPPACK".getBytes();
	private static final byte[] WLISTREC_UPDZIP = "UPDZIP".getBytes();
	private static final byte[] WLISTREC_UPDZIPEND = "UPDZIPEND".getBytes();
	private static final byte[] WLISTREC_UPDZIPPACK = "UPDZIPPACK".getBytes();
	private static final byte[] WLISTREC_EXEAUTOUPDREQUEST = "EXEAUTOUPDREQUEST".getBytes();

	/**
	 * Four-byte markers that prepareStatus writes ahead of status fields; the charging and
	 * direction pairs are the values that follow their marker.
	 */
	private static final byte[] TAG_HARDWARE_STATUS = "1234".getBytes();
	private static final byte[] TAG_HARDWARE_STATUS_CHARGING = "0001".getBytes();
	private static final byte[] TAG_HARDWARE_STATUS_BATTERY = "0000".getBytes();
	private static final byte[] TAG_CHANNEL = "2222".getBytes();
	private static final byte[] TAG_REQUEST = "3333".getBytes();
	private static final byte[] TAG_REQUESTFILE = "4444".getBytes();

	private static final byte[] TAG_DIRECTION = "1111".getBytes();
	private static final byte[] TAG_DIRECTION_IN = "0001".getBytes();
	private static final byte[] TAG_DIRECTION_OUT = "0000".getBytes();

	/**
	 * Source codes written at byte 3 of a status reply that carries a pending ticket; BARCODE and
	 * QUERY share the value '1'.
	 */
	private static final byte BARCODE = '1', QUERY = '1', MANUAL = '2', RFID = '4';
	/**
	 * TICKET_VALID is compared with byte 3 of a CMD_AUTH request and with the scan-lights byte of
	 * a CMD_SETUP request.
	 */
	private static final byte TICKET_VALID = '0', TICKET_NOT_VALID = '1';
	private static final byte TRANSIT = '0';

	/**
	 * Option bits read from the first four bytes of CMD_SETUP. Under SETUP_PASSAGE_MASK, 0x08
	 * means OUT and 0x18 means IN, while 0x10 or 0 keep the direction reported by the callback.
	 * SETUP_CHANGE_PASSAGE_DIRECTION needs both 0x20 and 0x08, so options 0x0029 give query
	 * validation, OUT direction and change-direction on.
	 */
	private static final int SETUP_VALIDATION_QUERY = 0x0001;
	private static final int SETUP_VALIDATION_PASSAGE = 0x0002;
	private static final int SETUP_MANUAL_MODE = 0x0004;
	private static final int SETUP_PASSAGE_MASK = 0x0018;
	private static final int SETUP_PASSAGE_OUT = 0x0008;
	private static final int SETUP_PASSAGE_IN = 0x0018;
	private static final int SETUP_CHANGE_PASSAGE_DIRECTION = 0x0028;

	/**
	 * Hands one ticket between the thread calling validate() and the socket thread: while mTicket
	 * is set, prepareStatus offers it to the peer, and a CMD_AUTH request ends the wait with the
	 * verdict. Only one ticket is held at a time.
	 */
	static class ValidationRequest {
		Ticket mTicket;
		Semaphore mWaitHandle;
		boolean mAuthorized;
		String mResponse;

		boolean waitFor(Ticket ticket, int timeout) throws InterruptedException {
			// The semaphore is created before the ticket is published, so the done() triggered for
			// this ticket releases the semaphore this call waits on; with zero permits, tryAcquire
			// returns false if no done() comes within timeout milliseconds.
			mWaitHandle = new Semaphore(0);
			mTicket = ticket;
			return mWaitHandle.tryAcquire(timeout, TimeUnit.MILLISECONDS);
		}

		boolean isWaiting() {
			return mTicket != null;
		}

		void done(boolean authorized) {
			done(authorized, null);
		}

		/**
		 * The ticket is cleared first so later status replies stop offering it, and the verdict
		 * and response are stored before release so the waiting thread reads them once it
		 * acquires.
		 */
		void done(boolean authorized, String response) {
			mTicket = null;
			mAuthorized = authorized;
			mResponse = response;
			mWaitHandle.release();
		}

		/**
		 * Clears the pending ticket without releasing the semaphore, so a caller still waiting
		 * ends by timeout; used after a timeout and when a new connection is accepted.
		 */
		void reset() {
			mTicket = null;
			mAuthorized = false;
			mResponse = null;
		}
	}

	/**
	 * Per-connection request state: command, data, resp and error are cleared by reset() before
	 * each request, while the zip buffer, file name and the zipAvailable and downloading flags
	 * survive across requests so a transfer can span many packets.
	 */
	static class Packet {
		static final byte[] EMPTYDATA = new byte[0];

		byte[] rest;
		int command;
		boolean error;
		byte[] data;
		byte[] resp;
		boolean zipAvailable;
		String zipFileName;
		MemoryStream zipStream;
		boolean downloading;

		/**
		 * Marks the reply as an error, which makes sendPacket write command code 0; null or empty
		 * text gives an empty body, other text is encoded with charset, which must be set
		 * beforehand.
		 */
		void error(String resp) {
			this.error = true;
			if (StringUtils.isNullOrEmpty(resp))
				this.resp = EMPTYDATA;
			else
				this.resp = resp.getBytes(charset);
		}

		Charset charset;

		/**
		 * Leaves the zip and download fields untouched; resp starts empty so a command that sets
		 * no body is answered with a zero-length data field.
		 */
		void reset() {
			command = 0;
			error = false;
			resp = data = EMPTYDATA;
		}
	}

	/**
	 * States of the request parser: the header is matched byte by byte, then the command field,
	 * the length field and the data are collected in turn.
	 */
	protected enum Step {
		ReadCmd,
		ReadDataLen,
		ReadData,
		CheckHeader
	}

	private Context mContext;
	private SharedPreferences mSharedPreferences;
	private SocketFactory mSocketFactory;
	private Charset mCharset;
	private PDARecordFormatterWithHack mRecordFormatter;
	private WhiteList mWhiteList;
	private OnlineProviderCallback mCallback;
	private Random mRandom;
	/**
	 * Set after a passing challenge and cleared when the connection ends; validate() answers "not
	 * available" unless both this and mEnabled are true.
	 */
	private boolean mConnected;
	/**
	 * Result of the last challenge; a failing challenge leaves it false and closes the connection.
	 */
	private boolean mEnabled;
	private byte[] mConnectionKey;
	private String mRemoteAddress;
	private int mChannel;
	/**
	 * Gate for many commands; an inactive channel answers them with an empty body or an error, and
	 * its status replies never offer a pending ticket.
	 */
	private boolean mChannelActive;
	private ValidationRequest mValidationRequest;
	private int mValidationTimeout;
	/**
	 * Longest gap, in milliseconds, allowed since the last reply before manageSocket drops the
	 * connection.
	 */
	private int mReadPacketTimeout;
	/**
	 * Only appears in log text; the socket read timeout itself is set to 1000 ms in manageSocket.
	 */
	private int mSOTimeout;
	private DateFormat mLastUpdateDateTimeFormat, mFullWithMillisDateTimeFormat, mTimeSyncDateTimeFormat;
	/**
	 * Time of the last whitelist load, whitelist clear or passage clear, 0 until the first one;
	 * once non-zero the WLCNT reply grows by an 18-byte timestamp.
	 */
	private long mLastUpdate;
	/**
	 * Starts true so the first resume() launches the accept loop; pause() and dismiss() set it to
	 * stop every loop at its next check.
	 */
	private boolean mCancel;
	/**
	 * With an unbounded queue a ThreadPoolExecutor never grows past its core size, so tasks run
	 * one at a time: an accept loop submitted after pause() waits until the previous loop has
	 * exited.
	 */
	private ThreadPoolExecutor mThreadPool;
	private boolean mReceivingRecords = false;
	/**
	 * mZipCurPack holds the index of the last pack received and mZipTotPack the total it
	 * announced; the end-of-transfer commands compare them to detect missing packs.
	 */
	private int mRecordsReceived = 0, mZipCurPack, mZipTotPack;
	/**
	 * Snapshot of manual passages served one record per WLGETPASSM request, kept from
	 * WLGETPASSMSTART until WLGETPASSMEND.
	 */
	private WLRecord[] mManualRecords;

	/**
	 * Costruttore
	 *
	 * @param context           context
	 * @param connectionKey     key
	 * @param channel           canale
	 * @param validationTimeout timeout validazione
	 * @param charset           charset
	 * @param callback          callback
	 */
	public PdaEmulator(Context context, String connectionKey, int channel, int validationTimeout, Charset charset, WhiteList whiteList, SocketFactory socketFactory, OnlineProviderCallback callback) {
		// A positive validation timeout is required; it bounds the wait in validate() and, through
		// mReadPacketTimeout, the idle time of a connection.
		if (validationTimeout <= 0)
			throw new IllegalArgumentException("Invalid validation timeout : " + validationTimeout);
		mContext = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mSocketFactory = socketFactory;
		mValidationTimeout = validationTimeout;
		// Example: a 3000 ms validation timeout gives 2500 ms, while 1200 ms gives max(1000, 700)
		// = 1000 ms.
		mReadPacketTimeout = Math.max(1000, validationTimeout - 500);
		mSOTimeout = 1000;
		mCharset = charset;
		mRecordFormatter = new PDARecordFormatterWithHack(charset);
		mWhiteList = whiteList;
		mCallback = callback;
		mRandom = new Random();
		// The key bytes use the platform default charset and feed challenge().
		mConnectionKey = connectionKey.getBytes();
		mChannel = channel;
		// Only the primary channel starts active; any other channel waits for
		// setChannelActive(true).
		mChannelActive = mChannel == PRIMARY_CHANNEL;
		mValidationRequest = new ValidationRequest();
		// Produces 18 characters, matching the 18 bytes copied into the WLCNT reply.
		mLastUpdateDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss-SSS", Locale.getDefault());
		mFullWithMillisDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
		// Matches the 14 characters that manageTime parses from a CMD_TIMESYNC request.
		mTimeSyncDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		mCancel = true;
		mThreadPool = new ThreadPoolExecutor(1, 2, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// A task refused by the pool is only logged, so execute() does not throw.
		mThreadPool.setRejectedExecutionHandler((r, executor) -> Utility.error(PdaEmulator.class, "thread rejected"));
	}

	/**
	 * Attiva la connessione
	 */
	@Override
	public void resume() {
		// Launches the accept loop only when stopped, so repeated resume() calls without pause()
		// do not start a second loop.
		if (mCancel) {
			mCancel = false;
			mThreadPool.execute(() -> {
				// Reports the channel as disconnected before the first socket arrives.
				mCallback.onConnectionChanged(this, mChannel, false, null);
				while (!mCancel) {
					try {
						// A null socket means none is ready; the loop sleeps 100 ms and asks again
						// until mCancel is set.
						Socket socket = mSocketFactory.waitForSocket();
						if (socket != null)
							manageSocket(socket);
						else
							Thread.sleep(100);
					} catch (SocketException sex) {
						// nop
					} catch (Exception ex) {
						// A SocketException, including one rethrown by manageSocket, is ignored
						// above; any other failure is logged, and in both cases the loop goes on
						// to wait for the next socket.
						Utility.error(PdaEmulator.class, ex, "[ch %s] wait for socket", mChannel);
					}
				}
				Utility.warn(PdaEmulator.class, "[ch %s] wait for socket: exit loop", mChannel);
			});
		}
	}

	/**
	 * Manda in pausa la connesione
	 */
	@Override
	public void pause() {
		// Setting the flag stops the accept loop and the read loop at their next check; the
		// factory is cancelled as well.
		mCancel = true;
		if (mSocketFactory != null)
			mSocketFactory.cancel();
	}

	/**
	 * Valida un ticket
	 *
	 * @param ticket     ticket da validare
	 */
	@Override
	public ValidatorResponse validate(Ticket ticket) {
		Utility.debug(PdaEmulator.class, "[ch %s] validate %s", mChannel, ticket.getCode());
		// No wait is attempted unless a connection has passed the challenge.
		if (!mConnected || !mEnabled) {
			return ValidatorResponse.error()
					.setProvider(this)
					.setTicket(ticket)
					.setResponse("not available");
		}

		try {
			// Blocks this caller for up to mValidationTimeout ms; in that time the peer must fetch
			// the ticket through CMD_STATUSRQ and answer with CMD_AUTH.
			if (mValidationRequest.waitFor(ticket, mValidationTimeout)) {
				// Only passage validations are recorded, allowed or refused, using the ticket's
				// own source and direction.
				if (ticket.getAction() == Ticket.ACTION_VALIDATION_PASSAGE) {
					mWhiteList.registerPassage(ticket.getCode(), ticket.getSource(), getClass().getSimpleName(), ticket.getPassageDirection(), mValidationRequest.mAuthorized);
				}
				return ValidatorResponse.successful()
						.setProvider(this)
						.setTicket(ticket)
						.setOnline(true)
						.setValid(mValidationRequest.mAuthorized)
						.setResponse(mValidationRequest.mResponse);
			} else {
				// the ticket is no longer offered to the server once the caller got the timeout
				mValidationRequest.reset();
				return ValidatorResponse.error()
						.setProvider(this)
						.setTicket(ticket)
						.setResponse("timeout");
			}
		} catch (InterruptedException ex) {
			// An interrupted wait gives an "error" response.
			Utility.error(PdaEmulator.class, ex, "[ch %s] validation error", mChannel);
			return ValidatorResponse.error()
					.setProvider(this)
					.setTicket(ticket)
					.setResponse("error");
		}
	}

	/**
	 * Chiude e libera le risorse di utilizzo
	 */
	@Override
	public void dismiss() {
		// The flag makes the running loop exit; shutdown() lets that task finish, and the factory,
		// pool and callback references are released.
		mCancel = true;
		if (mSocketFactory != null) {
			mSocketFactory.cancel();
			mSocketFactory = null;
		}
		if (mThreadPool != null) {
			mThreadPool.shutdown();
			mThreadPool = null;
		}
		mCallback = null;
	}

	/**
	 * Abilita il canale alla comunicazione
	 *
	 * @param value abilita/disabilita
	 */
	public void setChannelActive(boolean value) {
		// An inactive channel still answers connection, version and status requests but ignores or
		// rejects the commands gated on mChannelActive.
		mChannelActive = value;
	}

	public boolean isChannelActive() {
		return mChannelActive;
	}

	/**
	 * Indica se è connesso
	 *
	 * @return connesso
	 */
	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * Indirizzo remoto
	 *
	 * @return indirizzo remoto
	 */
	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	/**
	 * Canale
	 *
	 * @return canale
	 */
	public int getChannel() {
		return mChannel;
	}

	/**
	 * toString()
	 */
	@Override
	public String toString() {
		// PRIMARY_CHANNEL prints as Primary; any other channel prints as Backup.
		return String.format("PDA %s (%s)", mRemoteAddress, (mChannel == PRIMARY_CHANNEL ? "Primary" : "Backup"));
	}

	/**
	 * Serves one connection until mCancel, a refused challenge, a read gap beyond
	 * mReadPacketTimeout or an exception; the accept loop in resume() then takes the next socket.
	 */
	private void manageSocket(Socket socket) throws IOException {
		Utility.debug(PdaEmulator.class, "[ch %s] conn accepted: %s", mChannel, socket.getRemoteSocketAddress());

		// A ticket left pending from a previous connection is dropped; its caller ends by timeout.
		mValidationRequest.reset();

		// One Packet serves every request on this connection, so zip transfer state lasts as long
		// as the connection.
		Packet packet = new Packet();
		packet.zipStream = new MemoryStream();
		packet.zipAvailable = false;
		packet.zipFileName = null;
		packet.downloading = false;
		packet.charset = mCharset;

		mRemoteAddress = socket.getRemoteSocketAddress().toString();

		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		try {
			// Reads give up after one second, so the loop regains control regularly to send
			// keep-alives or drop the peer.
			socket.setSoTimeout(1000);
			socket.setTcpNoDelay(true);
			out = new BufferedOutputStream(socket.getOutputStream());
			in = new BufferedInputStream(socket.getInputStream());
			byte[] buffer = new byte[128];

			long lastIterationTime = SystemClock.uptimeMillis();
			while (!mCancel) {
				packet.reset();
				// Trace with mReadPacketTimeout 2500: reads time out about 1 s and 2 s after the
				// last reply and each sends a single zero byte; at about 3 s the gap exceeds 2500
				// ms and the connection closes. A false return at end of stream takes the same
				// path.
				if (!readPacketAndManageTimeout(in, packet, buffer)) {
					long currentTime = SystemClock.uptimeMillis();
					long delta = currentTime - lastIterationTime;
					if (delta > mReadPacketTimeout) {
						Utility.warn(PdaEmulator.class, "[ch %s] read packet timeout %s - %s > (%s ms)", mChannel, currentTime, lastIterationTime, mReadPacketTimeout);
						break;
					} else {
						Utility.warn(PdaEmulator.class, "[ch %s] NO DATA, sending 0 byte", mChannel);
						out.write(0);
						out.flush();
						continue;
					}
				}
				// parsePacket fails only on a refused challenge, which closes the connection.
				if (parsePacket(packet)) {
					sendPacket(out, packet);
					// The idle timer restarts only after a reply has been written.
					lastIterationTime = SystemClock.uptimeMillis();
				} else {
					Utility.warn(PdaEmulator.class, "[ch %s] NO PACKET TO PARSE", mChannel);
					break;
				}
			}
		} catch (SocketTimeoutException tex) {
			Utility.warn(PdaEmulator.class, "[ch %s] read packet timeout (%s ms)", mChannel, mSOTimeout);
		} catch (SocketException sex) {
			// Rethrown so the accept loop ends this connection without logging it.
			throw sex;
		} catch (Exception ex) {
			Utility.error(PdaEmulator.class, ex, "[ch %s] not expected error", mChannel);
		} finally {
			Utility.debug(PdaEmulator.class, "[ch %s] conn closed", mChannel);
			// A transfer cut by the disconnect is reported as canceled, and a lost connection is
			// reported unless the provider is being paused or dismissed; the zip buffer and
			// streams are closed before the socket.
			if (packet.downloading) {
				packet.downloading = false;
				mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_CANCELED, 0, 0, 0);
			}
			if (mConnected) {
				mConnected = false;
				if (!mCancel)
					mCallback.onConnectionChanged(this, mChannel, false, null);
			}
			if (packet.zipStream != null) {
				packet.zipStream.close();
				packet.zipStream = null;
			}
			if (in != null)
				try {
					in.close();
				} catch (IOException ex) {
					Utility.error(PdaEmulator.class, ex, "[ch %s] closing socket in", mChannel);
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException ex) {
					Utility.error(PdaEmulator.class, ex, "[ch %s] closing socket out", mChannel);
				}
			if (!socket.isClosed())
				try {
					socket.close();
				} catch (IOException ex) {
					Utility.error(PdaEmulator.class, ex, "[ch %s] closing socket", mChannel);
				}
		}
	}

	private boolean readPacket(InputStream in, Packet packet, byte[] buffer) throws IOException {
		int toRead = PACKET_HEAD_LEN;
		Step step = Step.CheckHeader;
		byte[] readBuffer = null;
		int readCount = 0;
		while (!mCancel) {
			int readed = in.read(buffer);
			if (readed <= 0)
				break;

			for (int i = 0; i < readed && !mCancel; i++) {
				if (step == Step.CheckHeader) {
					if (PACKET_HEADER[readCount] == buffer[i]) {
						readCount++;
						if (readCount != toRead)
							continue;
						step = Step.ReadCmd;
						readBuffer = new byte[PACKET_CODE_LEN];
						toRead = PACKET_CODE_LEN;
					}
				} else {
					readBuffer[readCount++] = buffer[i];
					if (readCount < toRead)
						continue;

					switch (step) {
						case ReadCmd:
							packet.command = ConvertUtils.hexToInt32(readBuffer, 0);
							step = Step.ReadDataLen;
							readBuffer = new byte[toRead = PACKET_DATA_LEN];
							break;
						case ReadDataLen:
							step = Step.ReadData;
							toRead = ConvertUtils.hexToInt32(readBuffer, 0);
							if (toRead == 0) {
								packet.data = Packet.EMPTYDATA;
								return true;
							}
							readBuffer = new byte[toRead];
							break;
						default:
							packet.data = readBuffer;
							return true;
					}
				}
				//reset
				readCount = 0;
			}
		}
		return false;
	}

	/**
	 * Reads one request into packet. Bytes before the header are skipped: a mismatching byte
	 * restarts header matching from the following byte, without testing it again as a first header
	 * byte. After the header, 4 command bytes and 4 length bytes are collected, then exactly that
	 * many data bytes. Bytes read beyond the packet end in the same read are not kept for the next
	 * call.
	 */
	private boolean readPacketAndManageTimeout(InputStream in, Packet packet, byte[] buffer) throws IOException {
		byte[] readBuffer = null;
		try {
			int toRead = PACKET_HEAD_LEN;
			Step step = Step.CheckHeader;
			int readCount = 0;
			while (!mCancel) {
				int readed = in.read(buffer);
				if (readed <= 0)
					break;

				for (int i = 0; i < readed && !mCancel; i++) {
					if (step == Step.CheckHeader) {
						if (PACKET_HEADER[readCount] == buffer[i]) {
							readCount++;
							if (readCount != toRead)
								continue;
							step = Step.ReadCmd;
							readBuffer = new byte[PACKET_CODE_LEN];
							toRead = PACKET_CODE_LEN;
						}
					} else {
						readBuffer[readCount++] = buffer[i];
						if (readCount < toRead)
							continue;

						switch (step) {
							case ReadCmd:
								packet.command = ConvertUtils.hexToInt32(readBuffer, 0);
								step = Step.ReadDataLen;
								readBuffer = new byte[toRead = PACKET_DATA_LEN];
								break;
							case ReadDataLen:
								step = Step.ReadData;
								toRead = ConvertUtils.hexToInt32(readBuffer, 0);
								// A zero length completes the packet at once with the shared empty
								// array.
								if (toRead == 0) {
									packet.data = Packet.EMPTYDATA;
									return true;
								}
								// A fresh array of the announced length collects the data.
								readBuffer = new byte[toRead];
								break;
							default:
								packet.data = readBuffer;
								return true;
						}
					}
					//reset
					readCount = 0;
				}
			}
			// End of stream (read returning 0 or -1) or cancellation returns false.
			return false;
		} catch (SocketTimeoutException e) {
			Utility.warn(PdaEmulator.class, "[ch %s] NO DATA READ IN %s ms", mChannel, mSOTimeout);
			return false;
		}
	}

	/**
	 * Fills packet.resp or marks an error; returns false only for a refused challenge. Exceptions,
	 * such as data shorter than a handler reads, propagate to manageSocket, which logs them and
	 * closes the connection.
	 */
	protected boolean parsePacket(Packet packet) {
		switch (packet.command) {
			case CMD_CONNECT: // ricezione dei 4 byte di "Rand"
				// The reply body is a random int written with intToHexBytes8.
				packet.resp = ConvertUtils.intToHexBytes8(mRandom.nextInt());
				break;
			case CMD_CHALLENGE: // challenge
				// mEnabled takes the challenge result whether it passes or not.
				mEnabled = challenge(mConnectionKey, packet.data);
				if (!mEnabled) {
					Utility.debug(PdaEmulator.class, "[ch %s] CHALLENGE ERROR", mChannel);
					return false;
				}
				mConnected = true;
				mCallback.onConnectionChanged(this, mChannel, true, mRemoteAddress);
				// On the primary channel a successful challenge also reports MSG_DOWNLOAD_CANCELED
				// with 1 as its first value.
				if (mChannel == PRIMARY_CHANNEL)
					mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_CANCELED, 1, 0, 0);
				break;
			case CMD_VERSION: // chiede una stringa contenente informazioni sulla pda
				packet.resp = formatVersion(mCallback.readVersion(this));
				break;
			case CMD_TIMESYNC: // chiede il settaggio dell'ora
				// An inactive channel acknowledges the time with an empty body without applying
				// it.
				if (mChannelActive)
					manageTime(packet);
				break;
			// Up to 8 length-prefixed rows from the start of data are forwarded; ignored on an
			// inactive channel.
			case CMD_DISPLAY: // messaggi di sistema
				if (mChannelActive)
					mCallback.onMessageReceived(this, mChannel, true, OnlineProviderCallback.MSG_TYPE_DEFAULT, parseMessageRows(packet.data, 0, 8));
				break;
			case CMD_STATUSRQ: // richiesta stato pda
				packet.resp = prepareStatus();
				break;
			// Byte 3 holds the verdict ('0' means valid) and up to two message rows start at byte
			// 4; completing the request here wakes the validate() caller. An inactive channel
			// answers with an error and an empty body.
			case CMD_AUTH: // autorizza o no un ingresso
				if (mChannelActive) {
					mValidationRequest.done(packet.data[3] == TICKET_VALID);
					mCallback.onMessageReceived(this, mChannel, true, OnlineProviderCallback.MSG_TYPE_VALIDATION_RESPONSE, parseMessageRows(packet.data, 4, 2));
				} else
					packet.error(null);
				break;
			// The whole data is decoded with mCharset as the device name.
			case CMD_DESC: // nome del device
				if (mChannelActive)
					mCallback.onDeviceNameChanged(this, mChannel, new String(packet.data, mCharset));
				break;
			case CMD_SETUP: // setup
				if (mChannelActive)
					manageSetup(packet);
				break;
			// Sub-commands are chosen by the text prefix at the start of data.
			case CMD_WLISTREC:
				parseWhiteListAndLanguage(packet);
				break;
			default:
				// Unknown codes get an error reply whose body is "COMMAND NOT VALID".
				packet.error("COMMAND NOT VALID");
				break;
		}
		return true;
	}

	/**
	 * Assembles header, code, body length and body into one array so the reply goes out in a
	 * single write; a successful 48-byte status reply is 8 + 4 + 4 + 48 = 64 bytes with its code
	 * from 0x9006.
	 */
	private void sendPacket(OutputStream out, Packet packet) throws IOException {
		byte[] resp = new byte[PACKET_HEAD_LEN + PACKET_CODE_LEN + PACKET_DATA_LEN + packet.resp.length];
		System.arraycopy(PACKET_HEADER, 0, resp, 0, PACKET_HEAD_LEN);
		System.arraycopy(ConvertUtils.intToHexBytes4(packet.error ? 0 : packet.command + CHECK_CODE), 0, resp, PACKET_HEAD_LEN, PACKET_CODE_LEN);
		System.arraycopy(ConvertUtils.intToHexBytes4(packet.resp.length), 0, resp, PACKET_HEAD_LEN + PACKET_CODE_LEN, PACKET_DATA_LEN);
		System.arraycopy(packet.resp, 0, resp, PACKET_HEAD_LEN + PACKET_CODE_LEN + PACKET_DATA_LEN, packet.resp.length);
		out.write(resp);
		out.flush();
	}

	/**
	 * Data must hold at least 16 bytes: each of bytes 0..7 is XORed with every key byte plus its
	 * index and compared with the byte 8 positions later. With key "AB" (0x41, 0x42) the mask is
	 * 0x41 ^ (0x42 + 1) = 0x02, so byte 8 must equal byte 0 ^ 0x02. Shorter data throws, which
	 * closes the connection.
	 */
	private boolean challenge(byte[] connKey, byte[] data) {
		for (int i = 0; i < 8; i++) {
			int crc = data[i];
			for (int a = 0; a < connKey.length; a++)
				crc ^= (connKey[a] + a);
			if (crc != data[i + 8])
				return false; // connessione rifiutata
		}
		return true;
	}

	/**
	 * The body starts with 8 bytes of version numbers, 2 bytes per dotted part, followed by
	 * "version (versionCode) manufacturer model [os]" in the default charset. Example: "2.5.1"
	 * fills bytes 0..5 and leaves 6..7 zero; a non-numeric part throws NumberFormatException.
	 */
	private byte[] formatVersion(AppVersion version) {
		final String format = "%3$s (%4$s) %1$s %2$s [%5$s]";
		byte[] bt1 = String.format(format,
				version.manufacturer,
				version.model,
				version.version,
				version.versionCode,
				version.os).getBytes();
		String[] verSplit = version.version.split("\\.");
		byte[] resp = new byte[bt1.length + 8];
		for (int i = 0; i < verSplit.length; i++) {
			byte[] sub = ConvertUtils.intToHexBytes2(Integer.parseInt(verSplit[i]));
			resp[i * 2] = sub[0];
			resp[i * 2 + 1] = sub[1];
		}
		System.arraycopy(bt1, 0, resp, 8, bt1.length);
		return resp;
	}

	/**
	 * The first 14 bytes are parsed as yyyyMMddHHmmss in the default time zone; shorter or
	 * malformed data is answered with the error "TIME NOT VALID".
	 */
	private void manageTime(Packet packet) {
		try {
			Date date = mTimeSyncDateTimeFormat.parse(new String(packet.data, 0, 14));
			mCallback.onTimeChanged(this, mChannel, date.getTime());
			packet.resp = Packet.EMPTYDATA;
		} catch (Exception ex) {
			Utility.error(PdaEmulator.class, ex, "[ch %s] parsing time", mChannel);
			packet.error("TIME NOT VALID");
		}
	}

	/**
	 * Layout: options in bytes 0..3, time-zone value in 12..13, scan-lights byte at 16, colour as
	 * blue 19..20, green 21..22 and red 23..24, discard timeout in seconds at 25..26 and minimum
	 * length at 27..28. Each group is read only when data reaches 14, 25 and 29 bytes; absent
	 * groups keep their defaults, with discard timeout and minimum length passed as null.
	 */
	private void manageSetup(Packet packet) {
		int options = ConvertUtils.hexToInt32(packet.data, 0, 4);
		int timeZone = 0;
		byte scanLightsOn = TICKET_VALID;
		int colorValid = Color.BLACK;
		Long discardTimeout = null;
		Integer minLength = null;

		if (packet.data.length >= 14) {
			timeZone = ConvertUtils.hexToInt32(packet.data, 12, 2);
			if (packet.data.length >= 25) {
				scanLightsOn = packet.data[16];
				colorValid = Color.rgb(ConvertUtils.hexToInt32(packet.data, 23, 2), ConvertUtils.hexToInt32(packet.data, 21, 2), ConvertUtils.hexToInt32(packet.data, 19, 2));
				if (packet.data.length >= 29) {
					// Example: a value of 5 becomes 5000 ms.
					discardTimeout = ConvertUtils.hexToInt32(packet.data, 25, 2) * 1000L;
					minLength = ConvertUtils.hexToInt32(packet.data, 27, 2);
				}
			}
		}

		int direction = mCallback.readPassageDirection(this);
		// Bit 0x08 alone gives OUT, 0x08 with 0x10 gives IN, any other combination keeps the
		// direction the callback reports.
		if ((options & SETUP_PASSAGE_MASK) == SETUP_PASSAGE_OUT) {
			direction = Ticket.PassageDirection.OUT;
		} else if ((options & SETUP_PASSAGE_MASK) == SETUP_PASSAGE_IN) {
			direction = Ticket.PassageDirection.IN;
		}

		// Black is passed as 0, only a positive time-zone value counts as true, and the
		// scan-lights flag is true for any byte except '0'.
		mCallback.onSetupChanged(this, mChannel,
				(options & SETUP_MANUAL_MODE) == SETUP_MANUAL_MODE,
				(options & SETUP_VALIDATION_PASSAGE) == SETUP_VALIDATION_PASSAGE,
				(options & SETUP_VALIDATION_QUERY) == SETUP_VALIDATION_QUERY,
				(options & SETUP_CHANGE_PASSAGE_DIRECTION) == SETUP_CHANGE_PASSAGE_DIRECTION,
				direction,
				scanLightsOn != TICKET_VALID,
				colorValid == Color.BLACK ? 0 : colorValid,
				timeZone > 0,
				discardTimeout,
				minLength);
	}

	/**
	 * Each row is a 4-byte length followed by that many bytes; zero-length rows add nothing but
	 * still count toward count, and reading stops at the end of data. With offset 4 and count 2 it
	 * reads the two rows after the CMD_AUTH verdict.
	 */
	private String[] parseMessageRows(byte[] data, int offset, int count) {
		int readOffset = offset;
		ArrayList<String> values = new ArrayList<String>();
		while (readOffset < data.length && count > 0) {
			int len = ConvertUtils.hexToInt32(data, readOffset);
			if (len > 0)
				values.add(new String(data, readOffset + PACKET_CODE_LEN, len, mCharset));
			readOffset += (len + PACKET_CODE_LEN);
			count--;
		}
		return values.toArray(new String[0]);
	}

	/**
	 * Builds the CMD_STATUSRQ reply. A pending ticket on an active channel is sent as action, two
	 * '0' bytes, source, 4-byte length and code; otherwise the first 8 bytes are '0'. A 40-byte
	 * tail follows: hardware tag, battery and connectivity, charging tag, direction tag and value,
	 * channel tag and status, request tag and value, so the array is exactly 48 bytes plus the
	 * ticket code.
	 */
	private byte[] prepareStatus() {
		byte[] resp;
		int readOffset = 0, writeOffset = 0;
		int direction;
		if (mChannelActive && mValidationRequest.isWaiting()) {
			byte[] tkt = mValidationRequest.mTicket.getCode().getBytes(mCharset);
			resp = new byte[tkt.length + 48];

			// Action '1' for a query validation, '0' for any other action.
			resp[readOffset++] = mValidationRequest.mTicket.getAction() == Ticket.ACTION_VALIDATION_QUERY ? (byte) '1' : (byte) '0';
			resp[readOffset++] = '0';
			resp[readOffset++] = '0';

			// A source character not listed leaves byte 3 at zero.
			switch (mValidationRequest.mTicket.getSource()) {
				case ' ':
				case 'B':
					resp[readOffset] = BARCODE;
					break;
				case 'M':
					resp[readOffset] = MANUAL;
					break;
				case 'R':
					resp[readOffset] = RFID;
					break;
			}
			readOffset++;
			System.arraycopy(ConvertUtils.intToHexBytes4(tkt.length), 0, resp, readOffset, PACKET_CODE_LEN);
			readOffset += PACKET_CODE_LEN;
			System.arraycopy(tkt, 0, resp, readOffset, tkt.length);
			readOffset += tkt.length;
			// The common tail starts right after the ticket code.
			writeOffset = readOffset;

			direction = mValidationRequest.mTicket.getPassageDirection();
		} else {
			resp = new byte[48];
			// Eight '0' bytes are written and writeOffset becomes 8.
			Arrays.fill(resp, readOffset = 0, writeOffset = 8, (byte) '0');
			direction = mCallback.readPassageDirection(this);
		}
		System.arraycopy(TAG_HARDWARE_STATUS, 0, resp, writeOffset, TAG_HARDWARE_STATUS.length);
		readOffset = writeOffset + TAG_HARDWARE_STATUS.length;

		// Levels are multiplied by 100 and truncated, so a level of 0.857 is sent as 85.
		System.arraycopy(ConvertUtils.intToHexBytes4((int) (mCallback.readBatteryLevel(this) * 100)), 0, resp, readOffset, PACKET_CODE_LEN);
		readOffset += PACKET_CODE_LEN;
		System.arraycopy(ConvertUtils.intToHexBytes4((int) (mCallback.readConnectivityLevel(this) * 100)), 0, resp, readOffset, PACKET_CODE_LEN);
		readOffset += PACKET_CODE_LEN;
		if (mCallback.readBatteryIsCharging(this)) {
			System.arraycopy(TAG_HARDWARE_STATUS_CHARGING, 0, resp, readOffset, TAG_HARDWARE_STATUS_CHARGING.length);
		} else {
			System.arraycopy(TAG_HARDWARE_STATUS_BATTERY, 0, resp, readOffset, TAG_HARDWARE_STATUS_BATTERY.length);
		}
		// Both charging tags are 4 bytes long, so either advances the offset by the same amount.
		readOffset += TAG_HARDWARE_STATUS_CHARGING.length;

		System.arraycopy(TAG_DIRECTION, 0, resp, readOffset, TAG_DIRECTION.length);
		readOffset += TAG_DIRECTION.length;
		// Only OUT is sent as "0000"; every other direction value is sent as IN.
		if (direction == Ticket.PassageDirection.OUT) {
			System.arraycopy(TAG_DIRECTION_OUT, 0, resp, readOffset, TAG_DIRECTION_OUT.length);
		} else {
			System.arraycopy(TAG_DIRECTION_IN, 0, resp, readOffset, TAG_DIRECTION_IN.length);
		}
		readOffset += TAG_DIRECTION_IN.length;

		System.arraycopy(TAG_CHANNEL, 0, resp, readOffset, TAG_CHANNEL.length);
		readOffset += TAG_CHANNEL.length;
		// Bit 0 flags an active channel and the channel number sits from bit 8, so active channel
		// 1 gives 0x0101.
		int status = 0x00;
		if (mChannelActive) {
			status += 0x01;
		}
		status += (mChannel << 8);
		System.arraycopy(ConvertUtils.intToHexBytes4(status), 0, resp, readOffset, PACKET_CODE_LEN);
		readOffset += PACKET_CODE_LEN;

		// A requested file name replaces the whitelist flag: the request value becomes 4 and the
		// array grows for the file tag, a 4-byte length and the name in the default charset.
		String reqFile = mCallback.needFile(this, mChannel);
		if (!StringUtils.isNullOrEmpty(reqFile)) {
			System.arraycopy(TAG_REQUEST, 0, resp, readOffset, TAG_REQUEST.length);
			readOffset += TAG_REQUEST.length;
			System.arraycopy(ConvertUtils.intToHexBytes4(4), 0, resp, readOffset, PACKET_CODE_LEN);
			readOffset += PACKET_CODE_LEN;
			byte[] fileBt = reqFile.getBytes();
			resp = Arrays.copyOf(resp, resp.length + PACKET_CODE_LEN + PACKET_DATA_LEN + fileBt.length);
			System.arraycopy(TAG_REQUESTFILE, 0, resp, readOffset, TAG_REQUESTFILE.length);
			readOffset += TAG_REQUESTFILE.length;
			System.arraycopy(ConvertUtils.intToHexBytes4(fileBt.length), 0, resp, readOffset, PACKET_CODE_LEN);
			readOffset += PACKET_CODE_LEN;
			System.arraycopy(fileBt, 0, resp, readOffset, fileBt.length);
		} else {
			System.arraycopy(TAG_REQUEST, 0, resp, readOffset, TAG_REQUEST.length);
			readOffset += TAG_REQUEST.length;
			// Otherwise the request value is 1 when the whitelist is needed and 0 when not.
			System.arraycopy(ConvertUtils.intToHexBytes4(mCallback.needWhiteList(this, mChannel) ? 1 : 0), 0, resp, readOffset, PACKET_CODE_LEN);
		}
		return resp;
	}

	@SneakyThrows
	private void parseWhiteListAndLanguage(Packet packet) {
		if (mChannelActive && isWLISTRECCommand(packet, WLISTREC_LANGUAGE)) {
			// The byte after the prefix picks the language; any other value changes nothing but is
			// still acknowledged.
			switch (packet.data[WLISTREC_LANGUAGE.length]) {
				case '0':
					mCallback.onLanguageChanged(this, mChannel, "it");
					break;
				case '1':
					mCallback.onLanguageChanged(this, mChannel, "en");
					break;
				case '2':
					mCallback.onLanguageChanged(this, mChannel, "custom");
					break;
			}
			packet.resp = Packet.EMPTYDATA;
		} else if (isWLISTRECCommand(packet, WLISTREC_WLCNT)) {
			// Five counters of 8 bytes fill bytes 0..39; after the first update an 18-byte
			// yyyyMMddHHmmss-SSS timestamp follows. Answered on any channel.
			byte[] resp = new byte[40 + (mLastUpdate == 0 ? 0 : 18)];
			System.arraycopy(ConvertUtils.intToHexBytes8(mWhiteList.getTotalTicketCount()), 0, resp, 0, 8);
			System.arraycopy(ConvertUtils.intToHexBytes8(mWhiteList.getEnabledTicketCount()), 0, resp, 8, 8);
			System.arraycopy(ConvertUtils.intToHexBytes8(mWhiteList.getPassedTicketCount()), 0, resp, 16, 8);
			System.arraycopy(ConvertUtils.intToHexBytes8(mWhiteList.getManualPassedTicketCount()), 0, resp, 24, 8);
			System.arraycopy(ConvertUtils.intToHexBytes8(mWhiteList.getTicketToUploadCount()), 0, resp, 32, 8);
			if (mLastUpdate > 0)
				System.arraycopy(mLastUpdateDateTimeFormat.format(new Date(mLastUpdate)).getBytes(), 0, resp, 40, 18);
			packet.resp = resp;
		} else if (mChannelActive && isWLISTRECCommand(packet, WLISTREC_WLGETPASSMSTARTZIP)) {
			packet.downloading = true;
			mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_START, 0, 0, 0);
			// SystemClock.currentThreadTimeMillis counts CPU time of this thread, so the logged
			// duration is not wall time.
			long startTime = SystemClock.currentThreadTimeMillis();
			try {
				if (packet.zipStream == null) {
					packet.zipStream = new MemoryStream();
				} else
					packet.zipStream.reset();

				WLRecord[] manualRecords = mWhiteList.getManualPassages();
				mWhiteList.exportToZip(Arrays.asList(manualRecords), packet.zipStream.getOutput(), mRecordFormatter, "pass.txt");

				packet.zipStream.setPosition(0);

				mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_PASS_REQUIRED, manualRecords.length, 0, 0);

				// EMULATORE IMPOSTATO IN MODALITA' DEMO
				if (mSharedPreferences.getBoolean("pref_demo_mode", false)) {
					// In demo mode the zip is also copied to "upload.zip", then rewound so chunk
					// reads start at 0.
					Utility.writeAllToFile(packet.zipStream.getInput(), Utility.resolveFile(mContext, "upload.zip"), new byte[1024]);
					packet.zipStream.setPosition(0);
				}

				byte[] resp = new byte[8];
				// Example: a 1300-byte zip gives ceil(1300 / 512.0) = 3 chunks, the last holding
				// 276 bytes.
				System.arraycopy(ConvertUtils.intToHexBytes4((int) Math.ceil(packet.zipStream.size() / 512.0)), 0, resp, 0, 4);
				System.arraycopy(ConvertUtils.intToHexBytes4(manualRecords.length), 0, resp, 4, 4);
				// zipAvailable unlocks WLGETPASSMZIP for the rest of this connection.
				packet.zipAvailable = true;
				packet.resp = resp;

				Utility.debug(PdaEmulator.class, "[ch %s] WLGETPASSMSTARTZIP size %s chunks %s records %s", mChannel, packet.zipStream.size(), (int) Math.ceil(packet.zipStream.size() / 512.0), manualRecords.length);
			} catch (IOException ex) {
				Utility.error(PdaEmulator.class, ex, "[ch %s] error during wlgetpassmstartzip", mChannel);
				// On failure the reply is an error carrying the exception text and the download is
				// reported ended.
				packet.error(ex.getMessage());
				packet.downloading = false;
				mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_END, 0, 0, 0);
			} finally {
				Utility.debug(PdaEmulator.class, "[ch %s] ZIP created in %s ms", mChannel, SystemClock.currentThreadTimeMillis() - startTime);
			}
		} else if (packet.zipAvailable && mChannelActive && isWLISTRECCommand(packet, WLISTREC_WLGETPASSMZIP)) {
			// The chunk index is 8 bytes after the prefix; chunk 2 of a 1300-byte zip starts at
			// 1024 and holds min(512, 276) = 276 bytes. An index past the end gives a negative
			// size and throws.
			int index = ConvertUtils.hexToInt32(packet.data, WLISTREC_WLGETPASSMZIP.length, 8);
			int offset = index * 512;
			int size = Math.min(512, packet.zipStream.size() - offset);
			packet.zipStream.setPosition(offset);
			byte[] resp = new byte[size];
			int readed = packet.zipStream.getInput().read(resp, 0, size);

			Utility.debug(PdaEmulator.class, "[ch %s] WLGETPASSMZIP index %s => offset %s len %s (%s)", mChannel, index, offset, size, readed);
			packet.resp = resp;
		} else if (mChannelActive && isWLISTRECCommand(packet, WLISTREC_WLGETPASSMSTART)) {
			// Record-by-record variant: passages are snapshotted into mManualRecords and fetched
			// with WLGETPASSM by index.
			packet.downloading = true;
			mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_START, 0, 0, 0);
			mManualRecords = mWhiteList.getManualPassages();
			mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_PASS_REQUIRED, mManualRecords.length, 0, 0);
			packet.resp = Packet.EMPTYDATA;
		} else if (mChannelActive && isWLISTRECCommand(packet, WLISTREC_WLGETPASSMEND)) {
			// Ends either passage export: the snapshot is dropped and the zip buffer emptied.
			packet.downloading = false;
			mManualRecords = null;
			packet.zipStream.reset();
			mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_END, 0, 0, 0);
			packet.resp = Packet.EMPTYDATA;
		} else if (mChannelActive && isWLISTRECCommand(packet, WLISTREC_WLCLEARPASS)) {
			// Clearing passages counts as an update for the WLCNT timestamp.
			mWhiteList.clearPassages();
			mLastUpdate = AppClock.currentTimeMillis();
			packet.resp = Packet.EMPTYDATA;
		} else if (mChannelActive && isWLISTRECCommand(packet, WLISTREC_WLGETPASSM)) {
			// The 8-byte index follows the prefix; an index past the snapshot, or no snapshot,
			// gives an empty body.
			int index = ConvertUtils.hexToInt32(packet.data, WLISTREC_WLGETPASSM.length, 8);
			if (mManualRecords == null || index >= mManualRecords.length)
				packet.resp = Packet.EMPTYDATA;
			else
				packet.resp = mRecordFormatter.formatWhiteListRecord(mManualRecords[index]);
		} else if (packet.zipAvailable && mChannelActive && isWLISTRECCommand(packet, WLISTREC_UPDWLZIPPACK)) {
			// Pack layout: prefix, then index, total and payload size in 4 bytes each, then the
			// payload, appended to the zip buffer in arrival order without using the index to
			// place it. Progress is reported only for transfers of more than 10 packs, with the
			// start signalled at index 0.
			int offset = WLISTREC_UPDWLZIPPACK.length;
			int index = ConvertUtils.hexToInt32(packet.data, offset);
			offset += PACKET_CODE_LEN;
			int total = ConvertUtils.hexToInt32(packet.data, offset);
			offset += PACKET_CODE_LEN;
			int size = ConvertUtils.hexToInt32(packet.data, offset);
			offset += PACKET_CODE_LEN;
			if (total > 10) {
				if (index == 0) {
					packet.downloading = true;
					mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_START, 0, 0, 0);
				}
				mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_PACKET_RECEIVED, index, total, size);
			}
			packet.zipStream.getOutput().write(packet.data, offset, size);
			mZipTotPack = total;
			mZipCurPack = index;
			packet.data = Packet.EMPTYDATA;
		} else if (packet.zipAvailable && mChannelActive && (isWLISTRECCommand(packet, WLISTREC_CLOSEZIP) || isWLISTRECCommand(packet, WLISTREC_UPDWLZIPEND))) {
			long startTime = SystemClock.currentThreadTimeMillis();
			try {
				// A transfer is complete when the last index reached total - 1; with total 5 and
				// last index 3 it logs 4 packets over 5 and reports a cancel without loading
				// anything.
				if (mZipCurPack < mZipTotPack - 1) {
					Utility.warn(PdaEmulator.class, "[ch %s] ZIP NON VALID: received %s packets over %s", mChannel, mZipCurPack + 1, mZipTotPack);
					packet.downloading = false;
					mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_CANCELED, 0, 0, 0);
				} else if (packet.zipStream.size() > 0) {
					packet.zipStream.setPosition(0);
					Utility.debug(PdaEmulator.class, "[ch %s] ZIP extracting records", mChannel);
					WLRecord[] records = mWhiteList.importFromZip(packet.zipStream.getInput(), mRecordFormatter, "wlist.txt");
					if (mChannelActive) {
						long endTime = SystemClock.currentThreadTimeMillis();
						Utility.debug(PdaEmulator.class, "[ch %s] ZIP %s records extracted in %s ms", mChannel, records.length, endTime - startTime);
						mWhiteList.addAllWhiteListAsync(records);
						mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_WHITELIST_UPDATED, records.length, 0, 0);
					} else {
						long endTime = SystemClock.currentThreadTimeMillis();
						Utility.debug(PdaEmulator.class, "[ch %s] ZIP %s records extracted in %s ms but the channel is no longer active", mChannel, records.length, endTime - startTime);
					}
				} else {
					mWhiteList.clearWhiteList();
					mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_WHITELIST_CLEARED, 0, 0, 0);
					Utility.debug(PdaEmulator.class, "[ch %s] ZIP empty: clear", mChannel);
				}
				// The update time is stamped whenever no exception occurred, including an
				// incomplete transfer.
				mLastUpdate = AppClock.currentTimeMillis();
			} catch (IOException ex) {
				Utility.error(PdaEmulator.class, ex, "[ch %s] error during closezip", mChannel);
				packet.error(ex.getMessage());
			} finally {
				long endTime = SystemClock.currentThreadTimeMillis();
				Utility.debug(PdaEmulator.class, "[ch %s] ZIP managed in %s ms", mChannel, endTime - startTime);
				// The buffer is emptied and the end reported even after an error or a cancel.
				packet.zipStream.reset();
				packet.downloading = false;
				mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_END, 0, 0, 0);
			}
		} else if (isWLISTRECCommand(packet, WLISTREC_OPENZIP) || isWLISTRECCommand(packet, WLISTREC_UPDWLZIP)) {
			// Starts a whitelist zip upload with an empty buffer; on an inactive channel the peer
			// gets the error "Device Busy on Primary Server".
			if (mChannelActive) {
				if (packet.zipStream == null)
					packet.zipStream = new MemoryStream();
				else
					packet.zipStream.reset();
				packet.data = Packet.EMPTYDATA;
				packet.zipAvailable = true;
			} else {
				packet.error("Device Busy on Primary Server");
			}
		} else if (packet.zipAvailable && mChannelActive && isWLISTRECCommand(packet, WLISTREC_ZIPPACK)) {
			// Same pack layout and handling as UPDWLZIPPACK.
			int offset = WLISTREC_ZIPPACK.length;
			int index = ConvertUtils.hexToInt32(packet.data, offset);
			offset += PACKET_CODE_LEN;
			int total = ConvertUtils.hexToInt32(packet.data, offset);
			offset += PACKET_CODE_LEN;
			int size = ConvertUtils.hexToInt32(packet.data, offset);
			offset += PACKET_CODE_LEN;
			if (total > 10) {
				if (index == 0) {
					packet.downloading = true;
					mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_START, 0, 0, 0);
				}
				mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_PACKET_RECEIVED, index, total, size);
			}
			packet.zipStream.getOutput().write(packet.data, offset, size);
			mZipTotPack = total;
			mZipCurPack = index;
			packet.data = Packet.EMPTYDATA;
		} else if (mChannelActive && isWLISTRECCommand(packet, WLISTREC_OPEN)) {
			// Until CLOSE, CMD_WLISTREC data matching no prefix is parsed as a single whitelist
			// record and added at once.
			mReceivingRecords = true;
			mRecordsReceived = 0;
			packet.downloading = true;
			mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_START, 0, 0, 0);
			packet.resp = Packet.EMPTYDATA;
		} else if (mChannelActive && isWLISTRECCommand(packet, WLISTREC_CLOSE)) {
			mReceivingRecords = false;
			// Records were added as they arrived, so only a transfer of zero records changes the
			// whitelist here, by clearing it.
			if (mRecordsReceived == 0) {
				mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_WHITELIST_CLEARED, 0, 0, 0);
				mWhiteList.clearWhiteList();
			} else
				mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_WHITELIST_UPDATED, mRecordsReceived, 0, 0);
			mLastUpdate = AppClock.currentTimeMillis();
			packet.downloading = false;
			mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_END, 0, 0, 0);
			packet.resp = Packet.EMPTYDATA;
		} else if (mChannelActive && isWLISTRECCommand(packet, WLISTREC_EXEAUTOUPDREQUEST)) {
			// Only forwarded to the callback; the reply body stays empty.
			mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_AUTO_REQUEST_UPDATE, 0, 0, 0);
		} else if (packet.zipAvailable && ((mChannelActive && isWLISTRECCommand(packet, WLISTREC_UPDZIPPACK)) || isWLISTRECCommand(packet, WLISTREC_EXEZIPPACK))) {
			// EXEZIPPACK is accepted on an inactive channel too; both prefixes are 10 bytes, so
			// the same offsets serve both. Progress is reported for every pack.
			int offset = WLISTREC_UPDZIPPACK.length;
			int index = ConvertUtils.hexToInt32(packet.data, offset);
			offset += PACKET_CODE_LEN;
			int total = ConvertUtils.hexToInt32(packet.data, offset);
			offset += PACKET_CODE_LEN;
			int size = ConvertUtils.hexToInt32(packet.data, offset);
			offset += PACKET_CODE_LEN;
			mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_PACKET_RECEIVED, index, total, size);
			packet.zipStream.getOutput().write(packet.data, offset, size);
			mZipTotPack = total;
			mZipCurPack = index;
			packet.data = Packet.EMPTYDATA;
		} else if (packet.zipAvailable && ((mChannelActive && isWLISTRECCommand(packet, WLISTREC_UPDZIPEND)) || isWLISTRECCommand(packet, WLISTREC_EXEZIPEND))) {
			try {
				File file;
				// Same completeness rule as CLOSEZIP: the last index must have reached total - 1.
				if (mZipCurPack < mZipTotPack - 1) {
					Utility.warn(PdaEmulator.class, "[ch %s] ZIP NON VALID: received %s packets over %s", mChannel, mZipCurPack + 1, mZipTotPack);
					packet.downloading = false;
					mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_CANCELED, 0, 0, 0);
				} else if (packet.zipStream.size() > 0) {
					packet.zipStream.setPosition(0);
					// The target is the name from the UPDZIP or EXEZIP request, or
					// "ghs_upd_<millis>.zip"; the folder of the default name is the root the
					// target must stay inside.
					String defaultFileName = String.format("ghs_upd_%s.zip", AppClock.currentTimeMillis());
					File folder = Utility.resolveFile(mContext, defaultFileName).getAbsoluteFile().getParentFile();
					file = Utility.resolveFile(mContext, StringUtils.nvl(packet.zipFileName, defaultFileName));
					if (folder != null && !isInsideFolder(file, folder)) {
						Utility.error(PdaEmulator.class, "[ch %s] file name \"%s\" not valid", mChannel, packet.zipFileName);
						packet.error(String.format("File name \"%s\" not valid", packet.zipFileName));
					} else if (file.exists() && !file.delete()) {
						Utility.error(PdaEmulator.class, "[ch %s] file \"%s\" already exists and cannot be deleted", mChannel, file);
						packet.error(String.format("File \"%s\" already exists and cannot be deleted", file));
					} else {
						Utility.writeAllToFile(packet.zipStream.getInput(), file, new byte[2048]);
						// The callback receives the file only after it is fully written.
						mCallback.onFileReceived(this, mChannel, file);
					}
				}
			} catch (IOException ex) {
				Utility.error(PdaEmulator.class, ex, "[ch %s] error during updzip", mChannel);
				packet.error(ex.getMessage());
			} finally {
				packet.zipStream.reset();
				packet.downloading = false;
				mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_END, 0, 0, 0);
			}
		} else if ((mChannelActive && isWLISTRECCommand(packet, WLISTREC_UPDZIP)) || isWLISTRECCommand(packet, WLISTREC_EXEZIP)) {
			packet.downloading = true;
			mCallback.onDataReceived(this, mChannel, ProviderCallback.MSG_DOWNLOAD_START, 0, 0, 0);
			if (packet.zipStream == null)
				packet.zipStream = new MemoryStream();
			else
				packet.zipStream.reset();
			// An optional name follows the 6-byte prefix (UPDZIP and EXEZIP have the same length)
			// as a 4-byte length and that many bytes in mCharset; without one, zipFileName keeps
			// any name set earlier on this connection.
			if (packet.data.length > WLISTREC_UPDZIP.length) {
				int size = ConvertUtils.hexToInt32(packet.data, WLISTREC_UPDZIP.length);
				packet.zipFileName = new String(packet.data, WLISTREC_UPDZIP.length + PACKET_CODE_LEN, size, mCharset);
			}
			packet.zipAvailable = true;
			packet.data = Packet.EMPTYDATA;
		} else if (mChannelActive && mReceivingRecords) {
			// Each record is stamped with the current time as yyyyMMddHHmmssSSS before it is
			// added.
			WLRecord record = mRecordFormatter.parseWhiteListRecord(packet.data);
			record.setOnlineCreationDate(mFullWithMillisDateTimeFormat.format(AppClock.newDate()));
			mWhiteList.addWhiteList(record);
			mRecordsReceived++;
			packet.resp = Packet.EMPTYDATA;
		} else if (!mChannelActive && mChannel == BACKUP_CHANNEL) {
			// An inactive backup channel acknowledges anything else with an empty body.
			packet.data = Packet.EMPTYDATA;
		} else {
			// Anything else gets an error with an empty body.
			packet.error(null);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test, and the trailing
	 * separator keeps a sibling such as "files2" from passing as inside "files"; a name like
	 * "../x.zip" resolves outside and is refused.
	 */
	private boolean isInsideFolder(File file, File folder) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * True when data starts with the bytes of command.
	 */
	private boolean isWLISTRECCommand(Packet packet, byte[] command) {
		return Utility.equals(packet.data, 0, command, 0, command.length);
	}

	/**
	 * Gives subclasses the request shared between validate() and the socket thread.
	 */
	protected ValidationRequest retrieveValidationRequest() {
		return mValidationRequest;
	}

	protected WhiteList getWhiteList() {
		return mWhiteList;
	}
}
