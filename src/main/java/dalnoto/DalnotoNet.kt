/*
 * Scrapes a fixed set of dalnoto.net catalog categories and turns their product pages into a
 * spreadsheet. The main entry point gathers every product link first and saves that list with
 * Util.writeFile. It then passes the same list to a Collector, which calls product to parse each
 * page. Writer.writeXlsx writes the resulting records under the "dalnoto" name.
 */
package dalnoto

import util.Util
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object DalnotoNet {
    @JvmStatic
    fun main(args: Array<String>) {
        // The link list is saved before any product page is parsed, so the list is on disk even if
        // parsing fails later.
        links().also {
            Util.writeFile(it, "dalnoto")
        }.let {
            // The lambda wraps a single product result in a one-element list for the Collector.
            Writer.writeXlsx("dalnoto", Collector { listOf(product(it)) }.collectProducts(it))
        }
    }

    /**
     * Returns the product links from all categories in one list, with duplicates removed and
     * first-seen order kept, so a product listed in several categories is parsed only once.
     */
    private fun links() = with(Util) {
        listOf(
            "https://dalnoto.net/catalog/top",
            "https://dalnoto.net/catalog/dekorativni-topi",
            "https://dalnoto.net/catalog/clear-base-dalnoto",
            "https://dalnoto.net/catalog/cover-base",
            "https://dalnoto.net/catalog/cover-base-nude-n",
            "https://dalnoto.net/catalog/cover-base-opal",
            "https://dalnoto.net/catalog/cover-base-colored",
            "https://dalnoto.net/catalog/cover-base-hologram",
            "https://dalnoto.net/catalog/cover-base-potal",
            "https://dalnoto.net/catalog/cover-base-shimmer",
            "https://dalnoto.net/catalog/cover-base-pixie",
            "https://dalnoto.net/catalog/cover-base-neon",
            "https://dalnoto.net/catalog/cover-base-candy",
            "https://dalnoto.net/catalog/cover-base-flash",
            "https://dalnoto.net/catalog/cover-base-wine",
            "https://dalnoto.net/catalog/cover-base-opal-newww",
            "https://dalnoto.net/catalog/cover-base-shimmer-newww",
            "https://dalnoto.net/catalog/color-dalnoto",
            "https://dalnoto.net/catalog/water-acrygel",
            "https://dalnoto.net/catalog/water-acrygel-nude",
            "https://dalnoto.net/catalog/water-acrygel-neon",
            "https://dalnoto.net/catalog/builder-gel",
            "https://dalnoto.net/catalog/builder-gel-flash",
            "https://dalnoto.net/catalog/poly-gel",
            "https://dalnoto.net/catalog/flash-fire",
            "https://dalnoto.net/catalog/confetti-glitter-dalnoto",
            "https://dalnoto.net/catalog/ridini",
            "https://dalnoto.net/catalog/formi-dlya-naroschuvannya",
            "https://dalnoto.net/catalog/penzli",
            "https://dalnoto.net/catalog/instrument",
            "https://dalnoto.net/catalog/kraft-paketi",
            "https://dalnoto.net/catalog/metalevi-osnovi-ta-zminni-fajli",
            "https://dalnoto.net/catalog/svichki",
        ).map { category ->
            val res = mutableListOf<String>()
            Util.print(category)
            // walk catalog pages until one has no product links
            for (i in 1..300) {
                Util.print(i)
                // Page 1 is the bare category URL and later pages add "/page-N", so a category
                // with 12 product pages is fetched as category, category/page-2, and so on up to
                // page-12.
                Util.connect(if (i == 1) category else "$category/page-$i")
                    .ignoreHttpErrors(true)
                    .gget()
                    .apply {
                        // The first page with no matching links ends this category early,
                        // returning what was gathered so far. At most 300 pages are read per
                        // category.
                        if (!exists("div.product_item > div > div > div > a.product_preview__name_link"))
                            return@map res
                    }
                    .select("div.product_item > div > div > div > a.product_preview__name_link")
                    .let {
                        // Relative hrefs are resolved against the site root.
                        res.addAll(it.href("https://dalnoto.net/"))
                    }
            }
            res
        }.flatten().distinct()
    }

    /**
     * Builds one Product from a single page. Selectors that find nothing give an empty string,
     * except the title, which has no fallback.
     */
    internal fun product(link: String) =
        with(Util) {
            val all = link.gget()
            // The breadcrumb path skips its first link. Images are joined with ";". Availability
            // is true only when the meta content is exactly "in stock".
            Product(
                all.textFirst("h1.header_product__title"),
                all.select("ol.breadcrumbs a")
                    .drop(1)
                    .joinToString("/") { it.text() },
                all.select("a[data-zoom-href]")
                    .attrWithPrefix("data-zoom-href", "https://dalnoto.net/")
                    .joinToString(";"),
                all.htmlFirst("div[itemprop=\"description\"]", ""),
                all.contentFirst("meta[property=\"product:price:amount\"]", ""),
                "",
                all.textFirst("span.sku_nubmer", ""),
                "",
                all.exists("meta[property=\"product:availability\"][content=\"in stock\"]"),
                LinkedHashMap(),
                link,
            )
        }
}
