package com.mivorio.dev137436.app218623;

/**
 * Type of the screens' pending dialog task field.
 */
public class DialogHolder {
}
