package com.syvorix.observable.transform;

import com.syvorix.compat.java.util.function.BiFunction;
import com.syvorix.compat.java.util.function.Function;
import com.syvorix.compat.java.util.function.Supplier;
import com.syvorix.observable.SimpleObservable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * An implementation of ObservableValue observing a {@link List}, making this a "composite" class.
 *
 * @param <T> The type of the items contained in this list
 */
public class ListField<T> extends SimpleObservable<List<T>> implements List<T> {

    /**
     * The copy that the current operation mutates. Helpers reset it to the original list when
     * nothing changed, so modifyInternal skips the update.
     */
    private List<T> backup;
    /**
     * The raw mutable list. get() returns an unmodifiable view of it, stored by validate through
     * setList.
     */
    protected List<T> list;
    private boolean writable = true;

    /**
     * list stays null until a value is set, and until then every getter throws
     * NullPointerException.
     */
    public ListField() {
    }

    public ListField(List<T> list) {
        super(list);
    }

    private void checkWritable() {
        if (!writable)
            throw new IllegalStateException("This ListField doesn't allow changes");
    }

    private List<T> getListOrThrow() {
        if (list == null)
            throw new NullPointerException("You must add a list to the ListField first!");
        return list;
    }

    /**
     * Copies the internal list
     *
     * @return A clone of the internal list
     */
    private List<T> copyList() {
        // Copies are shallow. ArrayList and LinkedList are cloned directly; any other class needs
        // a public clone().
        List<T> list = getListOrThrow();
        if (list instanceof ArrayList)
            return (List<T>) ((ArrayList<T>) list).clone();
        else if (list instanceof LinkedList)
            return (List<T>) ((LinkedList<T>) list).clone();
        else if (list instanceof Cloneable) {
            // Let's try reflection
            try {
                // getMethod finds only public methods, inherited ones included
                Method clone = list.getClass().getMethod("clone");
                return (List<T>) clone.invoke(list);
            } catch (NoSuchMethodException e) {
                // Only Object's protected clone(), which getMethod does not find
                throw new IllegalArgumentException("The List " + list.getClass() + " contained in this ListField doesn't hava a public clone() method!");
            } catch (IllegalAccessException e) {
                // A public clone() of a class that is not itself public
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        } else {
            // Unreachable while setList rejects lists that are not Cloneable.
            throw new IllegalStateException(); // Should never happen, since setList only accepts Cloneable lists
        }
    }

    /**
     * @return A new empty List, of the same class as the internal list
     */
    private List<T> emptyCopy() {
        List<T> list = getListOrThrow();
        if (list instanceof ArrayList)
            return new ArrayList<>();
        else if (list instanceof LinkedList)
            return new LinkedList<>();
        try {
            // Needs an accessible no-argument constructor.
            return list.getClass().newInstance();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("The List " + list.getClass() + " contained in this ListField doesn't hava a public constructor with no parameters!");
        }
    }

    /**
     * Applies an operation to the list
     */
    private <R> R modify(BiFunction<List<T>, List<T>, R> operationBiFunction) {
        return modifyIf(operationBiFunction, null);
    }

    /**
     * Applies a condition (predicate) and in case it is true performs an operation on the list
     */
    private <R> R modifyIf(BiFunction<List<T>, List<T>, R> operationBiFunction, Function<List<T>, Boolean> predicate) {
        return modifyInternal(operationBiFunction, predicate, this::copyList, true);
    }

    /**
     * Modifies this ListField
     * <li/>Check if this ListField is writable
     * <li/>Check if there is a List inside this ListField
     * <li/>Applies a condition (predicate) if given and in case it is true performs an operation on the List
     * <li/>Runs the operation
     *
     * @param operationBiFunction An operation to perform on the List
     * @param predicate           A condition to get passed before doing anything
     * @param listCopy            Supplies the copy of the List the operation works on
     * @param requireInitialList  If true it requires an initial value of the List, otherwise null is accepted
     * @param <R>                 The type of return of the operation
     * @return The result of the operation
     */
    private <R> R modifyInternal(BiFunction<List<T>, List<T>, R> operationBiFunction, Function<List<T>, Boolean> predicate,
                                      Supplier<List<T>> listCopy, boolean requireInitialList) {
        checkWritable();
        R result;
        List<T> oldValue = null;
        boolean changed = false;
        try {
            synchronized (lock) {
                // Every shown caller passes true, so list must already be set.
                oldValue = requireInitialList ? getListOrThrow() : list;
                // The predicate sees the unmodifiable view. When it returns false, the method
                // returns null and nothing changes.
                if (null != predicate && !predicate.apply(get()))
                    return null;
                // The operation works on a copy, so observers receive the untouched original as
                // oldData. For example, add("c") on [a, b] yields [a, b, c] while oldData stays
                // [a, b].
                backup = list != null ? listCopy.get() : null;
                result = operationBiFunction.apply(oldValue, backup);
                // In case the list object has been changed
                if (backup != oldValue)
                    changed = updateValue(backup, false, false);
            }
        } finally {
            // changed becomes true only after updateValue succeeded, so a throwing operation
            // notifies no one.
            if (changed) {
                if (requireInitialList && oldValue == null)
                    throw new IllegalStateException();
                notifyObservers(oldValue);
            }
        }
        return result;
    }

    /**
     * Sets this list to the given one
     */
    public List<T> setList(List<T> value) {
        // Cloneable is required so that copyList can copy. The list is kept as given, not copied,
        // so the caller's own later changes to it bypass notification.
        if (value != null && !(value instanceof Cloneable))
            throw new IllegalArgumentException("The list of class " + value.getClass() + " must be Cloneable to be used in a ListField");
        list = value;
        return super.validate(value == null ? null : Collections.unmodifiableList(value));
    }

    // Modifying functions
    @Override
    public void add(int index, T element) {
        modify((oldValue, newValue) -> addAt(index, element, oldValue, newValue));
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        return modify((oldValue, newValue) -> addAllAt(index, c, oldValue, newValue));
    }

    @Override
    public boolean add(T element) {
        return modify((oldValue, newValue) -> addItem(element, oldValue, newValue));
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        return modify((oldValue, newValue) -> addItems(c, oldValue, newValue));
    }

    @Override
    public T remove(int index) {
        return (T) modify((oldValue, newValue) -> removeAt(index, oldValue, newValue));
    }

    @Override
    public boolean remove(Object o) {
        return modify((oldValue, newValue) -> removeItem(o, oldValue, newValue));
    }

    @Override
    public T set(int index, T element) {
        return (T) modify((oldValue, newValue) -> setAt(index, element, oldValue, newValue));
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return modify((oldValue, newValue) -> removeItems(c, oldValue, newValue));
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return modify((oldValue, newValue) -> retainItems(c, oldValue, newValue));
    }

    @Override
    public void clear() {
        // Uses an empty copy instead of a clone. Skipped when the list is already empty, so there
        // is no notification.
        modifyInternal(ListField::clearItems, ListField::notEmpty, this::emptyCopy, true);
    }

    // Modifying functions end

    // Getting functions
    @Override
    public int size() {
        return getListOrThrow().size();
    }

    @Override
    public boolean isEmpty() {
        return getListOrThrow().isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return getListOrThrow().contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        // Wrapped so that removal through the iterator cannot bypass notification. listIterator
        // and subList below are wrapped for the same reason.
        return Collections.unmodifiableList(getListOrThrow()).iterator();
    }

    @Override
    public Object[] toArray() {
        return getListOrThrow().toArray();
    }

    @Override
    public <T1> T1[] toArray(T1[] a) {
        return getListOrThrow().toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return getListOrThrow().containsAll(c);
    }

    @Override
    public T get(int index) {
        return getListOrThrow().get(index);
    }

    @Override
    public int indexOf(Object o) {
        return getListOrThrow().indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return getListOrThrow().lastIndexOf(o);
    }

    @Override
    public ListIterator<T> listIterator() {
        return Collections.unmodifiableList(getListOrThrow()).listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        return Collections.unmodifiableList(getListOrThrow()).listIterator(index);
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        return Collections.unmodifiableList(getListOrThrow()).subList(fromIndex, toIndex);
    }

    // Getting functions end

    @Override
    protected List<T> validate(List<T> value) {
        // Every value stored by ObservableValue, both in the constructor and in updateValue,
        // passes through here, which keeps list and value in step.
        return setList(value);
    }

    // Utility methods for usage in Runnables in modify()

    private static Boolean addAt(int index, Object element, List oldList, List list) {
        list.add(index, element);
        return true;
    }

    /**
     * On false, backup is reset so that modifyInternal sees no change. The helpers below follow
     * the same rule.
     */
    private Boolean addAllAt(int index, Collection c, List oldList, List list) {
        boolean b = list.addAll(index, c);
        if (b) {
            return true;
        } else {
            backup = oldList;
            return false;
        }
    }

    private Boolean addItem(Object object, List oldList, List list) {
        boolean b = list.add(object);
        if (b) {
            return true;
        } else {
            backup = oldList;
            return false;
        }
    }

    private Boolean addItems(Collection collection, List oldList, List list) {
        boolean b = list.addAll(collection);
        if (b) {
            return true;
        } else {
            backup = oldList;
            return false;
        }
    }

    private Boolean removeItem(Object object, List oldList, List list) {
        boolean b = list.remove(object);
        if (b) {
            return true;
        } else {
            backup = oldList;
            return false;
        }
    }

    private Boolean removeItems(Collection collection, List oldList, List list) {
        boolean b = list.removeAll(collection);
        if (b) {
            return true;
        } else {
            backup = oldList;
            return false;
        }
    }

    private Boolean retainItems(Collection collection, List oldList, List list) {
        boolean b = list.retainAll(collection);
        if (b) {
            return true;
        } else {
            backup = oldList;
            return false;
        }
    }

    private static Object removeAt(int index, List oldList, List list) {
        return list.remove(index);
    }

    private static Object setAt(int index, Object element, List oldList, List list) {
        return list.set(index, element);
    }

    private static Boolean clearItems(List oldList, List list) {
        list.clear();
        return true;
    }

    private static Boolean notEmpty(List list) {
        return !list.isEmpty();
    }
}
