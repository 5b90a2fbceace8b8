/*
 * Scrapes one shop's product pages into a spreadsheet: main reads product links from a line file,
 * passes each to product through a Collector and writes the list with Writer.writeXlsx. links
 * gathers product URLs from three category listings.
 */
package ixritix

import util.Util
import util.Util.getCached
import util.Util.gget
import util.Util.ownTextFirst
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object IxritixComUa {
    @JvmStatic
    fun main(args: Array<String>) {
        val links = Util.readLines("sf")
        Writer.writeXlsx("ixritix", Collector { listOf(product(it)) }.collectProducts(links))
    }

    internal fun product(link: String): Product {
        val all = link.getCached()
        val specs = mutableMapOf<String, String>()

        // Each feature row gives a spec, with its first cell as the key and its second cell as the
        // value.
        specs.putAll(all.select("tr.product-features__row").map { it.child(0).text() to it.child(1).text() })
        (all.selectFirst("div[data-content-id^=\"opisanie\"]")
            ?: all.selectFirst("div[itemprop=\"description\"]"))?.apply {
            // Description table rows are added after the feature rows, so a duplicate key takes
            // the description's value. Rows with one cell are skipped because child(1) would not
            // exist.
            specs.putAll(
                select(":root table tbody tr")
                    .filter { it.childrenSize() > 1 }
                    .map { it.child(0).text().trim() to it.child(1).text() })
        }

        // Category drops the first breadcrumb and joins the rest with '/', e.g. Home, Tools,
        // Drills gives Tools/Drills. The sku keeps the text after the first ':'; with no colon the
        // whole text is kept.
        return Product(
            name = all.textFirst("h1.product-title"),
            category = all.select("div.breadcrumbs-i a").drop(1).joinToString("/") { it.text() },
            images = all.select("li.gallery__item > span")
                .let { Util.attrWithPrefix(it, "data-href", "https://ixritix.com.ua/") }
                .joinToString(";"),
            description = Util.htmlFirst(all, "div[data-content-id^=\"opisanie\"]") {
                // Used only when no opisanie block exists.
                Util.htmlFirst(all, "div[itemprop=\"description\"]", "")
            },
            price = Util.contentFirst(all, "meta[property=\"product:price:amount\"]", ""),
            discountPrice = "",
            sku = all.ownTextFirst("div.product-header__code").substringAfter(':').trim(),
            "",
            available = Util.exists(all, "meta[property=\"product:availability\"][content=\"instock\"]"),
            specs = specs,
            link = link
        )
    }

    /**
     * URLs found in more than one category are kept once.
     */
    private fun links() = listOf(
        "https://ixritix.com.ua/electronics/",
        "https://ixritix.com.ua/odyag-ta-vzuttya/",
        "https://ixritix.com.ua/santekhnika/"
    ).map {
        buildList {
            // Each category reads up to 350 pages, and pages after the first add
            // "filter/page=i/". HTTP errors are ignored, so an error page is parsed, has no cards
            // and ends the loop like a page past the end.
            for (i in 1..350) {
                val all = it.let { url ->
                    if (i == 1) url else "${url}filter/page=$i/"
                }.let(Util::connect).ignoreHttpErrors(true)
                    .gget()
                // A page with no card titles ends this category's loop.
                if (!Util.exists(all, "div.catalogCard-title > a")) break
                addAll(
                    Util.href(
                        all.select("div.catalogCard-title > a"),
                        "https://ixritix.com.ua/"
                    )
                )
            }
        }
    }.flatten().distinct()
}
