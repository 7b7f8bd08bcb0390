/*
 * Two listeners are registered on RxEventBus, 30 messages with event 500 are sent, and the test
 * waits until both listeners hold all of them before unregistering. The bus's private counter map
 * is then read by reflection and must be back to its earlier size.
 */
package it.renvalor.stadio.ghs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.SparseIntArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RxEventBusTest {

    /** Once every listener has a message, the bus keeps no count for it. */
    @Test
    public void deliveredMessagesLeaveNoCountBehind() throws Exception {
        List<Integer> first = new CopyOnWriteArrayList<>();
        List<Integer> second = new CopyOnWriteArrayList<>();
        RxEventBus.RxEventBusSender a = RxEventBus.register((event, arg1, arg2, arg3, data) -> first.add(arg1));
        RxEventBus.RxEventBusSender b = RxEventBus.register((event, arg1, arg2, arg3, data) -> second.add(arg1));
        // Reflection reaches the counter map on the singleton by field name, so renaming
        // mMsgCounter breaks this test.
        Field field = RxEventBus.class.getDeclaredField("mMsgCounter");
        field.setAccessible(true);
        SparseIntArray counts = (SparseIntArray) field.get(RxEventBus.getInstance());
        // The size is taken after both registrations, so only entries left by the sends could
        // change it.
        int before = counts.size();

        for (int i = 0; i < 30; i++) RxEventBus.sendMessage(500, i, null);
        // A 10 s deadline in nanoseconds; each round idles the main looper, where delivery runs,
        // then sleeps 20 ms.
        long end = System.nanoTime() + 10_000_000_000L;
        while (first.size() < 30 || second.size() < 30) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        a.unregister();
        b.unregister();
        // Exactly 30 shows the first listener got no message twice.
        assertEquals(30, first.size());
        assertEquals(before, counts.size());
    }
}
