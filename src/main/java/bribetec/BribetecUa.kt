/*
 * Scrapes product pages from one shop site into spreadsheet rows. `main` reads product links from
 * the "kaw" line list and hands each to `product` through a `Collector`. It then writes the
 * collected `Product` list to an xlsx named "bribetec". `links` and `category` gather product
 * links a different way, by walking the site's category tree from three root categories.
 */
package bribetec

import util.Util.exists
import util.Util.getCached
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.readLines
import util.Util.src
import util.Util.textFirst
import util.Util.toMutableMap
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object BribetecUa {

    @JvmStatic
    fun main(args: Array<String>) {
        val collector = Collector { link: String -> listOf(product(link)) }
        Writer.writeXlsx(collector.collectProducts(readLines("kaw")), "bribetec")
    }

    private fun links(): Collection<String> {
        val categories = arrayOf(
            "https://bribetec.ua/ua/kaminy-i-pechi/",
            "https://bribetec.ua/ua/aksesuary/",
            "https://bribetec.ua/ua/reshitky/"
        )
        // Each root category is expanded recursively, and `distinct` drops products that appear
        // under more than one subcategory.
        return categories.flatMap(BribetecUa::category).distinct()
    }

    private fun category(link: String): Collection<String> {
        val all = link.gget()
        // Leaf category: walk its pages until one repeats already collected links
        if (!all.exists("div.categories_slider a")) {
            val res = mutableListOf<String>()
            for (i in (1..100)) {
                val elements = "${link}page:$i/"
                    .gget()
                    .select("div[itemprop=\"offers\"] a")
                val pageLinks = elements.href("https://bribetec.ua/")
                // The check runs before the append, so the links of a repeated page are not added.
                // An empty page overlaps nothing, so it does not stop the walk; only the 100-page
                // cap does.
                if (pageLinks.any(res::contains)) {
                    break
                }
                res += pageLinks
            }
            return res
        }
        // A category with a subcategory slider recurses into every slider link, so nesting of any
        // depth ends at leaf categories.
        return all.select("div.categories_slider a")
            .href("https://bribetec.ua/")
            .flatMap(BribetecUa::category)
    }

    fun product(link: String): Product {

        val all = link.getCached()
        val name = all.textFirst("span.headline_1")
        // Drops the first and last breadcrumbs, so crumbs A, B, C, D give the group "B/C".
        val group = all.select("nav.breadcrumbs a")
            .drop(1)
            .dropLast(1)
            .joinToString("/") { it.text() }
        val images = all.select("div.big_slider div.swiper-slide > img")
            .joinToString(";") { it.src() }
        val desc = all.htmlFirst("section#tab_description", "")
        val price = all.textFirst(
            "div.cat_details-description figure.product_item div.product_price b",
            ""
        )
        // Keeps the text after the first colon, so "Код: 123" becomes "123".
        val sku = all.textFirst("span.cat_details-code")
            .substringAfter(':')
            .trim()
        val available = all.exists("span.cat_details-available")

        // Only list items with at least two children count, with child 0 as the spec name and
        // child 1 as its value.
        val specs = all.select("div.details_spec li")
            .filter { it.childrenSize() > 1 }
            .map { li ->
                li.child(0).text() to li.child(1).text()
            }
            .toMutableMap()
            .apply {
                // This key is always written, as an empty string when the icon is absent, and it
                // replaces any scraped spec with the same name.
                this["Клас енергоефективності"] = all.textFirst(
                    "span.energy_saving-icon", ""
                )
            }
        return Product(
            name,
            group,
            images,
            desc,
            price,
            "",
            sku,
            "",
            available,
            specs,
            link
        )
    }
}
