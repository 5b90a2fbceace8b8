/*
 * Scrapes the welretor.com.ua catalogue into an XML file. main passes the product links from
 * links() to a Collector. The Collector's lambda builds one Product per link through product(),
 * and Writer writes the collected products to tehno.xml. links() expands each start category
 * through category(), which recurses into subcategories and otherwise pages through the product
 * listings.
 */
package welretor

import util.Util.connect
import util.Util.contentFirst
import util.Util.exists
import util.Util.filterNotBlank
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.print
import util.Util.textFirst
import util.Util.toMutableMap
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object WelretorComUa {
    @JvmStatic
    fun main(args: Array<String>) {
        // The labelled lambda returns its list explicitly, and each link yields a list holding
        // exactly one Product.
        val collector = Collector label@ { link: String ->
            val res = arrayListOf<Product>()
            res.add(product(link))
            return@label res
        }
        Writer().writeXml(collector.collectProducts(links()), "tehno.xml")
    }

    private fun category(link: String): Collection<String> {
        val page = link.gget()
        // A page with subcategory links is treated as a branch, so its product links come only
        // from recursing into each subcategory and not from its own listing.
        if (page.exists("div.subcategory > a")) {
            val subcategories = page.select("div.subcategory > a")
            return subcategories.href().map{category(it)}.flatten()
        }
        val res = arrayListOf<String>()
        print(link)
        // Pages are requested as "?page=1" up to "?page=100", and the first page without product
        // links ends the loop. For example, if pages 1 to 3 list products, page 4 stops it.
        // ignoreHttpErrors keeps an error status from throwing, so such a page also ends the loop.
        for (i in 1..100) {
            print(i)
            val page = "$link?page=$i".connect().ignoreHttpErrors(true).gget()
            if (!page.exists("div.product-name > a")) break
            res.addAll(page.select("div.product-name > a").href("https://welretor.com.ua/"))
        }
        return res
    }
    private fun links(): Collection<String> {
        val links = arrayOf("https://welretor.com.ua/category_25",
"https://welretor.com.ua/category_17",
"https://welretor.com.ua/category_99",
"https://welretor.com.ua/category_33",
"https://welretor.com.ua/category_20",
"https://welretor.com.ua/klimaticheskaya-tehnika",
"https://welretor.com.ua/category_59",
"https://welretor.com.ua/category_25",
"https://welretor.com.ua/category_17",
"https://welretor.com.ua/category_99",
"https://welretor.com.ua/category_33",
"https://welretor.com.ua/category_20",
"https://welretor.com.ua/klimaticheskaya-tehnika",
"https://welretor.com.ua/category_59",
"https://welretor.com.ua/category_25",
"https://welretor.com.ua/category_17",
"https://welretor.com.ua/category_99",
"https://welretor.com.ua/category_33",
"https://welretor.com.ua/category_20",
"https://welretor.com.ua/klimaticheskaya-tehnika",
"https://welretor.com.ua/category_59"
        )
        // distinct() keeps one copy of each product link, since the array lists every category
        // three times.
        return links.map{ category(it) }.flatten().distinct()
    }
    fun product(link: String): Product {
        val doc = link.gget()
        // A linked set keeps the main image first and drops any additional image equal to one
        // already added.
        val images = linkedSetOf<String>()
        doc.selectFirst("div#image-box a")?.href()?.let{images.add(it)}
        images.addAll(doc.select("div.image-additional a").href())
        val specsElms = doc.select("table.specifications__table tbody tr")
        // Rows with fewer than two cells are skipped, and a title such as "Вес;" is trimmed to
        // "Вес".
        val specs = specsElms.filter { it.childrenSize() > 1 }.map {
            val title = it.child(0).text().trim(';', ' ')
            val value = it.child(1).text()
            title to value.trim()
        }.toMutableMap()
        // Replaces any table row with the same title by the brand text.
        specs["Производитель"] = doc.textFirst("span[itemprop=\"brand\"]", "")
        // Breadcrumb texts are joined with "/" after blank ones are dropped. The availability flag
        // is true only when an InStock availability link is present.
        return Product(
                doc.textFirst("h1[itemprop=\"name\"]"),
                doc.select("ul.breadcrumb a").eachText().filterNotBlank().joinToString("/"),
                images.joinToString(";"),
                doc.htmlFirst("div[itemprop=\"description\"]", ""),
                doc.contentFirst("meta[itemprop=\"price\"]", ""),
                "",
                doc.textFirst("span[itemprop=\"model\"]"),
                "",
                doc.exists("link[itemprop=\"availability\"][href=\"http://schema.org/InStock\"]"),
                specs, link)
    }
}
