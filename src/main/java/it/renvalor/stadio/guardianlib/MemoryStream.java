package it.renvalor.stadio.guardianlib;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growable in-memory buffer with one position shared by its output and its input.
 * <p>{@link #getOutput()} writes at the position and grows the buffer, {@link #getInput()} reads from
 * the position. Closing either stream keeps the bytes: they are dropped only by {@link #reset()}.</p>
 */
public class MemoryStream implements Closeable {

	private byte[] mBuffer = new byte[1024];
	private int mSize;
	private int mPosition;

	private final Output mOutput = new Output();
	private final Input mInput = new Input();

	/**
	 * Stream that writes at the current position.
	 */
	public class Output extends OutputStream {
		@Override
		public void write(int b) {
			ensureCapacity(mPosition + 1);
			mBuffer[mPosition++] = (byte) b;
			mSize = Math.max(mSize, mPosition);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			if (off < 0 || len < 0 || off + len > b.length)
				throw new IndexOutOfBoundsException();
			ensureCapacity(mPosition + len);
			System.arraycopy(b, off, mBuffer, mPosition, len);
			mPosition += len;
			mSize = Math.max(mSize, mPosition);
		}

		/**
		 * Writes the whole content of the buffer to out; the position does not change.
		 */
		public void writeTo(OutputStream out) throws IOException {
			out.write(mBuffer, 0, mSize);
		}

		/**
		 * Does nothing: the bytes stay in the buffer.
		 */
		@Override
		public void close() {
		}
	}

	/**
	 * Stream that reads from the current position up to the size.
	 */
	public class Input extends InputStream {
		@Override
		public int read() {
			return mPosition < mSize ? mBuffer[mPosition++] & 0xFF : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (off < 0 || len < 0 || off + len > b.length)
				throw new IndexOutOfBoundsException();
			if (len == 0)
				return 0;
			if (mPosition >= mSize)
				return -1;
			int n = Math.min(len, mSize - mPosition);
			System.arraycopy(mBuffer, mPosition, b, off, n);
			mPosition += n;
			return n;
		}

		@Override
		public int available() {
			return Math.max(0, mSize - mPosition);
		}
	}

	public Output getOutput() {
		return mOutput;
	}

	public InputStream getInput() {
		return mInput;
	}

	/**
	 * Moves the position where the next write or read starts.
	 * @param position from 0 to {@link #size()}
	 */
	public void setPosition(int position) {
		if (position < 0 || position > mSize)
			throw new IllegalArgumentException("position out of range: " + position);
		mPosition = position;
	}

	/**
	 * @return the number of bytes written
	 */
	public int size() {
		return mSize;
	}

	/**
	 * Empties the buffer: size and position go back to 0.
	 */
	public void reset() {
		mSize = 0;
		mPosition = 0;
	}

	/**
	 * Does nothing: the buffer is only memory.
	 */
	@Override
	public void close() {
	}

	private void ensureCapacity(int capacity) {
		if (capacity > mBuffer.length)
			mBuffer = Arrays.copyOf(mBuffer, Math.max(capacity, mBuffer.length * 2));
	}
}
