package unnamed

import androidx.appcompat.app.AppCompatDelegateImpl

/**
 * Both arguments and the flag go through unchanged; the result is returned as is.
 */
suspend fun delegateCall(delegate: AppCompatDelegateImpl.f, first: Any?, second: Any?, flag: Boolean): Object? {
	return delegate.w(first, second, flag)
}
