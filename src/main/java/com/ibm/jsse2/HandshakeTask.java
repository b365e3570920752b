/*
 * Base for tasks that record an integer state and any IOException they hit, which callers read
 * through the getters.
 */
package com.ibm.jsse2;

import java.io.IOException;

abstract class HandshakeTask {
    int state;
    IOException error;

    int getState() {
        return state;
    }

    IOException getError() {
        return error;
    }
}
