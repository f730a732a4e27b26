/*
 * Reads and writes AudioItem objects by integer index.
 */
package com.mivorio.dev137436.app218623;

public interface ItemStore {
    AudioItem getItem(int index);

    void putItem(int index, AudioItem item);
}
