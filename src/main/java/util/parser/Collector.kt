package util.parser

import java.util.Locale
import java.util.concurrent.Executors

/** Turns items (links, search terms, …) into products, one item after the other or on several threads. */
class Collector<T>(private val collect: (T) -> Collection<Product>) {
    private var threads = 4
    private var log = true

    fun threads(count: Int) {
        threads = count
    }

    fun log(enabled: Boolean) {
        log = enabled
    }

    fun collectProducts(items: Collection<T>): List<Product> =
        items.mapIndexed { i, item -> collectOne(i, items.size, item) }.flatten()

    /** The same as [collectProducts] on [threads] threads; the products keep the items' order. */
    fun collectProductsAsync(items: Collection<T>): List<Product> {
        val pool = Executors.newFixedThreadPool(threads)
        try {
            return items.mapIndexed { i, item -> pool.submit<Collection<Product>> { collectOne(i, items.size, item) } }
                .flatMap { it.get() }
        } finally {
            pool.shutdown()
        }
    }

    // A failing item is reported and gives no product; the other items go on.
    private fun collectOne(index: Int, total: Int, item: T): Collection<Product> {
        if (log) println("${index + 1}/$total $item")
        return try {
            collect(item)
        } catch (e: Exception) {
            System.err.println("Ошибка: $item")
            e.printStackTrace()
            emptyList()
        }
    }

    companion object {
        enum class Language { RU, UA, BOTH }

        /** Asks on stdin until a line names one of [options], in any case. */
        fun handleLanguage(options: Array<String> = Language.values().map { it.name.lowercase(Locale.ROOT) }.toTypedArray()): Language {
            while (true) {
                println("Язык: ${options.joinToString(", ")}")
                val line = readln().trim().lowercase(Locale.ROOT)
                if (line in options) return Language.valueOf(line.uppercase(Locale.ROOT))
            }
        }
    }
}

fun Collector(collect: (String) -> Collection<Product>) = Collector<String>(collect)
