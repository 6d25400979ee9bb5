package com.dorbeno.state;

/**
 * Package-private, so only types in com.dorbeno.state can name these values.
 */
enum InitState {
    NOT_INITIALIZED,
    INITIALIZED,
    INITIALIZATION_FAILED,
    INITIALIZATION_POSTPONED
}
