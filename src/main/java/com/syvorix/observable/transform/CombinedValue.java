package com.syvorix.observable.transform;

import com.syvorix.observable.ObservableValue;
import com.syvorix.observable.Observer;
import com.syvorix.provider.Provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Class that combines any number of ObservableValues (or direct Providers) into one, using a combine(List&lt;Provider&lt;?&gt;&gt;) function which is abstract and thus implemented by the user
 * @param <T> The type of the ObservableValue onto which the input values are combined
 * @param <FT> The common parent class from which all the input values extend
 */
public abstract class CombinedValue<T, FT> extends ObservableValue<T> implements Observer<FT> {

    private final List<Provider<? extends FT>> sources;
    private final List<Provider<? extends FT>> sourcesView;

    public CombinedValue(Collection<? extends Provider<? extends FT>> sources) {
        this(new ArrayList<>(sources));
    }

    /**
     * Keeps the given list without copying it; the Collection constructor copies. Sources are
     * registered and combine first runs before any subclass constructor body, so combine must not
     * rely on subclass fields.
     */
    public CombinedValue(List<Provider<? extends FT>> sources) {
        this.sources = sources;
        sourcesView = Collections.unmodifiableList(this.sources);
        for (Provider<? extends FT> obs : sources) {
            obs.getListeners().add(this);
        }
        currentValue();
    }

    public T recompute(boolean shouldNotify) {
        T newValue;
        synchronized (lock) {
            // combine runs under the lock, but the result is stored and observers are notified
            // outside it.
            newValue =  combine(sourcesView);
        }
        // With false, the value is computed and returned but neither stored nor notified.
        if(shouldNotify) {
            super.setValue(newValue);
        }
        return newValue;
    }

    protected abstract T combine(List<Provider<? extends FT>> sources);

    public T currentValue() {
        return recompute(true);
    }

    @Override
    public void onDataChanged(Provider<? extends FT> o, FT oldData, FT newData, boolean fromParent) {
        // Any source change recomputes from all sources. The arguments are ignored.
        currentValue();
    }
}
