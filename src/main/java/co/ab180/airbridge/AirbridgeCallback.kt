/*
 * A callback for results that arrive later. A call can report a result, which may be null, or a
 * failure, and then reports completion.
 */
package co.ab180.airbridge

interface AirbridgeCallback<T> {
    /** The result may be null, such as when no install referrer exists. */
    fun onSuccess(result: T?)

    fun onFailure(throwable: Throwable)

    fun onComplete()

    /**
     * Override only the calls you need.
     */
    abstract class SimpleCallback<T> : AirbridgeCallback<T> {
        override fun onSuccess(result: T?) {}

        override fun onFailure(throwable: Throwable) {}

        override fun onComplete() {}
    }
}
