/*
 * Holds one instance, created when InstanceHolder is first accessed.
 */
package com.mivorio.dev137436.app218623;

public final class Singleton {

    private Singleton() {
    }

    static final class InstanceHolder {

        public static final Singleton INSTANCE = new Singleton();
    }
}
