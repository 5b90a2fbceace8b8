/*
 * Reads product page URLs from the "ek" lines source and builds a second list by rewriting the
 * Ukrainian-language "/uk/" prefix to the site root. Every page in both lists is scraped through a
 * Collector into two spreadsheets. product turns one cached page into a Product from schema.org
 * itemprop markup, breadcrumbs, gallery links and specification rows. links, marked unused and not
 * called from main, walks category listing pages to gather product URLs.
 */
package cylavia

import org.jsoup.nodes.Document
import util.Util.contentFirst
import util.Util.exists
import util.Util.getCached
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.print
import util.Util.readLines
import util.Util.textFirst
import util.Util.toMutableMap
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object EuroKaminComUa {
    @JvmStatic
    fun main(args: Array<String>) {
        val fileName = "ek"
        val links = readLines(fileName)
        // Only URLs containing the "/uk/" prefix change; any other URL passes through unchanged,
        // so the second workbook can repeat pages from the first.
        val linksRu = readLines(fileName).map { it.replace("https://euro-kamin.com.ua/uk/", "https://euro-kamin.com.ua/") }
        val writer = Writer()
        // Each page yields exactly one Product, wrapped in a list to fit the Collector's
        // list-returning callback.
        val collector = Collector{ listOf(product(it)) }
        writer.writeXlsx("kamin-ua", collector.collectProducts(links))
        writer.writeXlsx("kamin-ru", collector.collectProducts(linksRu))
    }

    private fun product(link: String): Product {
        val all: Document = link.getCached()
        val title = all.textFirst("p[itemprop=\"name\"]")
        // drop(1) skips the first breadcrumb link, so links Home, Stoves, Wood become
        // "Stoves/Wood".
        val breadcrumbs = all.select("ul.breadcrumb a").drop(1).joinToString("/") { it.text() }
        val images = all.select("div#additional a").joinToString(";") { it.href() }
        val description = all.htmlFirst("div[itemprop=\"description\"]")
        val price = all.contentFirst("meta[itemprop=\"price\"]", "")
        val model = all.textFirst("span[itemprop=\"model\"]", "")
        // <link itemprop="availability" href="https://schema.org/InStock" />
        val available = all.exists("link[itemprop=\"availability\"][href=\"https://schema.org/InStock\"]")
        // Rows with one child or fewer are dropped, so only rows that can hold both a name and a
        // value become map entries.
        val specs = all.select("div.specification__item").toList().filter { it.childrenSize() > 1 }.map {
            it.textFirst(":root div.specification__name", "").trim() to it.textFirst(":root div.specification__text").trim()
        }.toMutableMap()
        // Two Product slots are filled with empty strings because the page offers nothing for
        // them.
        return Product(title, breadcrumbs, images, description, price, "", model, "", available, specs, link)
    }

    @Suppress("unused")
    private fun links(): Collection<String> {
        val categories = listOf(
                "https://euro-kamin.com.ua/uk/shop/category/kaminnye-topki",
                "https://euro-kamin.com.ua/uk/shop/category/pechi",
                "https://euro-kamin.com.ua/uk/shop/category/biokaminy",
                "https://euro-kamin.com.ua/uk/shop/category/elektrokaminy",
                "https://euro-kamin.com.ua/uk/shop/category/reshetki",
                "https://euro-kamin.com.ua/uk/shop/category/aksessuary",
                "https://euro-kamin.com.ua/uk/shop/category/himiia",
                "https://euro-kamin.com.ua/uk/shop/category/dymohody")
        // Results from all categories are flattened and deduplicated, so a product listed in
        // several categories appears once.
        return categories.map { categoryUrl ->
            categoryUrl.print()
            val res = ArrayList<String>()
            // Paging stops at the first page with no "div.caption a" links, or after page 100 at
            // most.
            for (i in 1..100) {
                i.print()
                val all: Document = "$categoryUrl?page=$i".gget()
                if (all.exists("div.caption a")) {
                    res.addAll(all.select("div.caption a").href("https://euro-kamin.com.ua/"))
                } else {
                    break
                }
            }
            res
        }.flatten().distinct()
    }
}
