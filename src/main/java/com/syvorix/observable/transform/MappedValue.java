package com.syvorix.observable.transform;

import com.syvorix.compat.java.util.function.Function;
import com.syvorix.observable.ObservableValue;
import com.syvorix.observable.Observer;
import com.syvorix.provider.Provider;

/**
 * Class that maps an input ObservableValue (or Provider) of type <code>I</code> to an output ObservableValue of type <code>O</code>, transforming each notified input value to the corresponding output value
 * using a <code>Function&lt;I, O&gt;</code>. A trivial example could be to map an Observable&lt;String&gt; to a MappedValue&lt;Boolean&gt;, and using a <code>str -> str .equals("hello")</code> Function,
 * in order to have the second stating if the first is equal to "hello" or not
 *
 * @param <O> The type of the output of this mapping
 * @param <I> The type of the input of this mapping
 */
public class MappedValue<O, I> extends ObservableValue<O> implements Observer<I> {

    private final Provider<? extends I> source;
    private final Function<? super I, ? extends O> mapper;

    public MappedValue(Provider<? extends I> source, Function<? super I, ? extends O> mapper) {
        this.source = source;
        this.mapper = mapper;
        // Registered before the first mapping. Observers added later are not told of the initial
        // value.
        source.getListeners().add(this);
        recompute();
    }

    public void recompute() {
        // The mapper receives whatever source.get() returns, null included. An equal result does
        // not notify.
        setValue(mapper.apply(source.get()));
    }

    @Override
    public void onDataChanged(Provider<? extends I> o, I oldData, I newData, boolean fromParent) {
        // oldData and newData are ignored, and the source is read fresh.
        recompute();
    }
}
