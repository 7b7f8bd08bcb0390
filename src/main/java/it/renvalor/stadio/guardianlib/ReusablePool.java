package it.renvalor.stadio.guardianlib;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A pool of reusable objects.
 * <p>Instead of using this every time to create a new instance use release() to release the instances.</p>
 * 
 *
 * @param <T> the class of the object to re-use
 */
public class ReusablePool<T> {

	/**
	 * Creates pool items when the pool is below capacity.
	 */
	public interface ItemFactory<T> {
		public T newInstance();
	}

	private final LinkedList<T>   mReusablePool;
	private final int             mBlockSize;
	private final ItemFactory<? extends T> mItemFactory;

	private int mPoolSize;
	private int mCapacity;

	/**
	 * Constructs a new ReusabePool.
	 * @param blocksize the growth of the capacity every time all the created items are in use
	 * @param itemFactory the factory used to create new items
	 */
	public ReusablePool(int blocksize, ItemFactory<? extends T> itemFactory) {
		mItemFactory = itemFactory;
		mPoolSize = 0;
		mBlockSize = blocksize;
		mCapacity = mBlockSize;
		mReusablePool = new LinkedList<>();
	}

	/**
	 * Retrieves an object from the pool.
	 * <p>
	 * While the capacity is not reached a new object is created with the item factory, otherwise a released
	 * object is reused. If no released object is available the capacity grows by the block size.
	 * @return an instance of T
	 */
	public synchronized T get() {
		// New items are created until capacity is reached. Only then are released items reused, so
		// released items wait while creation is still allowed.
		if( mPoolSize < mCapacity ) {
			T item = mItemFactory.newInstance();
			mPoolSize++;
			return item;
		} else {
			if(mReusablePool.size() > 0) {				
				return mReusablePool.poll();
			} else {
				// The pool is exhausted, so capacity grows by one block and the retry creates a
				// new item. With blocksize 5, the 6th get() with nothing released raises capacity
				// to 10.
				mCapacity += mBlockSize;
				return get();				
			}
		}
	}

	/**
	 * Return the specified item to the pool of reusable items.
	 * @param p the item to be returned to the pool
	 */
	public synchronized void release(T p) {
		// Duplicates are not checked, so an item released twice can be handed out by two get()
		// calls.
		mReusablePool.offer(p);
	}

	/**
	 * Return all the items to the pool of reusable items.
	 * @param p the items to be returned to the pool
	 */
	public synchronized void releaseAll(Collection<? extends T> p) {
		mReusablePool.addAll(p);
	}

	public synchronized int getCapacity() {
		return mCapacity;
	}

	public synchronized int getPoolSize() {
		return mPoolSize;
	}

	public synchronized int getReusablePoolSize() {
		return mReusablePool.size();
	}
}
