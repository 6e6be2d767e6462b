/*
 * Stand-in for Fotoapparat's Selectors (not served): a selector for one given value, and the
 * first of several selectors that finds something.
 */
package io.fotoapparat.parameter.selector;

import java.util.Collection;

public class Selectors {

    public static <T> SelectorFunction<T> single(final T value) {
        return new SelectorFunction<T>() {
            @Override public T select(Collection<T> items) {
                return items.contains(value) ? value : null;
            }
        };
    }

    @SafeVarargs
    public static <T> SelectorFunction<T> firstAvailable(final SelectorFunction<T> first, final SelectorFunction<T>... others) {
        return new SelectorFunction<T>() {
            @Override public T select(Collection<T> items) {
                T found = first.select(items);
                for (int i = 0; found == null && i < others.length; i++) {
                    found = others[i].select(items);
                }
                return found;
            }
        };
    }
}
