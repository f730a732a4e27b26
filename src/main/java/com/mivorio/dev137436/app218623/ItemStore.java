package com.mivorio.dev137436.app218623;

/**
 * Items are read and written by integer position.
 */
public interface ItemStore {
    Item getItem(int index);

    void putItem(int index, Item item);
}
