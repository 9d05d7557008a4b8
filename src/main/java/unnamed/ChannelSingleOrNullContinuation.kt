/*
 * Returns the channel's only element, or null when it is empty or holds more.
 */
package unnamed

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.singleOrNull

suspend fun <E> channelSingleOrNull(channel: ReceiveChannel<E>): E? {
	return channel.singleOrNull()
}
