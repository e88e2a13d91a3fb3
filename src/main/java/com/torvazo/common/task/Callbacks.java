/*
 * Callbacks itself is a no-argument action; it also nests small functional interfaces for checks,
 * mappings, one- and two-argument predicates and consumers, and suppliers.
 */
package com.torvazo.common.task;

public interface Callbacks {
    void run();

    interface Check {
        boolean check();
    }

    interface Mapper<T, R> {
        R apply(T value);
    }

    interface Predicate<T> {
        boolean test(T value);
    }

    interface BiPredicate<T1, T2> {
        boolean test(T1 arg1, T2 arg2);
    }

    interface Consumer<T> {
        void accept(T value);
    }

    interface BiConsumer<T1, T2> {
        void accept(T1 arg1, T2 arg2);
    }

    interface Supplier<R> {
        R get();
    }
}
