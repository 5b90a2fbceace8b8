/*
 * Scrapes product data from one online catalog and exports it to a spreadsheet. main first gathers
 * product links live from category listing pages and saves them to art.txt. It then gives
 * Collector a lambda that turns each link into a one-element list holding the Product built by
 * product. Writer saves the result under the name art. product reads pages through Util.getCached,
 * while links fetches fresh ones.
 */
package norvavan

import util.Util
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object ArtInDetailPro {

    @JvmStatic
    fun main(args: Array<String>) {
        val links = links()
        Util.writeFile(links, "art.txt")
        val products = Collector { listOf(product(it)) }.collectProducts(links)
        Writer.writeXlsx("art", products)
    }

    fun product(link: String): Product {
        val all = Util.getCached(link)
        val specs = mutableMapOf<String, String>()
        // Each feature row's first cell becomes the key and its second cell the value, so a
        // repeated key keeps the last row's value.
        specs.putAll(all.select("tr.product-features__row").map { it.child(0).text() to it.child(1).text() })
        // The category joins breadcrumb link texts after dropping the first link, for example
        // "A/B". The sku is the text after the first colon, trimmed.
        return Product(
            name = Util.textFirst(all, "h1.product-title"),
            category = all.select("div.breadcrumbs-i a")
                .drop(1)
                .joinToString(separator = "/") { it.text() },
            images = Util.attrWithPrefix(all.select("li.gallery__item > span"), "data-href", "https://art-in-detail.pro/").joinToString(separator = ";"),
            description = Util.htmlFirst(all, "div[data-content-id^=\"opisanie\"]") { Util.htmlFirst(all, "div[itemprop=\"description\"]", "") },
            price = Util.contentFirst(all, "meta[property=\"product:price:amount\"]", ""),
            discountPrice = "",
            sku = Util.ownTextFirst(all, "div.product-header__code").substringAfter(':').trim(),
            barcode = "",
            available = Util.exists(all, "meta[property=\"product:availability\"][content=\"instock\"]"),
            specs = specs,
            link = link
        )
    }

    private fun links(): Collection<String> {
        // Each category is read for at most 350 pages, and distinct() removes links repeated
        // across categories while keeping first-seen order.
        return arrayOf(
            "https://art-in-detail.pro/bazi/",
            "https://art-in-detail.pro/topi/",
            "https://art-in-detail.pro/gel-laki/",
            "https://art-in-detail.pro/flower-gel/",
            "https://art-in-detail.pro/geli/",
            "https://art-in-detail.pro/acryl-gel/",
            "https://art-in-detail.pro/gel-farbi/",
            "https://art-in-detail.pro/geli-dlya-dizayniv/",
            "https://art-in-detail.pro/ridini/",
            "https://art-in-detail.pro/dekor/",
            "https://art-in-detail.pro/pilki/"
        ).map { base ->
            val res = mutableListOf<String>()
            // Walk catalog pages until one has no product cards
            for (i in 1 until 351) {
                // Page 1 is the base URL and later pages add "filter/page=N/", such as base +
                // "filter/page=2/". An HTTP error status is not thrown as an exception, so an
                // error page with no cards ends the loop.
                val connection = Util.connect(if (i == 1) base else base + "filter/page=" + i + '/').ignoreHttpErrors(true)
                val all = Util.gget(connection)
                if (!Util.exists(all, "div.catalogCard-title > a")) {
                    break
                }
                res += Util.href(all.select("div.catalogCard-title > a"), "https://art-in-detail.pro/")
            }
            res
        }.flatten().distinct()
    }
}
