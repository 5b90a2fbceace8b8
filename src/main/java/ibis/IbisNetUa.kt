/*
 * Console scraper for an online shop that gathers product page links, fetches each product and
 * writes the results as XML or XLSX files. main picks the mode: with "xml" as the first argument
 * it takes links from a file or from every listed category and writes XML; otherwise it asks for a
 * language and a command, then writes spreadsheets. The write lambdas switch each link to the
 * Russian or Ukrainian form with getRu or getUa. They then hand the links to a Collector that
 * calls collectProducts. Every product-collecting call shares the collected list under its lock,
 * so each variant group is produced once per run.
 */
package ibis

import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess
import org.jsoup.nodes.Document
import util.Util
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object IbisNetUa {
    private fun saveUa() {
    }

    private val ua = ConcurrentHashMap<String, Pair<String, String>>()

    /**
     * Prints the menu and reads one command from stdin. "search" and "sku" share a branch that
     * URL-encodes the query. Any other input ends the process with exit status 2.
     */
    private fun getLinks(): Collection<String> {
        println("Enter command\n" +
                "category - ссылка на категорию\n" +
                "search - поиск по артикулу или ключевым словам\n" +
                "file - список ссылок из файла\n" +
                "all - все товары")

        return when (readln()) {
            "file" -> {
                println("Enter file name")
                Util.readLines(readln())
            }
            "all" -> collectAllLinks()
            "search", "sku" -> {
                println("Enter Search string")
                val search = URLEncoder.encode(readLine()!!, "utf8")
                collectSearch(search)
            }
            "category" -> {
                println("Enter link")
                collectLinks(readLine()!!)
            }
            else -> {
                println("Unknown command"); exitProcess(2)
            }
        }
    }

    private fun getUa(list: Collection<String>): Collection<String> {
        return list.map {
            if (it.contains(".ua/ua/")) it
            else it.replace(".ua/", ".ua/ua/")
        }
    }

    /**
     * Inverse of getUa: strips "/ua/" from links that have it and leaves the rest as they are.
     */
    private fun getRu(list: Collection<String>): Collection<String> {
        return list.map {
            if (it.contains(".ua/ua/")) it.replace(".ua/ua/", ".ua/")
            else it
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val links = ArrayList<String>()
        var lang = ""
        // start and writeFunction are vals assigned exactly once in each branch below.
        val start: Long
        val writeFunction: (Collection<String>, String) -> Unit

        if (args.isNotEmpty() && args[0] == "xml") {
            start = System.currentTimeMillis()
            if (args.getOrNull(1) == "file")
                links.addAll(Util.readLines("ibis-links"))
            else {
                links.addAll(collectAllLinks())
                Util.writeFile(links, "ibis-links.txt")
            }
            writeFunction = writeXml
        } else {
            println("Выберите язык: ru, ua, both (оба)")
            // Lowercased so it matches the "ua", "ru" and "both" checks in writeExcel. In xml mode
            // lang stays empty.
            lang = Collector.handleLanguage().toString().lowercase(Locale.ROOT)
            start = System.currentTimeMillis()
            links.addAll(getLinks())
            writeFunction = writeExcel
        }

        Util.print("Найдено ссылок на товары: " + links.size)
        // Only link collection is timed; products are fetched later inside writeFunction. For
        // example, 3725 s gives 1 hour, 2 minutes and 5 seconds.
        val elapsed = (System.currentTimeMillis() - start) / 1000
        val hours = elapsed / 3600
        val minutes = elapsed % 3600 / 60
        val seconds = elapsed % 60

        println("Парсинг занял : $hours часов, $minutes минут и $seconds секунд, запись...")

        writeFunction(links, lang)

        println("Нажмите любую кнопку для завершения.")
        readln()
    }

    /**
     * Links are put in Russian form, deduplicated and cut at the first ';', so a ';'-joined entry
     * keeps only its first link.
     */
    private val writeXml: (Collection<String>, String) -> Unit = { links, lang ->
        val collector = Collector { collectProducts(it) }

        val items = collector.collectProductsAsync(getRu(links)
                .distinct()
                .map { it.substringBefore(';') })

        Writer().also {
            it.offerID { p -> p.sku }
            // Groups by the second category segment: "A/B/C" gives "B". A path without '/' keeps
            // the whole string, and a blank result goes to "ibis/empty.xml".
            items.groupBy { p -> p.category.substringAfter('/').substringBefore('/') }.forEach { (name, list) ->
                val name = if (name.isBlank()) "empty" else name
                it.writeXml("ibis/$name.xml", list, arrayOf("name_ua", "description_ua"), true)
            }
        }
    }

    /**
     * Runs the collector on 3 threads. Each language is written twice: once as one named workbook,
     * then again split into files per category.
     */
    private val writeExcel: (Collection<String>, String) -> Unit = { links, lang ->

        val collector = Collector { collectProducts(it) }

        collector.threads(3)

        Writer().also { writer ->
            writer.skipColumns(arrayOf("main image"))
            // Target folders for the per-category files named "ua/..." and "ru/..." below.
            File("ua").mkdirs()
            File("ru").mkdirs()
            writer.splitFilesByCount(7500)

            if (lang == "ua") {
                val products = collector.collectProductsAsync(getUa(links))
                writer.writeXlsx(products, fileName = "ibis-ua")
                writer.splitFilesBy { _, items ->
                    items.groupBy { "ua/" + it.category.split('/').let { it.getOrNull(2) ?: it.getOrNull(1) ?: it.getOrNull(0) } }
                }
                writer.writeXlsx(products)
                // Restores the default split so a later write is not grouped by category.
                writer.splitFilesBy = writer.defaultSplitFiles
            }

            if (lang == "ru") {
                val products = collector.collectProductsAsync(getRu(links))
                writer.writeXlsx(products, fileName = "ibis-ru")
                writer.splitFilesBy { _, items ->
                    items.groupBy { "ru/" + it.category.split('/').let { it.getOrNull(2) ?: it.getOrNull(1) ?: it.getOrNull(0) } }
                }
                writer.writeXlsx(products)
                writer.splitFilesBy = writer.defaultSplitFiles
            }

            if (lang == "both") {
                var products: Collection<Product> = collector.collectProductsAsync(getUa(links))
                writer.writeXlsx(products, fileName = "ibis-ua")
                writer.splitFilesBy { _, it -> it.groupBy { "ua/" + it.category.split('/').let { it.getOrNull(2) ?: it.getOrNull(1) ?: it.getOrNull(0) } } }
                writer.writeXlsx(products)
                writer.splitFilesBy = writer.defaultSplitFiles
                // The collected list still holds the Ukrainian links from above, and the check in
                // collectProducts compares exact strings.
                products = collector.collectProducts(getRu(links))
                writer.writeXlsx(products, fileName = "ibis-ru")
                writer.splitFilesBy { _, it -> it.groupBy { "ru/" + it.category.split('/').let { it.getOrNull(2) ?: it.getOrNull(1) ?: it.getOrNull(0) } } }
                writer.writeXlsx(products)
            }
        }
    }

    /**
     * Every link handled so far, shared across collector threads and guarded by
     * synchronized(collected). It is never cleared, so a link seen once is skipped for the rest of
     * the process.
     */
    private val collected = ArrayList<String>()

    /**
     * Fetches the page once and looks for a model table or a product list on it. When either is
     * found, the linked pages become the variant group, with the list taking precedence. Returns
     * an empty list if the group was already handled.
     */
    private fun collectProducts(link: String): Collection<Product> {
        val products = ArrayList<Product>()
        val first = Util.gget(Util.defaultUserAgent(Util.connect(link)), false, true, 300)

        var links: List<String> = listOf(link)

        if (Util.exists(first, "div.pi_panes div.pi_models_wrp > table.pi_models a.imgwrp")) {
            links = Util.href(first.select("div.pi_panes div.pi_models_wrp > table.pi_models a.pi_model_name"), "https://ibis.net.ua")
        }
        if (Util.exists(first, "div.row div.product_brief_wrp a.pb_product_name")) {
            links = Util.href(first.select("div.row div.product_brief_wrp a.pb_product_name"), "https://ibis.net.ua")
        }
        links = links.distinct()

        // Any variant already in collected means this group was handled from another page, so
        // nothing is returned and no product is written twice. The check and the marking are one
        // step under the lock, before the variant pages are fetched, so a parallel or later call
        // reaching a sibling page hits the check.
        synchronized(collected) {
            if (links.any { collected.contains(it) }) return products
            collected.addAll(links)
        }

        Util.print((if (Util.moreOne(links)) "Many" else "One") + " $links")
        // The page already fetched is reused for the link itself. Other variants are fetched
        // fresh. A single-item group is built from the first page only.
        products.addAll(
                if (Util.moreOne(links)) links.map { if (it == link) collectProductSingle(it, first) else collectProductSingle(it) }
                else listOf(collectProductSingle(link, first))
        )
        Util.addParent(products)

        if (Util.moreOne(products)) {
            // specs whose values differ between variants are moved under a "Mod-" key
            val specs = products.flatMap { it.specs.entries }.groupBy({ it.key }, { it.value }).mapValues { it.value.toMutableSet() }
            // Example: two variants whose "Колір" values are red and blue form a two-value set, so
            // both end up under "Mod-Колір". "name_ua" is removed and put back under its own key.
            // A spec with one shared value stays as it is.
            specs.filterValues { Util.moreOne(it) }
                    .keys
                    .forEach { key ->
                        products.forEach { product ->
                            product.specs.remove(key)?.let { value ->
                                if (key == "name_ua") product.specs[key] = value
                                else product.specs["Mod-$key"] = value
                            }
                        }
                    }
        }

        return products
    }

    private fun collectProductSingle(link: String): Product {
        return collectProductSingle(link, Util.gget(Util.defaultUserAgent(Util.connect(link)), false, true, 300))
    }

    /**
     * Builds one Product from the document and edits the document in place by removing nodes
     * before reading text, so the same Document must not be parsed again afterwards.
     */
    private fun collectProductSingle(link: String, all: Document): Product {
        synchronized(collected) { collected.add(link) }
        Util.print("Single $link")
        // Gallery links are used first; the main image wrapper is the fallback. The set drops
        // duplicate URLs.
        val images = Util.href(all.select("div.lst > a"), "https://ibis.net.ua").toMutableSet()
        if (images.isEmpty()) images.addAll(Util.href(all.select("div.pi_imgwrp > a"), "https://ibis.net.ua"))
        val prices = linkedSetOf<Float>()
        all.selectFirst("div.pi_pak_content")?.remove()
        if (Util.exists(all, "div.product_info_header div.pb_price")) {
            // The small and icon children are removed so the block text is just the number. Text
            // that still fails toFloatOrNull is dropped.
            all.selectFirst("div.product_info_header div.pb_price > small")?.remove()
            all.selectFirst("div.product_info_header div.pb_price > span.estimated-price-icon")?.remove()
            Util.remove(Util.textFirst(all, "div.product_info_header div.pb_price"), "\n").toFloatOrNull()?.also { prices.add(it) }
        }
        if (Util.exists(all, "div.product_info_header div.pb_oldprice")) {
            all.selectFirst("div.product_info_header div.pb_oldprice > small")?.remove()
            all.selectFirst("div.product_info_header div.pb_oldprice > span.estimated-price-icon")?.remove()
            Util.remove(Util.textFirst(all, "div.product_info_header div.pb_oldprice"), "\n").toFloatOrNull()?.also { prices.add(it) }
        }
        // With no readable price, both the max and min prices become "0.0".
        if (prices.isEmpty()) prices.add(0F)
        // Only rows with at least two cells are used. The key is trimmed of colons and spaces, so
        // "Вага:" becomes "Вага".
        val specs = Util.toMutableMap(all.select("table.prod_extra_table tr").toList().filter { it.childrenSize() > 1 }
                .map {
                    it.child(0).text().trim(':', ' ') to it.child(1).text().trim()
                })
        // With an old price of 120 and a current price of 100, the first price field gets "120.0"
        // and the second gets "100.0". Elvis binds tighter than ==, so a missing availability link
        // compares "" and gives false.
        return Product(
                Util.textFirst(all, "h1[itemprop=\"name\"]"),
                all.select("div.path > span > a.path_cat_link")
                        .toList().joinToString("/") { it.text() },
                images.joinToString(";"),
                (Util.htmlFirst(all, "span[itemprop=\"description\"]", "")
                        + Util.htmlFirst(all, "span.pp_tab_pane_sizeinfo div.pi_panes", "")),
                prices.maxOrNull().toString(),
                prices.minOrNull().toString(),
                Util.ownTextFirst(all, "div.product_code").trim(),
                "",
                all.selectFirst("link[itemprop=\"availability\"]")?.let { Util.href(it) }
                        ?: "" == "https://schema.org/InStock",
                specs,
                link
        )
    }

    private fun collectAllLinks(): Collection<String> {
        val categories = listOf(
                "https://ibis.net.ua/ua/products/rybolovnye-tovary",
                "https://ibis.net.ua/ua/products/ohota-i-oruzhie",
                "https://ibis.net.ua/ua/products/optika",
                "https://ibis.net.ua/ua/products/nozhi",
                "https://ibis.net.ua/ua/products/odezhda-i-ekiperovka",
                "https://ibis.net.ua/ua/products/snaryazhenie-i-turizm",
                "https://ibis.net.ua/ua/products/podarochnaja-i-suvenirnaja-produkcija",
        )
        // Links are merged across all seven categories, deduplicated and saved to ibis-links.txt
        // before returning.
        val list = categories.map { collectLinks(it) }.flatten().distinct()
        Util.writeFile(list, "ibis-links.txt")
        return list
    }

    private fun collectSearch(request: String): Collection<String> {
        val list = ArrayList<String>()

        // Walks result pages 1 to 200 and stops at the first page without product names.
        // Duplicates are not removed here.
        for (i in 1..200) {
            // With ignoreHttpErrors, an error status yields a parsed page with no products instead
            // of an exception, which ends the loop.
            val con = Util.connect("https://ibis.net.ua/ua/search/?searchstring=$request&page=$i").ignoreHttpErrors(true)
            val page = Util.gget(con, doNotRetryOn404 = true)
            if (!Util.exists(page, "a.pb_product_name")) break
            list.addAll(Util.href(page.select("a.pb_product_name"), "https://ibis.net.ua"))
        }

        return list
    }

    private fun collectLinks(category: String): Collection<String> {
        val list = ArrayList<String>()
        // Pages go 20 products at a time, so offsets run from 0 to 21800. The loop stops at the
        // first page without product images.
        for (i in 0..1090) {
            Util.print("$category ${i + 1}")
            val con = Util.connect(category + "/offset" + i * 20).ignoreHttpErrors(true)
            val all = Util.gget(con, doNotRetryOn404 = true)
            if (!Util.exists(all, "form.product_brief_table > a.pb_imgwrp")) break
            list.addAll(Util.href(all.select("form.product_brief_table > a.pb_imgwrp"), "https://ibis.net.ua"))
        }
        return list
    }

    /**
     * Holds the ';'-joined variant lists built by collectChildren; the copy-on-write list allows
     * concurrent adds and scans.
     */
    private val exists = CopyOnWriteArrayList<String>()
    /**
     * Skips a link that any stored entry contains as a substring. Otherwise it fetches the page,
     * retrying once after 1.5 s and dropping the link on a second failure. It returns the page's
     * variant links joined with ';', or the link itself.
     */
    private fun Collection<String>.collectChildren(): List<String> {
        return mapNotNull {
            Util.print("Children $it")
            if (exists.any { exist -> exist.contains(it) }) {
                Util.print("$it exists")
                return@mapNotNull null
            }
            val all = try {
                Util.gget(it, true)
            } catch (e: Exception) {
                Thread.sleep(1500)
                try {
                    Util.gget(it, true)
                } catch (e: Exception) {
                    return@mapNotNull null
                }

            }
            val res = if (Util.exists(all, "div.pb_right_side > a.pb_product_name"))
                Util.href(all.select("div.pb_right_side > a.pb_product_name"), "https://ibis.net.ua") else listOf(it)
            res.joinToString(";").also { joined -> exists.add(joined) }
        }.toMutableList()
    }
}
