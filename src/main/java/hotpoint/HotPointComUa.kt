/*
 * Scrapes product pages from the hot-point.com.ua catalogue and writes them to Excel files. main
 * gathers product links, rewrites them to the chosen language path, parses each page concurrently
 * into a Product and writes the results in chunks. collectLinks walks each category's numbered
 * pages until one returns no links, then saves the list to ht.txt. collectProduct reads one page
 * into a single Product.
 */
package hotpoint

import util.Util
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

internal object HotPointComUa {

    @JvmStatic
    fun main(args: Array<String>) {
        var links = collectLinks()

        val ua = args.contains("ua")
        // With the "ua" argument, "/ru" is removed from links; otherwise it is added unless
        // already present, so ".ua/x" becomes ".ua/ru/x".
        links = if (ua)
            links.map { it.replace(".ua/ru", ".ua") }
        else
            links.map { if (it.contains(".ua/ru")) it else it.replace(".ua", ".ua/ru") }

        val collector = Collector { collectProduct(it) }
        val products = collector.collectProductsAsync(links)
        val writer = Writer()
        // Writes at most 2000 products per file, so 4500 products give hot-point-0, -1 and -2 with
        // 2000, 2000 and 500 rows.
        products.chunked(2000).forEachIndexed { i, part -> writer.writeXlsx(part, "hot-point-$i.xlsx") }
    }

    /** Список всех ссылок на товары; найденные ссылки также записываются в ht.txt. */
    private fun collectLinks(): Collection<String> {
        val links = mutableSetOf<String>()

        return with(Util) {
            val groupLinks = "https://hot-point.com.ua/catalog-tovarov/".gget()
                .select("ul.all_c__children > li a")
                .href()
                .distinctBy { it.substringBeforeLast('#') }.toMutableList()
            groupLinks += listOf(
                "https://hot-point.com.ua/perehodniki/latunnye-perehodniki/",
                "https://hot-point.com.ua/perehodniki/stalnye-perehodniki/",
                "https://hot-point.com.ua/perehodniki/universalnye-soedineniya-gebo/",
                "https://hot-point.com.ua/perehodniki/chugunnye-perehodniki/",
            )
            val found = groupLinks.map { groupLink ->
                for (page in 1..Int.MAX_VALUE) {
                    print("$groupLink $page")
                    val link = "$groupLink?page=$page"
                    val pageLinks = link.gget(true)
                        .select("div.caption a")
                        .href()
                    if (pageLinks.isEmpty()) break
                    links.addAll(pageLinks)
                }
                // Every group returns the same shared set, so flattening repeats it and distinct
                // removes the repeats after fragments are cut.
                return@map links
            }.flatten().map { it.substringBefore('#') }.distinct().filterNotBlank()
            writeFile(found, "ht.txt")
            found
        }
    }

    fun collectProduct(link: String): Collection<Product> {
        with(Util) {
            val doc = link.gget()
            val name = doc.textFirst("div > h1")

            val crumbs = doc.select("ul.breadcrumb a").eachText()
            val category = crumbs.joinToString("/")

            val description = doc.htmlFirst("div#tab-description", "")

            val specs = doc.select("div#tab-specification tbody tr")
                .map { it.child(0).text().trim() to it.child(1).text().trim() }
                .toMutableMap()
            // The list items are added after the table, so a key in both takes the list value.
            specs.putAll(doc.select("ul.list-unstyled li.small").map {
                val key = it.child(0).text().remove(':').trim()
                // An item with one child keeps the item's own text, so "<b>Brand:</b> X" gives
                // "Brand" to "X".
                val value = if (it.childrenSize() == 1) it.ownText() else it.child(1).text().trim()
                key to value
            })

            // Throws if the price block is missing; spaces are removed, so "1 250" becomes "1250".
            val price = doc.selectFirst("div.h2-price")!!.ownText().remove(' ')

            var images = doc.select("div.image-additional script").eachHtml()
                .map {
                    // The script holds escaped quotes, so the search includes the backslash before
                    // each quote.
                    it.substringAfter("data-zoom-image=\\\"")
                        .substringBefore("\\\"")
                }
            if (images.isEmpty()) {
                // Falls back to the first "image" value found in the page source.
                images = listOf(doc.html().substringAfter("\"image\":\"").substringBefore('"'))
            }

            // The SKU is the "Код товара" value with "-HP" appended, or empty when that key is
            // absent.
            val sku = specs["Код товара"]?.let { "$it-HP" } ?: ""

            val available = doc.textFirst("li.outstock").contains("На складе")

            return listOf(Product(name, category, images.joinToString(";"), description, price, "", sku, "", available, specs, link))
        }
    }
}
