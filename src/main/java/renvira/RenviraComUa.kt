/*
 * Scrapes another shop's product pages into spreadsheets: main reads product links from a line
 * file, collects them on 12 threads with logging off and writes the results split into three
 * parts. category expands category pages, recursively, into product URLs for links. product turns
 * one cached page into a Product.
 */
package renvira

import util.Util
import util.Util.getCached
import util.Util.gget
import util.Util.textFirst
import util.Util.toMutableMap
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object RenviraComUa {
    @JvmStatic
    fun main(args: Array<String>) {
        val links = Util.readLines("ley")
        val collector = Collector { listOf(product(it)) }
        collector.threads(12)
        collector.log(false)
        Writer()
            .splitFilesIntoParts(3)
            .writeXlsx("renvira", collector.collectProductsAsync(links))
    }

    private fun links() = listOf(
        "https://renvira.com.ua/vse-dlya-bani-sauni/",
        "https://renvira.com.ua/opalennya/",
        "https://renvira.com.ua/vodonagrivachi/",
        "https://renvira.com.ua/pechi-ta-kamini/",
        "https://renvira.com.ua/santekhnika/",
        "https://renvira.com.ua/pobutova-tekhnika/",
        "https://renvira.com.ua/vse-dlya-sadu-gorodu/",
        "https://renvira.com.ua/elektroinstrumenti/"
    ).map(::category).flatten().distinct()

    private fun category(link: String): Collection<String> {
        val all = link.gget()
        // A page listing subcategories is descended into; otherwise its product pages are walked
        if (Util.exists(all, "div.col-md-9 > div.row div.bxr-element-desc a"))
            // Each subcategory is expanded by the same method, and URLs reached through more than
            // one subcategory are kept once.
            return all.select("div.col-md-9 > div.row div.bxr-element-desc a")
                .let { Util.href(it, "https://renvira.com.ua/") }
                .map(::category)
                .flatten()
                .distinct()

        val res = mutableListOf<String>()
        Util.print(link)

        for (i in 1..100) {
            Util.print(i)
            // Page 1 reuses the document fetched above; later pages append page=i to the category
            // URL, e.g. page=3.
            val page = if (i == 1) all else "${link}page=$i".gget()
            res.addAll(Util.href(page.select("div[itemprop=\"name\"] > a"), "https://renvira.com.ua/"))
            // Navigation is looked for on the first page, so a category without it reads only page
            // 1.
            if (!Util.exists(all, "div.navigation-pages > *")) break
            val element = page.select("div.navigation-pages > *").last()!!
            // The loop ends when the last navigation element is the current-page marker, meaning
            // the last page has been read; otherwise it stops after 100 pages.
            if (element.hasClass("nav-current-page")) break
        }
        return res
    }

    internal fun product(link: String): Product {
        val all = link.getCached()
        val nameFull = all.textFirst("h1[itemprop=\"name\"]")
        val category = all.select("div.bx-breadcrumb-item a").drop(1).joinToString("/") { it.text() }
        val imgs = all.select("div.ax-element-slider img").let { Util.src(it, "https://renvira.com.ua/") }.joinToString(";")
        val description = Util.htmlFirst(all, "div[data-tab=\"detail\"]", "")
        // Only the text before the first 'г' is kept; if there is no 'г', the whole text stays.
        val price = all.textFirst("span.bxr-market-current-price.bxr-format-price", "").substringBefore('г')
        val sku = all.textFirst("div.product-code > span", "")
        // A product counts as available unless an OutOfStock link is present, so a page with no
        // availability markup is available.
        val productAvailable = Util.exists(all, "link[itemprop=\"availability\"][href=\"https://schema.org/OutOfStock\"]")
            .not()
        // Rows with one cell are skipped because they have no value cell.
        val params = all.select("div[data-tab=\"props\"] tr")
            .filter { it.childrenSize() > 1 }
            .map { it.child(0).text() to it.child(1).text() }
            .toMutableMap()
        return Product(
            name = nameFull,
            category = category,
            images = imgs,
            description = description,
            price = price,
            discountPrice = "",
            sku = sku,
            "",
            available = productAvailable,
            specs = params,
            link = link
        )
    }
}
