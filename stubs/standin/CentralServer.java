/*
 * STAND-IN for the central access-control server: the stadium system that commands the validation
 * devices over TCP. That server can't be had here, so this small program plays its side of the
 * protocol that the app's validator.provider.PdaEmulator and VMPDAEmulator speak, written only from
 * this project's code (PdaEmulator, VMPDAEmulator, HelloSocketFactory, ServerSocketFactory,
 * PDARecordFormatter and WhiteList's record and tag formats). It is not the real server: it answers
 * only from its input (valid codes, white list, target, reader and update files, typed commands, what
 * the app sends), works on loopback only and stops by itself (stdin EOF, "stop", --for SECONDS or stop()).
 *
 * JDK only. Run: java stubs/standin/CentralServer.java [options]   (see usage() below and README)
 * In process: new CentralServer(key) ... connect(host, port) or listen(host, port), command(line),
 * received(), awaitReceived(prefix, ms), stop().
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class CentralServer implements AutoCloseable {

	// commands (PdaEmulator, VMPDAEmulator); the app answers command + CHECK_CODE, or 0 on error
	private static final int CMD_STATUSVM = 0x0001;
	private static final int CMD_CONNECT = 0x1001;
	private static final int CMD_CHALLENGE = 0x1002;
	private static final int CMD_TIMESYNC = 0x1004;
	private static final int CMD_DISPLAY = 0x1005;
	private static final int CMD_STATUSRQ = 0x1006;
	private static final int CMD_AUTH = 0x1007;
	private static final int CMD_DESC = 0x1008;
	private static final int CMD_SETUP = 0x100B;
	private static final int CMD_WLISTREC = 0x100C;
	private static final int CHECK_CODE = 0x8000;

	private static final byte[] HEADER = ascii("C1A00001");
	private static final byte[] HELLO = ascii("Hello!\r\n");
	private static final byte[] EMPTY = new byte[0];
	private static final String[] LANGUAGES = {"it", "en", "custom"};

	// VMTargetRequest.RequestStatus
	private static final byte WAITING_AUTHORIZATION = '1', WAITING_TO_PASS = '2', UNAUTHORIZED = '3', PASSED = '4',
			NOT_PASSED = '5', NOT_EXISTING_DEVICE = 'A', NOT_SUPPORTED_COMMAND = 'B';
	// VMTarget.TargetStatus
	private static final byte T_NORMAL = 'H', T_UNLOCKING = 'X', T_EMERGENCY = 'G', T_NOT_READY = 'W', T_DISABLED = 'C',
			T_GLOBAL_EXIT = 'S';
	// VMPDAEmulator request sequences (bytes 8-16 of a "5555" request)
	private static final String SEQ_ABORT = "120000000", SEQ_PROBING = "111FFFF00", SEQ_READER_LIST = "222000000";
	// WhiteList tag formats: target/reader lists (CMD_GALI_SET) and request info (CMD_WL_SEND)
	private static final int CMD_GALI_SET = 0x8E, CMD_WL_SEND = 0x83;
	private static final int TAG_GAID = 0x32, TAG_GADE = 0x33, TAG_GADI = 0x34, TAG_GATY = 0x36, TAG_GASE = 0x37,
			TAG_GASO = 0x43, TAG_GASD = 0x5C, TAG_GAST = 0x5D, TAG_GAON = 0x6E;
	private static final int TAG_TCOD = 0x07, TAG_NAME = 0x0B, TAG_STAD = 0x6B;

	private static final int MAX_EVENTS = 10000;
	// zip transfers go in packets of this many bytes, as the app sends its zipped passages
	private static final int CHUNK = 512;

	/** Exchanges in a row on the session's thread, each answer deciding the next. */
	private interface Conversation {
		void run(InputStream in, OutputStream out) throws IOException;
	}

	/** One packet to send, or a conversation; a null label sends it without an event. */
	private static final class Packet {
		final int command;
		final byte[] data;
		final String label;
		final Conversation conversation;

		Packet(int command, byte[] data, String label) {
			this.command = command;
			this.data = data;
			this.label = label;
			this.conversation = null;
		}

		Packet(Conversation conversation, String label) {
			this.command = 0;
			this.data = EMPTY;
			this.label = label;
			this.conversation = conversation;
		}
	}

	/** A VM request step sent when due. */
	private static final class Step {
		final long due;
		final int target;
		final Packet packet;

		Step(long due, int target, Packet packet) {
			this.due = due;
			this.target = target;
			this.packet = packet;
		}
	}

	/** A target or reader as the app's VMReader holds it. */
	private static final class Reader {
		int id, type, disabled, status;
		String descr, sectorIn, sectorInDescr, sectorOut, sectorOutDescr;
	}

	private final byte[] mKey;
	private final Charset mCharset;
	private final Random mRandom = new Random();
	private final LinkedBlockingQueue<Packet> mOutbox = new LinkedBlockingQueue<>();
	private final List<Step> mSteps = new ArrayList<>();
	private final List<String> mEvents = new ArrayList<>();
	private final List<Reader> mTargets = new ArrayList<>();
	private final List<Reader> mReaders = new ArrayList<>();
	private volatile boolean mTargetsGiven;
	private volatile Map<String, String> mCodes = Collections.emptyMap();
	private volatile File mWhiteListFile;
	private volatile File mUpdateFile;
	private volatile boolean mUpdateExe, mUpdateGiven;
	private volatile int mPollMillis = 300, mStepMillis = 700, mReplyMillis = 5000;
	private volatile boolean mRunning, mConnected;
	private volatile Socket mSocket;
	private volatile ServerSocket mServer;
	private volatile Thread mThread;
	private volatile PrintStream mEcho;
	// per connection
	private String mLastStatus;
	private boolean mAskedWhiteList, mAskedFile;

	/**
	 * @param connectionKey the app's pref_ca_connection_key (the CHALLENGE is computed from it)
	 */
	public CentralServer(String connectionKey) {
		this(connectionKey, StandardCharsets.UTF_8);
	}

	/**
	 * @param charset the app's pref_connection_charset
	 */
	public CentralServer(String connectionKey, Charset charset) {
		mKey = connectionKey.getBytes(StandardCharsets.UTF_8);
		mCharset = charset;
		int k = keyMask();
		if (k < -128 || k > 127)
			event("WARNING key \"" + connectionKey + "\" gives mask " + k + ": the app's challenge check can't pass with it");
	}

	/** Prints every event to this stream as it happens (null: none). */
	public void setEcho(PrintStream echo) {
		mEcho = echo;
	}

	/**
	 * @param pollMillis STATUSRQ interval; keep it well under the app's validation timeout - 500 ms
	 * @param stepMillis delay between the IVREAD steps of a virtual reader request
	 */
	public void setTimings(int pollMillis, int stepMillis) {
		mPollMillis = Math.max(50, pollMillis);
		mStepMillis = Math.max(0, stepMillis);
	}

	/** Valid codes (code → text row shown with the answer, may be null). */
	public void setValidCodes(Map<String, String> codes) {
		mCodes = Collections.unmodifiableMap(new LinkedHashMap<>(codes));
	}

	/**
	 * Default mode: the app listens on pref_ca_port (ServerSocketFactory) and this server connects to
	 * it, again after each drop, until stopped.
	 */
	public synchronized void connect(String host, int port) {
		InetSocketAddress address = loopback(host, port);
		start(() -> {
			while (mRunning) {
				Socket socket = new Socket();
				try {
					socket.connect(address, 1000);
					session(socket, false);
				} catch (IOException ex) {
					// app not listening yet, or the link dropped
				} finally {
					close(socket);
				}
				pause(1000);
			}
		});
	}

	/**
	 * Caller mode (pref_ca_connection_caller_mode): the app connects through HelloSocketFactory to
	 * host:port; this server starts each connection with its hello.
	 *
	 * @return the port listened on (useful with port 0)
	 */
	public synchronized int listen(String host, int port) throws IOException {
		InetSocketAddress address = loopback(host, port);
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(address);
		server.setSoTimeout(500);
		mServer = server;
		start(() -> {
			while (mRunning) {
				try (Socket socket = server.accept()) {
					session(socket, true);
				} catch (SocketTimeoutException ex) {
					// accept again
				} catch (IOException ex) {
					pause(100);
				}
			}
			close(server);
		});
		return server.getLocalPort();
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** Everything received and sent so far, one event a line (see README for the forms). */
	public List<String> received() {
		synchronized (mEvents) {
			return new ArrayList<>(mEvents);
		}
	}

	public void clearReceived() {
		synchronized (mEvents) {
			mEvents.clear();
		}
	}

	/**
	 * Waits for an event starting with prefix.
	 *
	 * @return the event, or null when none came in time
	 */
	public String awaitReceived(String prefix, long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (mEvents) {
			while (true) {
				for (String event : mEvents)
					if (event.startsWith(prefix))
						return event;
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0)
					return null;
				mEvents.wait(wait);
			}
		}
	}

	public void stop() {
		if (mRunning)
			event("STOPPED");
		mRunning = false;
		close(mSocket);
		close(mServer);
		Thread thread = mThread;
		if (thread != null)
			thread.interrupt();
	}

	@Override
	public void close() {
		stop();
	}

	/**
	 * Runs one typed command (the same as on stdin): codes FILE, wl FILE, wlzip FILE [upd], targets FILE,
	 * readers FILE, vlist [FILE], glist [FILE], time [yyyyMMddHHmmss], desc NAME, setup OPTIONS [..],
	 * lang it|en|custom, display ROW|ROW.., count, passages [zip], clearpass, update [FILE] [exe], stop.
	 */
	public void command(String line) throws IOException {
		String[] words = line.trim().split("\\s+", 2);
		String arg = words.length > 1 ? words[1].trim() : "";
		switch (words[0].toLowerCase(Locale.ROOT)) {
			case "":
				break;
			case "codes":
				setValidCodes(readCodes(file(arg)));
				event("CODES " + mCodes.size());
				break;
			case "wl":
				mWhiteListFile = file(arg);
				pushWhiteList(mWhiteListFile);
				break;
			case "wlzip":
				String[] zipArgs = arg.split("\\s+");
				File whiteList = file(zipArgs[0]);
				if (zipArgs.length > 1 && "upd".equals(zipArgs[1]))
					mOutbox.addAll(transfer("UPDWLZIP", EMPTY, "UPDWLZIPPACK", "UPDWLZIPEND", whiteListZip(whiteList), whiteList.getName()));
				else
					mOutbox.addAll(transfer("OPENZIP", EMPTY, "ZIPPACK", "CLOSEZIP", whiteListZip(whiteList), whiteList.getName()));
				break;
			case "passages":
				boolean zipped = "zip".equals(arg);
				mOutbox.add(new Packet((in, out) -> collectPassages(in, out, zipped), "PASSAGES"));
				break;
			case "clearpass":
				mOutbox.add(new Packet(CMD_WLISTREC, ascii("WLCLEARPASS"), "WLCLEARPASS"));
				break;
			case "update":
				List<String> updateArgs = new ArrayList<>(Arrays.asList(arg.isEmpty() ? new String[0] : arg.split("\\s+")));
				mUpdateExe = updateArgs.remove("exe");
				if (!updateArgs.isEmpty()) {
					mUpdateFile = file(updateArgs.get(0));
					mUpdateGiven = true; // sent at the next file request, also when the app is already asking
				}
				mOutbox.add(new Packet(CMD_WLISTREC, ascii("EXEAUTOUPDREQUEST"), "EXEAUTOUPDREQUEST"));
				break;
			case "targets":
				loadList(mTargets, file(arg));
				mTargetsGiven = true;
				break;
			case "readers":
				loadList(mReaders, file(arg));
				break;
			case "vlist":
				if (!arg.isEmpty()) {
					loadList(mTargets, file(arg));
					mTargetsGiven = true;
				}
				mOutbox.add(listPacket("VLIST", mTargets));
				break;
			case "glist":
				if (!arg.isEmpty())
					loadList(mReaders, file(arg));
				mOutbox.add(listPacket("GLIST", mReaders));
				break;
			case "time":
				String time = arg.isEmpty() ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) : arg;
				if (!time.matches("\\d{14}"))
					throw new IllegalArgumentException("time: yyyyMMddHHmmss");
				mOutbox.add(new Packet(CMD_TIMESYNC, ascii(time), "TIMESYNC " + time));
				break;
			case "desc":
				mOutbox.add(new Packet(CMD_DESC, arg.getBytes(mCharset), "DESC " + arg));
				break;
			case "setup":
				mOutbox.add(new Packet(CMD_SETUP, setup(arg.split("\\s+")), "SETUP " + arg));
				break;
			case "lang":
				int language = Arrays.asList(LANGUAGES).indexOf(arg);
				if (language < 0)
					throw new IllegalArgumentException("lang: it, en or custom");
				mOutbox.add(new Packet(CMD_WLISTREC, ascii("LANGUAGE-" + language), "LANGUAGE " + arg));
				break;
			case "display":
				String[] rows = arg.split("\\|", -1);
				if (rows.length > 8)
					throw new IllegalArgumentException("display: at most 8 rows");
				mOutbox.add(new Packet(CMD_DISPLAY, rows(rows), "DISPLAY " + arg));
				break;
			case "count":
				mOutbox.add(new Packet(CMD_WLISTREC, ascii("WLCNT"), null));
				break;
			case "stop":
			case "quit":
				stop();
				break;
			default:
				throw new IllegalArgumentException("unknown command: " + words[0]);
		}
	}

	// ---------------------------------------------------------------- connection

	private void start(Runnable loop) {
		if (mThread != null)
			throw new IllegalStateException("already started");
		mRunning = true;
		Thread thread = new Thread(loop, "CentralServer");
		thread.setDaemon(true);
		mThread = thread;
		thread.start();
	}

	private void session(Socket socket, boolean caller) throws IOException {
		mSocket = socket;
		socket.setSoTimeout(200);
		socket.setTcpNoDelay(true);
		InputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		String peer = String.valueOf(socket.getRemoteSocketAddress());
		String step = "CONNECT";
		synchronized (mSteps) {
			mSteps.clear();
		}
		mLastStatus = null;
		mAskedWhiteList = mAskedFile = false;
		try {
			if (caller) {
				step = "HELLO";
				hello(in, out);
			}
			step = "CONNECT";
			byte[] random = exchange(in, out, new Packet(CMD_CONNECT, EMPTY, null));
			step = "CHALLENGE";
			if (random == null || exchange(in, out, new Packet(CMD_CHALLENGE, challenge(random), null)) == null)
				throw new IOException("refused");
			mConnected = true;
			event("CONNECTED " + peer);
			long nextPoll = 0;
			while (mRunning) {
				long now = System.currentTimeMillis();
				if (now >= nextPoll) {
					step = "STATUSRQ";
					byte[] status = exchange(in, out, new Packet(CMD_STATUSRQ, EMPTY, null));
					if (status != null)
						status(in, out, status);
					nextPoll = System.currentTimeMillis() + mPollMillis;
					continue;
				}
				Packet packet = dueStep(now);
				if (packet == null)
					packet = mOutbox.poll(Math.max(1, Math.min(nextPoll, nextStepDue(nextPoll)) - now), TimeUnit.MILLISECONDS);
				if (packet != null) {
					step = packet.label == null ? "WLISTREC" : packet.label;
					if (packet.conversation != null)
						packet.conversation.run(in, out);
					else
						exchange(in, out, packet);
				}
			}
		} catch (InterruptedException ex) {
			// stopped
		} catch (IOException ex) {
			if (mRunning)
				event((mConnected ? "DISCONNECTED " : step + " FAILED ") + peer + ": " + ex.getMessage()
						+ ("CHALLENGE".equals(step) ? " (check the connection key)" : ""));
		} finally {
			if (mConnected && !mRunning)
				event("DISCONNECTED " + peer);
			mConnected = false;
			mSocket = null;
		}
	}

	/** HelloSocketFactory: "Hello!\r\n" + random, answered by "Hello!\r\n" + device id + (device id ^ random). */
	private void hello(InputStream in, OutputStream out) throws IOException {
		int random = mRandom.nextInt() & 0x7FFFFFFF; // the app parses it as a positive int
		out.write(concat(HELLO, ascii(String.format("%08X", random))));
		out.flush();
		byte[] answer = readFully(in, 24, System.currentTimeMillis() + mReplyMillis);
		if (!Arrays.equals(Arrays.copyOf(answer, 8), HELLO))
			throw new IOException("bad hello answer");
		int deviceId = (int) Long.parseLong(new String(answer, 8, 8, StandardCharsets.US_ASCII), 16);
		int check = (int) Long.parseLong(new String(answer, 16, 8, StandardCharsets.US_ASCII), 16);
		if ((check ^ random) != deviceId)
			throw new IOException("hello check failed");
		event(String.format(Locale.ROOT, "HELLO %d.%d.%d.%d", deviceId & 0xFF, (deviceId >> 8) & 0xFF, (deviceId >> 16) & 0xFF, deviceId >>> 24));
	}

	/** The app checks data[i + 8] == data[i] ^ (key[0] + 0) ^ (key[1] + 1) ^ ... for i < 8. */
	private byte[] challenge(byte[] random) {
		int mask = keyMask();
		byte[] data = new byte[16];
		for (int i = 0; i < 8; i++) {
			data[i] = i < random.length ? random[i] : (byte) '0';
			data[i + 8] = (byte) (data[i] ^ mask);
		}
		return data;
	}

	private int keyMask() {
		int mask = 0;
		for (int a = 0; a < mKey.length; a++)
			mask ^= (mKey[a] + a);
		return mask;
	}

	/**
	 * Sends a packet and reads the app's answer.
	 *
	 * @return the answer's data, or null when the app answered with an error
	 */
	private byte[] exchange(InputStream in, OutputStream out, Packet packet) throws IOException {
		out.write(concat(HEADER, ascii(hex(packet.command, 4)), ascii(hex(packet.data.length, 4)), packet.data));
		out.flush();
		long deadline = System.currentTimeMillis() + mReplyMillis;
		int matched = 0;
		while (matched < HEADER.length) {
			int b = read(in, deadline); // skips the 0 bytes the app sends while idle
			matched = b == HEADER[matched] ? matched + 1 : (b == HEADER[0] ? 1 : 0);
		}
		byte[] head = readFully(in, 8, deadline);
		int command = hex(head, 0, 4);
		byte[] data = readFully(in, hex(head, 4, 4), deadline);
		if (command != packet.command + CHECK_CODE) {
			event("ERROR " + (packet.label == null ? hex(packet.command, 4) : packet.label) + ": " + new String(data, mCharset));
			return null;
		}
		if (packet.label != null)
			event("SENT " + packet.label);
		if (packet.command == CMD_WLISTREC && Arrays.equals(packet.data, ascii("WLCNT")))
			counts(data);
		return data;
	}

	private int read(InputStream in, long deadline) throws IOException {
		while (true) {
			if (!mRunning)
				throw new IOException("stopped");
			try {
				int b = in.read();
				if (b < 0)
					throw new EOFException("closed by the app");
				return b;
			} catch (SocketTimeoutException ex) {
				if (System.currentTimeMillis() > deadline)
					throw new IOException("no answer");
			}
		}
	}

	private byte[] readFully(InputStream in, int length, long deadline) throws IOException {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) read(in, deadline);
		return data;
	}

	private Packet dueStep(long now) {
		synchronized (mSteps) {
			for (Iterator<Step> it = mSteps.iterator(); it.hasNext(); ) {
				Step step = it.next();
				if (step.due <= now) {
					it.remove();
					return step.packet;
				}
			}
		}
		return null;
	}

	private long nextStepDue(long otherwise) {
		long due = otherwise;
		synchronized (mSteps) {
			for (Step step : mSteps)
				due = Math.min(due, step.due);
		}
		return due;
	}

	private void schedule(int stepNumber, int target, Packet packet) {
		synchronized (mSteps) {
			// same due time keeps the order: steps are taken first come first served
			mSteps.add(new Step(System.currentTimeMillis() + (long) stepNumber * mStepMillis, target, packet));
		}
	}

	// ---------------------------------------------------------------- what the app sends

	/**
	 * STATUSRQ answer: action, '0', '0', source, code length (hex4), code, then tags 1234 (battery,
	 * connectivity, charging), 1111 (direction), 2222 (channel), 3333 (white list wanted, or 4 and
	 * 4444 + a file name) and, from VMPDAEmulator, a 5555/6666 virtual reader request.
	 */
	private void status(InputStream in, OutputStream out, byte[] d) throws IOException {
		try {
			int codeLength = hex(d, 4, 4);
			String code = new String(d, 8, codeLength, mCharset);
			boolean ticket = codeLength > 0 || d[3] != '0';
			StringBuilder info = new StringBuilder("STATUS");
			boolean wantsWhiteList = false;
			String file = null;
			byte[] vm = null;
			int p = 8 + codeLength;
			while (p + 4 <= d.length && vm == null) {
				String tag = new String(d, p, 4, StandardCharsets.US_ASCII);
				p += 4;
				switch (tag) {
					case "1234":
						info.append(" battery=").append(hex(d, p, 4)).append(" connectivity=").append(hex(d, p + 4, 4))
								.append(" charging=").append(hex(d, p + 8, 4) == 1);
						p += 12;
						break;
					case "1111":
						info.append(" direction=").append(hex(d, p, 4) == 0 ? 'O' : 'I');
						p += 4;
						break;
					case "2222":
						int channel = hex(d, p, 4);
						info.append(" channel=").append(channel >> 8).append(" active=").append((channel & 1) == 1);
						p += 4;
						break;
					case "3333":
						int request = hex(d, p, 4);
						p += 4;
						if (request == 4 && p + 8 <= d.length && "4444".equals(new String(d, p, 4, StandardCharsets.US_ASCII))) {
							int length = hex(d, p + 4, 4);
							file = new String(d, p + 8, length, StandardCharsets.UTF_8);
							p += 8 + length;
						} else
							wantsWhiteList = request == 1;
						break;
					case "5555":
					case "6666":
						vm = Arrays.copyOfRange(d, p - 4, d.length);
						break;
					default:
						p = d.length;
						break;
				}
			}
			if (!info.toString().equals(mLastStatus))
				event(mLastStatus = info.toString());
			if (wantsWhiteList && !mAskedWhiteList) {
				event("ASKS WHITELIST");
				if (mWhiteListFile != null)
					pushWhiteList(mWhiteListFile);
			}
			mAskedWhiteList = wantsWhiteList;
			if (file != null && !mAskedFile)
				event("ASKS FILE " + file);
			if (file != null && (!mAskedFile || mUpdateGiven) && mUpdateFile != null) {
				mUpdateGiven = false;
				sendUpdate(mUpdateFile);
			}
			mAskedFile = file != null;
			if (ticket)
				authorize(in, out, d[0], d[3], code);
			if (vm != null)
				vmRequest(vm);
		} catch (RuntimeException ex) {
			event("ERROR malformed status " + new String(d, StandardCharsets.ISO_8859_1) + ": " + ex);
		}
	}

	/** AUTH: bytes 0-2 as in the status, byte 3 '0' valid / '1' not valid, then 2 text rows. */
	private void authorize(InputStream in, OutputStream out, byte action, byte source, String code) throws IOException {
		Map<String, String> codes = mCodes;
		boolean valid = codes.containsKey(code);
		String text = codes.get(code);
		event("TICKET " + code + " source=" + (char) source + " action=" + (action == '1' ? "query" : "passage"));
		byte[] head = {action, '0', '0', (byte) (valid ? '0' : '1')};
		byte[] data = concat(head, rows(valid ? "Valid" : "Not valid", text == null ? code : text));
		if (exchange(in, out, new Packet(CMD_AUTH, data, null)) != null)
			event("AUTH " + code + (valid ? " VALID" : " NOT VALID"));
	}

	/** WLCNT answer: five hex8 counts and the last update (yyyyMMddHHmmss-SSS) when there was one. */
	private void counts(byte[] d) {
		if (d.length < 40) {
			event("ERROR WLCNT answer too short");
			return;
		}
		event("WLCNT total=" + hex(d, 0, 8) + " enabled=" + hex(d, 8, 8) + " passed=" + hex(d, 16, 8) + " manual=" + hex(d, 24, 8)
				+ " upload=" + hex(d, 32, 8) + (d.length >= 58 ? " updated=" + new String(d, 40, 18, StandardCharsets.US_ASCII) : ""));
	}

	/**
	 * VMPDAEmulator.prepareVMRequest: "5555", target (hex4), direction, type, source, manual unlocks
	 * (hex4), code length (hex2), code; or "6666", sub-tag, on/off, reader count (hex4), readers (hex4).
	 */
	private void vmRequest(byte[] b) throws IOException {
		if (b[0] == '6') {
			String sub = new String(b, 4, 2, StandardCharsets.US_ASCII);
			if ("04".equals(sub)) {
				event("VM READERS");
				mOutbox.add(listPacket("GLIST", mReaders));
				return;
			}
			boolean on = b[6] == '1';
			int[] ids = new int[hex(b, 7, 4)];
			for (int i = 0; i < ids.length; i++)
				ids[i] = hex(b, 11 + 4 * i, 4);
			String name;
			byte targetStatus;
			switch (sub) {
				case "01":
					name = "EMERGENCY";
					targetStatus = on ? T_EMERGENCY : T_NORMAL;
					break;
				case "02":
					name = "NOTREADY";
					targetStatus = on ? T_NOT_READY : T_NORMAL;
					break;
				case "03":
					name = "ACTIVATION";
					targetStatus = on ? T_NORMAL : T_DISABLED;
					break;
				case "05":
					name = "GLOBALEXIT";
					targetStatus = on ? T_GLOBAL_EXIT : T_NORMAL;
					break;
				default:
					event("VM SPECIAL " + sub + " not supported");
					schedule(1, 0, ivread(0, (byte) '1', (byte) '0', (byte) '0', 0, 0, "", NOT_SUPPORTED_COMMAND, T_NORMAL));
					return;
			}
			event("VM SPECIAL " + name + (on ? " on" : " off") + " readers=" + Arrays.toString(ids));
			for (int id : ids) {
				applySpecial(id, "03".equals(sub) ? (on ? 0 : 1) : -1, targetStatus);
				// no request on the reader: the app takes it as a reader status update
				schedule(1, id, ivread(id, (byte) '1', (byte) '0', (byte) '0', 0, 0, "", PASSED, targetStatus));
			}
			schedule(2, 0, ivread(0, (byte) '1', (byte) '0', (byte) '0', 0, 0, "", PASSED, T_NORMAL));
			return;
		}

		int target = hex(b, 4, 4);
		String sequence = new String(b, 8, 9, StandardCharsets.ISO_8859_1);
		if (SEQ_ABORT.equals(sequence)) {
			event("VM ABORT target=" + target);
			cancelSteps(target);
			schedule(0, target, ivread(target, (byte) '1', (byte) '0', (byte) '0', 0, 0, "", NOT_PASSED, T_NORMAL));
			return;
		}
		if (SEQ_READER_LIST.equals(sequence)) {
			event("VM TARGETS");
			mOutbox.add(listPacket("VLIST", mTargets));
			return;
		}
		if (SEQ_PROBING.equals(sequence)) {
			event("VM PROBING target=" + target + " not supported");
			schedule(1, target, ivread(target, (byte) '1', (byte) '0', (byte) '0', 0, 0, "", NOT_SUPPORTED_COMMAND, T_NORMAL));
			return;
		}
		byte direction = b[8], type = b[9], source = b[10];
		int unlocks = hex(b, 11, 4);
		String code = new String(b, 17, hex(b, 15, 2), mCharset);
		if (mTargetsGiven && find(mTargets, target) == null) {
			event("VM REQUEST target=" + target + " unknown target");
			schedule(1, target, ivread(target, direction, type, source, 0, 0, code, NOT_EXISTING_DEVICE, T_NORMAL));
			return;
		}
		Map<String, String> codes = mCodes;
		boolean valid = codes.containsKey(code);
		if (source == '2') { // ACTION_FLAG_INFO_ONLY
			event("VM INFO target=" + target + " code=" + code + (valid ? " VALID" : " NOT VALID"));
			schedule(1, target, ivinfo(target, direction, type, source, code, valid, codes.get(code)));
		} else if (type == '2') { // neither with ticket nor pre-auth: manual unlocks
			event("VM MANUAL target=" + target + " unlocks=" + unlocks);
			schedule(1, target, ivread(target, direction, type, source, unlocks, 0, code, WAITING_AUTHORIZATION, T_NORMAL));
			schedule(2, target, ivread(target, direction, type, source, unlocks, 0, code, WAITING_TO_PASS, T_UNLOCKING));
			schedule(3, target, ivread(target, direction, type, source, 0, unlocks, code, PASSED, T_NORMAL));
		} else {
			event("VM TICKET target=" + target + " code=" + code + (valid ? " VALID" : " NOT VALID"));
			schedule(1, target, ivread(target, direction, type, source, 1, 0, code, WAITING_AUTHORIZATION, T_NORMAL));
			if (valid) {
				schedule(2, target, ivread(target, direction, type, source, 1, 0, code, WAITING_TO_PASS, T_UNLOCKING));
				schedule(3, target, ivread(target, direction, type, source, 0, 1, code, PASSED, T_NORMAL));
			} else
				schedule(2, target, ivread(target, direction, type, source, 0, 0, code, UNAUTHORIZED, T_NORMAL));
		}
	}

	private void cancelSteps(int target) {
		synchronized (mSteps) {
			mSteps.removeIf(step -> step.target == target);
		}
	}

	// ---------------------------------------------------------------- what this server sends

	/**
	 * IVREAD: target (hex4), direction, type, source, to-do unlocks (hex4), done passages (hex4),
	 * code length (hex2), code, request status, target status.
	 */
	private Packet ivread(int target, byte direction, byte type, byte source, int toDo, int done, String code, byte status, byte targetStatus) {
		byte[] codeBytes = code.getBytes(mCharset);
		byte[] data = concat(ascii("IVREAD" + hex(target, 4)), new byte[]{direction, type, source},
				ascii(hex(toDo, 4) + hex(done, 4) + hex(codeBytes.length, 2)), codeBytes, new byte[]{status, targetStatus});
		return new Packet(CMD_STATUSVM, data, "IVREAD target=" + target + " status=" + (char) status + " target-status=" + (char) targetStatus);
	}

	/**
	 * IVINFO: as IVREAD up to the code, then authorized ('1'/'0'), description length (hex2) and
	 * text, info length (hex4) and the info tags (CMD_WL_SEND, then tag, length, data).
	 */
	private Packet ivinfo(int target, byte direction, byte type, byte source, String code, boolean valid, String text) throws IOException {
		byte[] codeBytes = code.getBytes(mCharset);
		String description = valid ? "Valid" : "Not valid";
		byte[] descriptionBytes = description.getBytes(mCharset);
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		info.write(CMD_WL_SEND);
		tag(info, TAG_TCOD, codeBytes);
		if (text != null)
			tag(info, TAG_NAME, text.getBytes(mCharset));
		tag(info, TAG_STAD, descriptionBytes);
		byte[] data = concat(ascii("IVINFO" + hex(target, 4)), new byte[]{direction, type, source},
				ascii(hex(0, 4) + hex(0, 4) + hex(codeBytes.length, 2)), codeBytes, new byte[]{(byte) (valid ? '1' : '0')},
				ascii(hex(descriptionBytes.length, 2)), descriptionBytes, ascii(hex(info.size(), 4)), info.toByteArray());
		return new Packet(CMD_STATUSVM, data, "IVINFO target=" + target + " code=" + code + (valid ? " VALID" : " NOT VALID"));
	}

	/** VLIST/GLIST: tag, zip length (hex4), a zip whose one entry holds CMD_GALI_SET and the tags; length 0 clears. */
	private Packet listPacket(String tag, List<Reader> list) throws IOException {
		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		int count;
		synchronized (list) {
			count = list.size();
			tags.write(CMD_GALI_SET);
			for (Reader r : list) {
				tag(tags, TAG_GAID, new byte[]{(byte) r.id, (byte) (r.id >> 8)});
				tag(tags, TAG_GADE, bytes(r.descr));
				tag(tags, TAG_GASE, bytes(r.sectorIn));
				tag(tags, TAG_GASD, bytes(r.sectorInDescr));
				tag(tags, TAG_GASO, bytes(r.sectorOut));
				tag(tags, TAG_GAST, bytes(r.sectorOutDescr));
				tag(tags, TAG_GATY, new byte[]{(byte) r.type});
				tag(tags, TAG_GADI, new byte[]{(byte) r.disabled});
				tag(tags, TAG_GAON, new byte[]{(byte) r.status});
			}
		}
		byte[] zip = count > 0 ? zip(tag.toLowerCase(Locale.ROOT) + ".bin", tags) : EMPTY;
		if (zip.length > 0xFFFF - 9)
			throw new IOException(tag + ": list too long for one packet");
		return new Packet(CMD_STATUSVM, concat(ascii(tag + hex(zip.length, 4)), zip), tag + " " + count);
	}

	/**
	 * Passage collection: WLGETPASSMSTART, WLGETPASSM + index (hex8) until the app answers with no
	 * record, WLGETPASSMEND; zipped: WLGETPASSMSTARTZIP (answer: chunks and records, hex4 each),
	 * WLGETPASSMZIP + index (hex8) for each 512-byte chunk of a zip holding pass.txt, WLGETPASSMEND.
	 */
	private void collectPassages(InputStream in, OutputStream out, boolean zip) throws IOException {
		List<String> records = new ArrayList<>();
		if (zip) {
			byte[] start = exchange(in, out, new Packet(CMD_WLISTREC, ascii("WLGETPASSMSTARTZIP"), "WLGETPASSMSTARTZIP"));
			if (start == null)
				return;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int i = 0; i < hex(start, 0, 4); i++) {
				byte[] chunk = exchange(in, out, new Packet(CMD_WLISTREC, ascii("WLGETPASSMZIP" + hex(i, 8)), null));
				if (chunk == null)
					return;
				bytes.write(chunk);
			}
			for (String record : new String(unzip(bytes.toByteArray(), "pass.txt"), mCharset).split("\n"))
				if (!record.isEmpty())
					records.add(record);
			if (records.size() != hex(start, 4, 4))
				event("ERROR pass.txt holds " + records.size() + " records, the app announced " + hex(start, 4, 4));
		} else {
			if (exchange(in, out, new Packet(CMD_WLISTREC, ascii("WLGETPASSMSTART"), "WLGETPASSMSTART")) == null)
				return;
			byte[] record;
			while ((record = exchange(in, out, new Packet(CMD_WLISTREC, ascii("WLGETPASSM" + hex(records.size(), 8)), null))) != null
					&& record.length > 0)
				records.add(new String(record, mCharset));
		}
		exchange(in, out, new Packet(CMD_WLISTREC, ascii("WLGETPASSMEND"), "WLGETPASSMEND"));
		for (String record : records)
			event("PASSAGE " + passage(record));
		event("PASSAGES " + records.size() + " records");
	}

	/**
	 * A record as the app sends it (PDARecordFormatterWithHack): status, last passage
	 * yyyyMMddHHmmss, direction, validity dd/MM/yy, ' ', policy, ' ', code, then TAB owner, notes,
	 * birth date, fare.
	 */
	private static String passage(String r) {
		if (r.length() < 27 || r.charAt(18) != '/' || r.charAt(24) != ' ')
			return "? " + r.trim();
		String[] f = r.substring(27).split("[\t\r\n]", -1);
		return f[0] + " passed=" + r.substring(1, 15).trim() + " direction=" + r.charAt(15) + " validity=" + r.substring(16, 24)
				+ " status=" + r.charAt(0) + " policy=" + r.charAt(25) + (f.length > 1 && !f[1].isEmpty() ? " owner=" + f[1] : "");
	}

	/**
	 * A file in packets: OPEN (+ head), then PACK + index, total, size (hex4 each) + at most 512
	 * bytes, then CLOSE. No bytes send no PACK: the app takes that as an empty zip.
	 */
	private List<Packet> transfer(String open, byte[] head, String pack, String close, byte[] content, String name) {
		List<Packet> packets = new ArrayList<>();
		packets.add(new Packet(CMD_WLISTREC, concat(ascii(open), head), open + " " + name));
		int total = (content.length + CHUNK - 1) / CHUNK;
		for (int i = 0; i < total; i++) {
			int size = Math.min(CHUNK, content.length - i * CHUNK);
			packets.add(new Packet(CMD_WLISTREC, concat(ascii(pack + hex(i, 4) + hex(total, 4) + hex(size, 4)),
					Arrays.copyOfRange(content, i * CHUNK, i * CHUNK + size)), null));
		}
		packets.add(new Packet(CMD_WLISTREC, ascii(close), close + " " + name + " " + content.length + " bytes"));
		return packets;
	}

	/** App update, once the app asks for its file: UPDZIP (EXEZIP) + name length (hex4) + name, the file, UPDZIPEND. */
	private void sendUpdate(File file) throws IOException {
		String form = mUpdateExe ? "EXEZIP" : "UPDZIP";
		byte[] name = file.getName().getBytes(mCharset);
		mOutbox.addAll(transfer(form, concat(ascii(hex(name.length, 4)), name), form + "PACK", form + "END",
				Files.readAllBytes(file.toPath()), file.getName()));
	}

	/** The white list file's records (see record) as the zip entry wlist.txt; no records give no bytes. */
	private byte[] whiteListZip(File file) throws IOException {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		for (String[] fields : lines(file))
			records.write(record(fields));
		return records.size() == 0 ? EMPTY : zip("wlist.txt", records);
	}

	private static byte[] zip(String entry, ByteArrayOutputStream content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(entry));
			content.writeTo(out);
			out.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** The first entry's bytes when it is the one named, else none. */
	private static byte[] unzip(byte[] zip, String entry) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry first = in.getNextEntry();
			return first != null && entry.equals(first.getName()) ? in.readAllBytes() : EMPTY;
		}
	}

	/** White list push: WLISTREC OPEN, one record a packet (PDARecordFormatter), CLOSE (none: the app clears its list). */
	private void pushWhiteList(File file) throws IOException {
		List<Packet> packets = new ArrayList<>();
		packets.add(new Packet(CMD_WLISTREC, ascii("OPEN"), "WLISTREC OPEN"));
		int count = 0;
		for (String[] fields : lines(file)) {
			packets.add(new Packet(CMD_WLISTREC, record(fields), null));
			count++;
		}
		packets.add(new Packet(CMD_WLISTREC, ascii("CLOSE"), "WLISTREC CLOSE " + count + " records"));
		mOutbox.addAll(packets);
	}

	/**
	 * PDARecordFormatter's long layout: status, 14 spaces (no last passage), direction ' ', validity
	 * dd/MM/yy, ' ', policy, ' ', code, TAB owner TAB notes TAB birth date TAB fare CR LF.
	 * Fields: CODE;OWNER;VALIDITY(**&#47;**&#47;** = always);STATUS;POLICY;NOTES;BIRTHDATE;FARE.
	 */
	private byte[] record(String[] f) throws IOException {
		String validity = field(f, 2, "**/**/**");
		if (validity.length() != 8 || validity.charAt(2) != '/' || validity.charAt(5) != '/')
			throw new IllegalArgumentException("white list validity must be dd/MM/yy or **/**/**: " + validity);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(field(f, 3, "0").charAt(0));
		out.write(ascii(" ".repeat(14))); // no last passage
		out.write(' '); // direction
		out.write(ascii(validity));
		out.write(' ');
		out.write(field(f, 4, "0").charAt(0));
		out.write(' ');
		out.write(f[0].getBytes(mCharset));
		for (int i : new int[]{1, 5, 6, 7}) {
			out.write('\t');
			out.write(field(f, i, "").getBytes(mCharset));
		}
		out.write('\r');
		out.write('\n');
		return out.toByteArray();
	}

	/** SETUP: options (hex4), zeros, time zone (hex2) at 12, light at 16, colour BBGGRR at 19, block seconds and rate (hex2) at 25 and 27. */
	private byte[] setup(String[] a) {
		StringBuilder s = new StringBuilder(hex(Integer.parseInt(a[0], 16), 4));
		if (a.length > 1)
			s.append("00000000").append(hex(Integer.parseInt(a[1]), 2)).append("00");
		if (a.length > 2) {
			String rgb = a.length > 3 ? a[3] : "000000";
			if (!rgb.matches("[0-9A-Fa-f]{6}"))
				throw new IllegalArgumentException("setup colour: RRGGBB");
			s.append("1".equals(a[2]) ? '1' : '0').append("00").append(rgb, 4, 6).append(rgb, 2, 4).append(rgb, 0, 2);
		}
		if (a.length > 4)
			s.append(hex(Integer.parseInt(a[4]), 2)).append(hex(a.length > 5 ? Integer.parseInt(a[5]) : 0, 2));
		return ascii(s.toString().toUpperCase(Locale.ROOT));
	}

	/** Text rows: length (hex4) and text each. */
	private byte[] rows(String... rows) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String row : rows) {
			byte[] bytes = row.trim().getBytes(mCharset);
			out.write(ascii(hex(bytes.length, 4)));
			out.write(bytes);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- input files

	/** CODE[;TEXT] a line: the codes that are valid, with the text row shown for each. */
	private Map<String, String> readCodes(File file) throws IOException {
		Map<String, String> codes = new LinkedHashMap<>();
		for (String[] fields : lines(file))
			codes.put(fields[0], fields.length > 1 && !fields[1].isEmpty() ? fields[1] : null);
		return codes;
	}

	/** ID;DESCRIPTION;SECTOR_IN;SECTOR_IN_DESCR;SECTOR_OUT;SECTOR_OUT_DESCR;TYPE(0-3);DISABLED(0/1);STATUS(0-6). */
	private void loadList(List<Reader> list, File file) throws IOException {
		List<Reader> loaded = new ArrayList<>();
		for (String[] f : lines(file)) {
			Reader r = new Reader();
			r.id = Integer.parseInt(f[0]);
			if (r.id <= 0 || r.id > 0xFFFF)
				throw new IllegalArgumentException("id out of 1..65535: " + r.id);
			r.descr = field(f, 1, "");
			r.sectorIn = field(f, 2, "");
			r.sectorInDescr = field(f, 3, "");
			r.sectorOut = field(f, 4, "");
			r.sectorOutDescr = field(f, 5, "");
			r.type = Integer.parseInt(field(f, 6, "0"));
			r.disabled = Integer.parseInt(field(f, 7, "0"));
			r.status = Integer.parseInt(field(f, 8, "1"));
			loaded.add(r);
		}
		synchronized (list) {
			list.clear();
			list.addAll(loaded);
		}
		event((list == mTargets ? "TARGETS " : "READERS ") + loaded.size());
	}

	/** A special action changes the reader (and target) status as VMTarget.calcReaderStatus maps it. */
	private void applySpecial(int id, int disabled, byte targetStatus) {
		int status = targetStatus == T_EMERGENCY ? 3 : targetStatus == T_GLOBAL_EXIT ? 6 : targetStatus == T_NORMAL ? 1 : 2;
		for (List<Reader> list : Arrays.asList(mTargets, mReaders)) {
			synchronized (list) {
				Reader r = find(list, id);
				if (r != null) {
					r.status = status;
					if (disabled >= 0)
						r.disabled = disabled;
				}
			}
		}
	}

	private static Reader find(List<Reader> list, int id) {
		synchronized (list) {
			for (Reader r : list)
				if (r.id == id)
					return r;
		}
		return null;
	}

	/** Lines split on ';' or TAB; empty lines and lines starting with '#' are skipped. */
	private static List<String[]> lines(File file) throws IOException {
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String trimmed = line.trim();
			if (!trimmed.isEmpty() && !trimmed.startsWith("#"))
				lines.add(trimmed.split("[;\t]", -1));
		}
		return lines;
	}

	private static File file(String name) {
		if (name.isEmpty())
			throw new IllegalArgumentException("file name missing");
		return new File(name);
	}

	private static String field(String[] f, int index, String otherwise) {
		return index < f.length && !f[index].trim().isEmpty() ? f[index].trim() : otherwise;
	}

	// ---------------------------------------------------------------- helpers

	private void tag(ByteArrayOutputStream out, int tag, byte[] data) {
		int length = Math.min(data.length, 127); // the app reads the length as a signed byte
		if (length == 0)
			return;
		out.write(tag);
		out.write(length);
		out.write(data, 0, length);
	}

	private byte[] bytes(String text) {
		return text == null ? EMPTY : text.getBytes(mCharset);
	}

	private void event(String event) {
		synchronized (mEvents) {
			mEvents.add(event);
			if (mEvents.size() > MAX_EVENTS)
				mEvents.remove(0);
			mEvents.notifyAll();
		}
		PrintStream echo = mEcho;
		if (echo != null)
			echo.println(event);
	}

	private void pause(long millis) {
		try {
			if (mRunning)
				Thread.sleep(millis);
		} catch (InterruptedException ex) {
			mRunning = false;
		}
	}

	private static InetSocketAddress loopback(String host, int port) {
		try {
			InetAddress address = InetAddress.getByName(host);
			if (!address.isLoopbackAddress())
				throw new IllegalArgumentException("loopback only: " + host);
			return new InetSocketAddress(address, port);
		} catch (IOException ex) {
			throw new IllegalArgumentException(host, ex);
		}
	}

	private static void close(AutoCloseable closeable) {
		if (closeable != null)
			try {
				closeable.close();
			} catch (Exception ex) {
				// closing anyway
			}
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	private static String hex(int value, int digits) {
		return String.format("%0" + digits + "X", value);
	}

	private static int hex(byte[] data, int offset, int length) {
		return (int) Long.parseLong(new String(data, offset, length, StandardCharsets.US_ASCII), 16);
	}

	// ---------------------------------------------------------------- command line

	private static void usage() {
		System.err.println("java stubs/standin/CentralServer.java [--connect HOST:PORT | --listen HOST:PORT] [--key KEY]\n"
				+ "    [--codes FILE] [--whitelist FILE] [--targets FILE] [--readers FILE] [--charset NAME]\n"
				+ "    [--update FILE] [--poll MS] [--step MS] [--for SECONDS]\n"
				+ "commands on stdin: codes FILE | wl FILE | wlzip FILE [upd] | targets FILE | readers FILE | vlist [FILE]\n"
				+ "    | glist [FILE] | time [yyyyMMddHHmmss] | desc NAME | setup OPTIONS [TZ [LIGHT [RRGGBB [BLOCK_S [BLOCK_RATE]]]]]\n"
				+ "    | lang it|en|custom | display ROW|ROW.. | count | passages [zip] | clearpass | update [FILE] [exe] | stop");
		System.exit(2);
	}

	public static void main(String[] args) throws Exception {
		boolean listen = false;
		String address = "127.0.0.1:3000", key = "01234567890", charset = "UTF-8";
		int poll = 300, step = 700;
		long seconds = 0;
		List<String> given = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (i + 1 >= args.length)
				usage();
			String value = args[++i];
			switch (args[i - 1]) {
				case "--connect": listen = false; address = value; break;
				case "--listen": listen = true; address = value; break;
				case "--key": key = value; break;
				case "--charset": charset = value; break;
				case "--codes": given.add("codes " + value); break;
				case "--whitelist": given.add("whitelist " + value); break;
				case "--update": given.add("updatefile " + value); break;
				case "--targets": given.add("targets " + value); break;
				case "--readers": given.add("readers " + value); break;
				case "--poll": poll = Integer.parseInt(value); break;
				case "--step": step = Integer.parseInt(value); break;
				case "--for": seconds = Long.parseLong(value); break;
				default: usage();
			}
		}
		CentralServer server = new CentralServer(key, Charset.forName(charset));
		server.setEcho(System.out);
		server.setTimings(poll, step);
		for (String command : given) {
			if (command.startsWith("whitelist "))
				server.mWhiteListFile = file(command.substring(10)); // pushed when the app asks
			else if (command.startsWith("updatefile "))
				server.mUpdateFile = file(command.substring(11)); // sent when the app asks for a file
			else
				server.command(command);
		}
		int colon = address.lastIndexOf(':');
		String host = colon < 0 ? "127.0.0.1" : address.substring(0, colon);
		int port = Integer.parseInt(address.substring(colon + 1));
		if (listen)
			System.out.println("LISTENING " + host + ":" + server.listen(host, port));
		else {
			System.out.println("CONNECTING " + host + ":" + port);
			server.connect(host, port);
		}

		Thread input = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				String line;
				while (server.mRunning && (line = in.readLine()) != null)
					try {
						server.command(line);
					} catch (IOException | RuntimeException ex) {
						System.out.println("ERROR " + ex.getMessage());
					}
			} catch (IOException ex) {
				// end of input
			}
		}, "CentralServer-stdin");
		input.setDaemon(true);
		input.start();
		// with --for the server runs that long whatever stdin does, else until stdin ends or "stop"
		long deadline = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (server.mRunning && (seconds > 0 || input.isAlive()) && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		server.stop();
	}
}
