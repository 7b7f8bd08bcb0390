/*
 * Delivers integer-tagged messages from any thread to listeners on the Android main thread through
 * one shared Rx pipeline. The lazily created bus pushes pooled EventMessage objects into a
 * PublishSubject. The stream then drops repeats of an event inside that message's debounce window
 * and holds each message for its own delay on a computation worker. It is shared among all
 * subscribers and observed on the main thread. register gives each listener an increasing source
 * id and a sender tagged with it, and a listener never receives messages sent through its own
 * sender.
 */
package it.renvalor.stadio.ghs.ui;

import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;

import it.renvalor.stadio.guardianlib.ReusablePool;
import it.renvalor.stadio.guardianlib.Utility;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class RxEventBus {

    /**
     * Called on the main thread, because the shared stream ends with
     * observeOn(AndroidSchedulers.mainThread()); the sender's source id is not passed on.
     */
    public interface OnMessageReceivedListener {
        void onMessageReceived(int event, int arg1, int arg2, int arg3, Object data);
    }

    /**
     * Invoked by each subscriber after it has delivered or skipped a message, so the bus can count
     * deliveries and recycle the message.
     */
    private interface Callback {
        void set(EventMessage message);
    }

    private static final class EventMessage {
        int source;             // source of event
        int _id;                // id of message
        int what;               // event identifier
        int arg1;               // Data arg1
        int arg2;               // Data arg2
        int arg3;               // Data arg3
        long delay;             // delay in milliseconds before dispatch
        long debounce;          // minimum interval in milliseconds between messages with the same event
        Object data;        // Data Object

        /**
         * sendMessage overwrites every field when a pooled message is reused, so this mainly drops
         * the data reference, keeping an idle pooled message from holding it.
         */
        void reset() {
            this.source = 0;
            this.what = 0;
            this.arg1 = 0;
            this.arg2 = 0;
            this.arg3 = 0;
            this.delay = 0;
            this.data = null;
        }
    }

    /**
     * Every message sent through this handle carries its source id, so the listener registered
     * with it does not receive them back. Its methods lock the sender, while sendMessage
     * separately locks the bus.
     */
    public static class RxEventBusSender {
        private int mSource;
        private RxEventBus mEventBus;

        private RxEventBusSender(int source) {
            mSource = source;
            mEventBus = getInstance();
        }

        synchronized public void sendMessageDebounce(int event, int arg1, int arg2, int arg3, Object data, long debounce) {
            mEventBus.sendMessage(mSource, event, arg1, arg2, arg3, data, 0, debounce);
        }

        synchronized public void sendMessage(int event, int arg1, int arg2, int arg3, Object data) {
            mEventBus.sendMessage(mSource, event, arg1, arg2, arg3, data, 0, 0);
        }

        synchronized public void sendMessage(int event, int arg1, int arg2, int arg3, Object data, long delay) {
            mEventBus.sendMessage(mSource, event, arg1, arg2, arg3, data, delay, 0);
        }

        synchronized public void sendMessage(int event, int arg1, int arg2, int arg3, Object data, long delay, long debounce) {
            mEventBus.sendMessage(mSource, event, arg1, arg2, arg3, data, delay, debounce);
        }

        synchronized public void sendMessage(int event, int arg1, int arg2, Object data) {
            mEventBus.sendMessage(mSource, event, arg1, arg2, 0, data, 0, 0);
        }

        synchronized public void sendMessage(int event, int arg1, Object data) {
            mEventBus.sendMessage(mSource, event, arg1, 0, 0, data, 0, 0);
        }

        synchronized public void sendMessage(int event) {
            mEventBus.sendMessage(mSource, event, 0, 0, 0, null, 0, 0);
        }

        /**
         * Removes this sender's subscription and clears its bus reference, so no send method may
         * be called on this sender afterwards.
         */
        synchronized public void unregister() {
            mEventBus.unregister(mSource);
            mEventBus = null;
        }
    }

    /**
     * Tag for messages from the static send methods; register hands out ids from 1 upward, so it
     * never matches a listener and such messages reach every listener.
     */
    static final int UNKNOWN_SOURCE = -1;
    private static volatile RxEventBus mInstance = null;

    private int mMsgId = 0;
    /**
     * Last source id handed out by register; ids are not reused after unregister.
     */
    private int mMaxSource;
    /**
     * A message returns to the pool when its delivery count reaches the current number of
     * subscriptions. Example: with 3 subscriptions, the first two callbacks store counts 1 and 2,
     * and the third resets and releases it. The size is read at callback time, so registering or
     * unregistering while a message is in flight changes when it is released. Its count goes
     * with it. Synchronized with sendMessage, which changes the same counts and pool from the
     * senders' threads.
     */
    private Callback mCallback = message -> {
        // Inside a lambda this is the RxEventBus itself, so the block shares the monitor of the
        // synchronized sendMessage.
        synchronized (this) {
            int count = this.mMsgCounter.get(message._id, 0) + 1;
            if (count >= this.mSubscriptions.size()) {
                this.mMsgCounter.delete(message._id);
                message.reset();
                this.mMessagePool.release(message);
            } else {
                this.mMsgCounter.put(message._id, count);
            }
        }
    };
    private ReusablePool<EventMessage> mMessagePool =
            new ReusablePool<>(10, () -> new EventMessage());

    /**
     * Keyed by source id; unregister looks subscriptions up here.
     */
    private SparseArray<Subscription> mSubscriptions = new SparseArray<>();
    private SparseIntArray mMsgCounter = new SparseIntArray();

    /**
     * sendMessage calls onNext on this while holding the bus lock, which keeps emissions
     * serialized as the Rx contract requires.
     */
    private PublishSubject<EventMessage> mEventBus = PublishSubject.create();

    private RxEventBus() {
    }

    /**
     * An unknown or already removed source changes nothing, apart from the log line when no
     * subscriptions remain.
     */
    private void unregister(int source) {
        Subscription subscription = mSubscriptions.get(source);
        if (subscription != null) {
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            mSubscriptions.remove(source);
        }
        if (mSubscriptions.size() == 0) {
            Utility.debug(getClass(), "NO MORE EVENT SUBSCRIPTIONS");
        }
    }

    /**
     * Example: with mMsgId at 41 the message gets id 42 and its count in mMsgCounter starts at 0;
     * each subscriber's callback then raises it.
     */
    synchronized private void sendMessage(int source, int event, int arg1, int arg2, int arg3, Object data, long delay, long debounce) {
        EventMessage message = mMessagePool.get();
        message._id = ++mMsgId;
        message.source = source;
        message.what = event;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.arg3 = arg3;
        message.data = data;
        message.delay = delay;
        message.debounce = debounce;
        mMsgCounter.put(message._id, 0);
        mEventBus.onNext(message);
    }

    /**
     * Field initializers run in declaration order, so this must stay below mEventBus, which it
     * reads. publish().autoConnect() connects one upstream at the first subscription, so the
     * debounce table and the delay worker are shared by all listeners, while each subscribe adds
     * its own observeOn. retry resubscribes after an upstream error instead of ending the stream.
     */
    private Observable<EventMessage> mEventBusObservable = mEventBus
            .asObservable()
            .onBackpressureBuffer()
            .lift(new OperatorSkipSameMessageInInterval())
            .lift(new OperatorEventMessageAutoDelay(Schedulers.computation()))
            .publish()
            .autoConnect()
            .doOnUnsubscribe(() -> Utility.debug(RxEventBus.class, "doOnUnsubscribe"))
            .doOnError(e -> Utility.error(RxEventBus.class, "doOnError", e))
            .retry()
            .observeOn(AndroidSchedulers.mainThread());

    private static class MessageReceiverSubscriber extends Subscriber<EventMessage> {

        OnMessageReceivedListener mListener;
        Callback mCallback;
        int mSource;

        MessageReceiverSubscriber(int source, OnMessageReceivedListener listener, Callback callback) {
            this.mListener = listener;
            mCallback = callback;
            mSource = source;
        }

        @Override
        public void onCompleted() {
            Utility.debug(RxEventBus.class, "MessageReceiverSubscriber.onCompleted");
        }

        @Override
        public void onError(Throwable e) {
            Utility.error(RxEventBus.class, "MessageReceiverSubscriber.onError", e);
        }

        @Override
        public void onNext(EventMessage message) {
            // A listener skips only its own sender's messages; UNKNOWN_SOURCE messages are never
            // skipped.
            if (message.source != UNKNOWN_SOURCE && message.source == mSource) {
                Utility.debug(RxEventBus.class, "SKIP MSG %s for %s",
                        message.what, mSource);
            } else {
                mListener.onMessageReceived(message.what, message.arg1, message.arg2, message.arg3, message.data);
            }
            // Counted even when skipped, or the count could not reach the number of subscriptions.
            // Example: two listeners and a message from the first one's sender: one subscriber
            // stores count 1, the other brings it to 2, which releases the message.
            mCallback.set(message);
        }
    }

    /**
     * The time table is a field of the operator, so every event id shares one table for the life
     * of the bus.
     */
    private static class OperatorSkipSameMessageInInterval implements Observable.Operator<EventMessage, EventMessage> {

        private SparseLongArray mMessageTimes = new SparseLongArray();

        OperatorSkipSameMessageInInterval() {
        }

        @Override
        public Subscriber<? super EventMessage> call(final Subscriber<? super EventMessage> subscriber) {
            return new Subscriber<EventMessage>() {
                @Override
                public void onCompleted() {
                    subscriber.onCompleted();
                }

                @Override
                public void onError(Throwable e) {
                    subscriber.onError(e);
                }

                @Override
                public void onNext(EventMessage message) {
                    long debounce = message.debounce;
                    long timestamp = SystemClock.elapsedRealtime();
                    // Each message that passes records its time, including those with debounce 0.
                    // Example: debounce 1000, last pass at 5000: a message at 5600 is dropped
                    // because 6000 > 5600, and one at 6100 passes and records 6100. An event never
                    // seen reads 0, so it passes once elapsedRealtime exceeds the debounce.
                    if (debounce != 0 && (mMessageTimes.get(message.what) + debounce) > timestamp) {
                        Utility.debug(RxEventBus.class,
                                "SKIP MSG %s (debounce)", message.what);
                        // Asks upstream for one more item in place of the dropped one.
                        request(1);
                    } else {
                        mMessageTimes.put(message.what, timestamp);
                        subscriber.onNext(message);
                    }
                }
            };
        }
    }

    /**
     * Because each message waits only for its own delay, a message sent with delay 500 and one
     * sent right after it with delay 0 can reach listeners in reverse order.
     */
    private static class OperatorEventMessageAutoDelay implements Observable.Operator<EventMessage, EventMessage> {

        static final TimeUnit mUnit =
                TimeUnit.MILLISECONDS;
        final Scheduler mScheduler;

        OperatorEventMessageAutoDelay(Scheduler scheduler) {
            mScheduler = scheduler;
        }

        @Override
        public Subscriber<? super EventMessage> call(final Subscriber<? super EventMessage> subscriber) {
            final Scheduler.Worker worker = mScheduler.createWorker();
            // Tied to the downstream subscription, so unsubscribing cancels delayed messages still
            // pending on the worker.
            subscriber.add(worker);

            return new Subscriber<EventMessage>() {
                @Override
                public void onCompleted() {
                    // Terminal events are scheduled without delay and set done, so messages still
                    // waiting on their delay are dropped rather than following completion.
                    worker.schedule(() -> {
                        if (!done) {
                            done = true;
                            subscriber.onCompleted();
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {
                    worker.schedule(() -> {
                        if (!done) {
                            done = true;
                            subscriber.onError(e);
                            worker.unsubscribe();
                        }
                    });
                }

                @Override
                public void onNext(final EventMessage message) {
                    worker.schedule(() -> {
                        if (!done) {
                            subscriber.onNext(message);
                        }
                    }, message.delay, mUnit);
                }

                boolean done;

            };
        }

    }

    public static RxEventBus getInstance() {
        if (mInstance == null) {
            mInstance = new RxEventBus();
        }
        return mInstance;
    }

    public static void sendMessageDebounce(int event, int arg1, int arg2, int arg3, Object data, long debounce) {
        getInstance().sendMessage(UNKNOWN_SOURCE, event, arg1, arg2, arg3, data, 0, debounce);
    }

    public static void sendMessage(int event, int arg1, int arg2, int arg3, Object data) {
        getInstance().sendMessage(UNKNOWN_SOURCE, event, arg1, arg2, arg3, data, 0, 0);
    }

    public static void sendMessage(int event, int arg1, int arg2, int arg3, Object data, long delay) {
        getInstance().sendMessage(UNKNOWN_SOURCE, event, arg1, arg2, arg3, data, delay, 0);
    }

    public static void sendMessage(int event, int arg1, int arg2, Object data) {
        getInstance().sendMessage(UNKNOWN_SOURCE, event, arg1, arg2, 0, data, 0, 0);
    }

    public static void sendMessage(int event, int arg1, Object data) {
        getInstance().sendMessage(UNKNOWN_SOURCE, event, arg1, 0, 0, data, 0, 0);
    }

    public static void sendMessage(int event) {
        getInstance().sendMessage(UNKNOWN_SOURCE, event, 0, 0, 0, null, 0, 0);
    }

    /**
     * Locks the class, so concurrent registrations cannot get the same id or interleave their
     * insertions. The first subscribe here also triggers autoConnect, connecting the shared
     * upstream.
     */
    synchronized public static RxEventBusSender register(OnMessageReceivedListener listener) {
        RxEventBus eventBus = getInstance();
        int source = ++eventBus.mMaxSource;
        eventBus.mSubscriptions.put(source, eventBus.mEventBusObservable
                .subscribe(new MessageReceiverSubscriber(source, listener, eventBus.mCallback)));
        return new RxEventBusSender(source);
    }

}
