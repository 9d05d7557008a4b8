package unnamed

object StringBuilderFactory {
	fun newBuilder(start: String): StringBuilder = StringBuilder(start)
}
