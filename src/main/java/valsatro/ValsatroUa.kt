/*
 * Scrapes product pages from valsatro.ua into an xlsx workbook. main asks for a mode (category
 * paging, search queries from a file, or a file of links) and builds a list of product URLs. It
 * moves each URL onto the language path chosen at startup and hands the list to Collector, with
 * product as the per-page parser. search fills the shared queries and queryNotFound collections,
 * which product and main read later, so search has to finish before collecting starts. Queries
 * that matched nothing are saved to not-found.txt.
 */
package valsatro

import java.io.File
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.system.exitProcess
import util.Util
import util.Util.addParent
import util.Util.attrWithPrefix
import util.Util.contentFirst
import util.Util.count
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.src
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object ValsatroUa {
    @JvmStatic
    fun main(args: Array<String>) {
        val language = Collector.handleLanguage(arrayOf("ua", "ru"))
        println("category - ссылка на раздел (категорию)")
        println("search - поиск")
        println("links - список ссылок")
        val cmd = readln()
        val links = when (cmd) {
            "search" -> search()
            "category" -> {
                println("Введите ссылку на ПЕРВУЮ страницу категории")
                category(readln())
            }
            "links" -> {
                println("Введите название файла со ссылками")
                println("Каждая ссылка с новой строки")
                val file = File(readln())
                if (!file.exists()) {
                    println("Файл не найден")
                    exitProcess(1)
                }
                file.readLines().distinct()
            }
            else -> {
                println("Неизвестная команда")
                exitProcess(1)
            }
        }.map { if (language == Collector.Companion.Language.RU) it.replace("https://valsatro.ua/uk/", "https://valsatro.ua/ru/") else it.replace("https://valsatro.ua/ru/", "https://valsatro.ua/uk/") }
        println("Запуск парсинга...")
        // The workbook is named after the command, so search mode writes search.xlsx.
        Writer.writeXlsx(cmd, Collector(::product).collectProducts(links))
        println("Парсинг завершен")
        println("Записано в файл $cmd.xlsx")
        // Only search mode adds to queryNotFound, so the other modes never write this file.
        if (queryNotFound.isNotEmpty()) {
            Util.writeFile(queryNotFound, "not-found.txt")
            println("Не найдено товаров по ${queryNotFound.size} запросам")
            println("Они записаны в not-found.txt")
        }
    }

    private fun category(link: String): Collection<String> {
        val res = mutableListOf<String>()
        // At most 400 listing pages are read; page 1 uses the link as given and page n uses
        // "?p=n".
        for (i in 1..400) {
            val all = (if (i == 1) link else "$link?p=$i").gget(true)
            if (i == 1) println("Поиск товаров в категории ${all.textFirst("div.category-title")}...")
            res += all.select("div.title-block > a").href("")
            // Keep paging while the last pagination item is not the current page
            all.select("div.pages-pagination li:not(.next)")
                .lastOrNull().let {
                    // return@let only ends this lambda so the loop goes on to the next page, while
                    // the return below leaves category at once; that happens when no pagination
                    // exists or the last non-next item is the active one, i.e. the current page is
                    // the last.
                    if (it != null && !it.hasClass("active")) {
                        println("Страница $i")
                        return@let
                    }
                    println("Остановка на странице $i")
                    println("Найдено ${res.size} товаров")
                    return res.distinct()
                }
        }
        return res.distinct()
    }

    // Product id -> search queries that found it
    private val queries = ConcurrentHashMap<String, MutableSet<String>>()
    /**
     * Holds the queries whose search page showed no items; the input lines are deduplicated first,
     * so a query appears here at most once.
     */
    private val queryNotFound = CopyOnWriteArrayList<String>()

    private fun search(): Collection<String> {
        println("Введите название файла с текстами для поиска")
        println("Каждая строка для поиска с новой строки")
        val file = File(readln())
        if (!file.exists()) {
            println("Файл не найден")
            exitProcess(1)
        }
        val lines = file.readLines().distinct()
        // Each query reads one results page; every found item id collects the set of queries that
        // hit it, and product later reads that set.
        return lines.map { query ->
            val found = "https://valsatro.ua/uk/catalogsearch/result/?q=${URLEncoder.encode(query, "utf8")}".gget().select("div.product-item > a[data-item-id]")
            if (found.isEmpty()) queryNotFound.add(query)
            else found.forEach { queries.computeIfAbsent(it.attr("data-item-id")) { CopyOnWriteArraySet() }.add(query) }
            found.href("https://valsatro.ua")
        }.flatten().distinct()
    }

    private fun product(link: String): Collection<Product> {
        val all = link.gget(true)
        val singleSpecs =
            all.select("div.product-specifications-row")
                .map { it.child(0).text() to it.child(1).text() }
                .let { mutableMapOf<String, String>().apply { putAll(it) } }
        val id =
            all.select("div.product-item a[data-item-id]")
                .eachAttr("data-item-id")
                .filterNotNull()
                .let { list -> Collections.list(queries.keys()).firstOrNull { list.contains(it) } }
        // The queries are joined into one spec value, e.g. {"a", "b"} becomes "a; b".
        if (id != null) singleSpecs["Поисковые запросы"] = queries[id]!!.joinToString("; ")
        val single = Product(
            all.textFirst("div.product-info > h1"),
            all.select("div.breadcrumbs a").drop(1).joinToString("/") { it.text() },
            all.select("div.flexslider img[data-zoom]").attrWithPrefix("data-zoom").joinToString(";"),
            all.htmlFirst("div.product-description", ""),
            all.contentFirst("meta[property=\"lowPrice\"]", ""),
            "",
            all.contentFirst("meta[property=\"sku\"]"),
            "",
            false,
            singleSpecs,
            link
        )
        // Zero or one offer row yields the single product; more rows yield one product per row,
        // each built from single.
        return if (all.count("tr[property=\"offers\"]") <= 1) listOf(single) else {
            val products = mutableListOf<Product>()
            // Header cells become (column index, title) pairs with blank titles skipped; headers
            // ["", "Color", "Size"] give (1, Color) and (2, Size), so each row's child(1) and
            // child(2) text fill those specs.
            val keys = all.select("table.grouped-items-table thead tr td").mapIndexedNotNull { i, e ->
                if (e.text().isBlank()) null else i to e.text()
            }
            all.select("tr[property=\"offers\"]").forEach { item ->
                val name = item.textFirst(":root div.variant-name-inner")
                val art = item.textFirst(":root td.variant-name div.hidden-xs span")
                val sku = item.textFirst(":root span[property=\"sku\"]")
                // The data-content attribute holds HTML markup, so it is parsed to read the img
                // src.
                val image = Util.parseHtml(item.selectFirst(":root img[data-content]")!!.attr("data-content")).selectFirst("img")!!.src()
                // Each variant gets its own copy of the specs map so that writing Артикул and
                // table columns does not alter singleSpecs or other variants.
                val product = single.copy(name = name, sku = sku, specs = singleSpecs.toMutableMap())
                // The variant image goes first in the list and duplicates are removed, keeping the
                // first occurrence.
                product.images =
                    mutableListOf(*product.images.split(";").toTypedArray()).apply { add(0, image) }.distinct()
                        .joinToString(";")
                product.specs["Артикул"] = art
                keys.forEach { (k, v) ->
                    product.specs[v] = item.child(k).text()
                }
                products += product
            }
            products.addParent()
        }
    }
}
