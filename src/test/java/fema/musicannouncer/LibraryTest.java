/*
 * Unit tests, without Android, of the library types the app builds on. They cover the weak and
 * strong listener stores of ProxyListenerManager and SimpleObservable with a validator. They also
 * cover values derived through CombinedValue and MappedValue, the change notices of ListField, and
 * the formatting, ranges, ordering and serialization of Duration and ZoneOffset. Each test builds
 * its own objects and shares no state with the others.
 */
package fema.musicannouncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syvorix.listener.ListenerManager;
import com.syvorix.listener.ProxyListenerManager;
import com.syvorix.observable.Observer;
import com.syvorix.observable.SimpleObservable;
import com.syvorix.observable.transform.CombinedValue;
import com.syvorix.observable.transform.ListField;
import com.syvorix.observable.transform.MappedValue;
import com.syvorix.provider.Provider;
import com.syvorix.validator.NotNullValidator;

import org.fentanor.Duration;
import org.fentanor.RangeException;
import org.fentanor.ZoneOffset;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The in-house library where the jobs rest on it: listeners, observable values and time types.
 */
public class LibraryTest {

	@Test
	public void listenersWeakAndStrongAreEachCalledOnceAsStoresGrow() {
		ListenerManager<Runnable> manager = new ProxyListenerManager<>(Runnable.class);
		AtomicInteger calls = new AtomicInteger();
		// The weak listeners are kept reachable here so that garbage collection cannot drop them
		// and change the counts.
		List<Runnable> held = new ArrayList<>();
		// Sixty weak and sixty strong listeners give 120 calls per run.
		for (int i = 0; i < 60; i++) {
			Runnable weak = calls::incrementAndGet;
			Runnable strong = calls::incrementAndGet;
			held.add(weak);
			manager.addListener(weak);
			manager.addStrongListener(strong);
		}
		// Moving a listener to the other store keeps it once.
		manager.addListener(held.get(0));
		// The weak listener at index 1 moves to the strong store, and the count of 120 shows it is
		// still called only once.
		manager.addStrongListener(held.get(1));
		manager.getCaller().run();
		assertEquals(120, calls.get());

		// The weak listener moved to the strong store goes with them.
		manager.clearStrong();
		// Clearing the strong store leaves the 60 weak listeners minus the one that moved, so 59
		// calls.
		calls.set(0);
		manager.getCaller().run();
		assertEquals(59, calls.get());

		// Removing through the registry takes a listener out of either store.
		Runnable strong = calls::incrementAndGet;
		manager.addStrongListener(strong);
		// The strong listener added and then removed cancels out, and removing the weak listener
		// at index 2 takes the count from 59 to 58.
		manager.remove(held.get(2));
		manager.remove(strong);
		calls.set(0);
		manager.getCaller().run();
		assertEquals(58, calls.get());
	}

	@Test
	public void aThrowingListenerDoesNotStopTheOthers() {
		ListenerManager<Runnable> manager = new ProxyListenerManager<>(Runnable.class);
		AtomicInteger calls = new AtomicInteger();
		manager.addStrongListener(() -> {
			throw new IllegalArgumentException("first");
		});
		manager.addStrongListener(calls::incrementAndGet);
		// The second listener still runs, and the caller then throws IllegalStateException rather
		// than the listener's IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> manager.getCaller().run());
		assertEquals(1, calls.get());
	}

	@Test
	public void observablesNotifyOnChangeOnlyAndValidate() {
		SimpleObservable<String> value = new SimpleObservable<>("a", NotNullValidator.INSTANCE);
		List<String> seen = new ArrayList<>();
		Observer<String> observer = (source, old, now, fromParent) -> seen.add(old + ">" + now);
		value.getListeners().add(observer);
		// setValue reports whether the value changed; setting the same value returns false and
		// notifies no observer.
		assertFalse(value.setValue("a"));
		assertTrue(value.setValue("b"));
		// The validator rejects null, so the value stays "b" and the observer has seen only the
		// change "a>b".
		assertThrows(NullPointerException.class, () -> value.setValue(null));
		assertEquals("b", value.get());
		assertEquals(Collections.singletonList("a>b"), seen);

		SimpleObservable<Integer> other = new SimpleObservable<>(1);
		CombinedValue<String, Object> combined = new CombinedValue<String, Object>(Arrays.<Provider<?>>asList(value, other)) {
			@Override
			protected String combine(List<Provider<?>> sources) {
				// Concatenates both sources, for example "b" and 10 give "b10".
				return "" + sources.get(0).get() + sources.get(1).get();
			}
		};
		MappedValue<Integer, String> length = new MappedValue<>(combined, String::length);
		// Changing a source updates the combined value, and the mapped length follows: "b10" has 3
		// characters.
		other.setValue(10);
		assertEquals("b10", combined.get());
		assertEquals(Integer.valueOf(3), length.get());
	}

	@Test
	public void listFieldNotifiesRealChanges() {
		ListField<String> list = new ListField<>(new LinkedList<>(Arrays.asList("x")));
		AtomicInteger changes = new AtomicInteger();
		Observer<List<String>> observer = (source, old, now, fromParent) -> changes.incrementAndGet();
		list.getListeners().add(observer);
		// The add notifies once; removing a missing element returns false and notifies nothing.
		list.add("y");
		assertFalse(list.remove("missing"));
		assertEquals(Arrays.asList("x", "y"), new ArrayList<>(list));
		Iterator<String> iterator = list.iterator();
		iterator.next();
		// Neither the iterator nor the subList view allows removal, so the change count stays at
		// 1.
		assertThrows(UnsupportedOperationException.class, iterator::remove);
		assertThrows(UnsupportedOperationException.class, () -> list.subList(0, 1).clear());
		assertEquals(1, changes.get());
		list.clear();
		// Clearing an already empty list sends no notice, so two clears bring the count only to 2.
		list.clear();
		assertEquals(2, changes.get());
		assertThrows(IllegalArgumentException.class, () -> list.setList(Collections.singletonList("z")));
	}

	@Test
	public void durations() {
		// Days are printed as hours: 3 days become 72 hours.
		assertEquals("PT72H", Duration.ofDays(3).toString());
		// A negative nano adjustment borrows from the seconds, so 3 s minus 1 ns is 2.999999999 s.
		assertEquals("PT2.999999999S", Duration.ofSeconds(3, -1).toString());
		// Nanos past one second carry over: 0 s plus 1,500,000,000 ns equals 1 s plus 500,000,000
		// ns.
		assertEquals(Duration.ofSeconds(1, 500000000), Duration.ofSeconds(0, 1500000000));
		assertEquals("PT-0.000000001S", Duration.ofNanos(-1).toString());
		assertEquals("PT0S", Duration.ofNanos(0).toString());
		assertTrue(Duration.ofNanos(-1).compareTo(Duration.ZERO) < 0);
		// Long.MAX_VALUE / 1000 days is too many seconds to hold, so the conversion throws
		// ArithmeticException.
		assertThrows(ArithmeticException.class, () -> Duration.ofDays(Long.MAX_VALUE / 1000));
	}

	@Test
	public void zoneOffsets() throws Exception {
		// 64801 seconds is one second past 18 hours (64800), which the test expects to be out of
		// range.
		assertThrows(RangeException.class, () -> ZoneOffset.forOffsetSeconds(64801));
		// Equal offsets come back as the same instance.
		assertSame(ZoneOffset.forOffsetSeconds(3600), ZoneOffset.forOffsetSeconds(3600));
		assertEquals("+01:00", ZoneOffset.forOffsetSeconds(3600).getId());
		assertEquals("-05:30", ZoneOffset.forOffsetSeconds(-19800).toString());
		// Seconds appear in the id only when they are not zero: 3661 s is 1 h, 1 min and 1 s.
		assertEquals("+01:01:01", ZoneOffset.forOffsetSeconds(3661).getId());
		assertEquals("Z", ZoneOffset.UTC.getId());
		// MAX sorts before UTC, so a larger offset compares as smaller.
		assertTrue(ZoneOffset.MAX.compareTo(ZoneOffset.UTC) < 0);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(ZoneOffset.forOffsetSeconds(3661));
		}
		// An offset with seconds keeps its id through a serialization round trip.
		Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("+01:01:01", ((ZoneOffset) read).getId());
	}
}
