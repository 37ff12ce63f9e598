/*
 * Declares a class with one method whose body is empty.
 */
package com.zenvolix.bestlink

class Test {

    /**
     * Returns Unit without reading or changing any state.
     */
    fun onTest() {
    }
}
