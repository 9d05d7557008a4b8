package unnamed

import jp.gartenia.android.ad_blocker.AdStopService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AdStopService.saveFileLambda(fileName: String, content: String) {
    // Any exception while fetching or saving is caught here and not passed on; a cancellation is.
    try {
        // Fetched on the IO dispatcher; saved only when the second value is true
        val fetched = withContext(Dispatchers.IO) {
            fetchList(content, fileName)
        }
        if (fetched.second) saveFile(fetched.first, fileName)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) { }
}
