/*
 * Scrapes product pages from a web shop into an XLSX workbook named "beltavex". main reads a
 * command from standard input and builds a list of product links, either from one category URL the
 * user types or from a fixed set of category URLs. The links go to a Collector built around
 * product, and the collected results go to Writer. product expands a page into its variant pages
 * when it lists any, and single parses one page into a Product. category walks a category's
 * pagination pages and gathers the product links.
 */
package beltavex

import util.Util
import util.Util.addCookies
import util.Util.addParent
import util.Util.contentFirst
import util.Util.exists
import util.Util.getCached
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.remove
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer
import kotlin.system.exitProcess

object BeltavexCom {
    @JvmStatic
    fun main(args: Array<String>) {
        println("Язык без куки - украинский")
        println("Для выбора языка:")
        println("1) Зайти на сайт")
        println("2) Поменять язык")
        println("3) Скопировать куки в файл cookies.json")
        println()
        println("category - Для парсинга по категории")
        println("all - Весь сайт")
        // Any input other than "category" or "all" exits with status 1. For "all", each category's
        // links are concatenated, so a product listed in two categories appears twice.
        val list = when (readln()) {
            "category" -> {
                println("Введите ссылку на категорию")
                category(readln())
            }
            "all" -> listOf(
                "https://beltavex.com/uk/c11-detskie-avtokresla.html",
                "https://beltavex.com/uk/c7-kolyaski.html",
                "https://beltavex.com/uk/c10-aksessuary.html",
                "https://beltavex.com/uk/c57-detskaya-mebel.html",
                "https://beltavex.com/uk/cgigiena.html",
                "https://beltavex.com/uk/c58-detskiy-transport.html",
                "https://beltavex.com/uk/cdlya-puteshestviy.html",
                "https://beltavex.com/uk/cigrushki.html"
            ).map { category(it) }.flatten()
            else -> {
                println("Команда не найдена")
                exitProcess(1)
            }
        }
        val collector = Collector(BeltavexCom::product)
        Writer.writeXlsx("beltavex", collector.collectProducts(list))
    }

    /**
     * The first fetch uses gget rather than getCached, so the variant list is read fresh on every
     * call. Only the pages that single loads come from the cache.
     */
    private fun product(link: String): List<Product> {
        val all = Util
            .connect(link)
            .addCookies("cookies.json")
            .gget()
        // A page with variant anchors yields one Product per variant, passed through addParent.
        // Any other page yields just itself.
        return if (all.exists("div.other_product_list > a")) {
            Util
                .href(all.select("div.other_product_list > a"))
                .map { single(it) }
                .addParent()
        } else listOf(single(link))
    }

    private fun single(link: String): Product {
        Util.print(link)
        val all = Util
            .connect(link)
            .addCookies("cookies.json")
            .getCached()
        // Insertion order is kept: codes first, then feature rows, then MOD-Color. A later entry
        // with the same key overwrites an earlier value but keeps its position.
        val specs = LinkedHashMap<String, String>()
        // Kept apart from specs because the id is read from it; a page without an "Артикул" entry
        // throws at the !! below.
        val codes: Map<String, String> = all.select("div.code_box span")
            .associate { it.ownText().substringBefore(':') to it.child(0).text() }
        specs.putAll(codes)
        // Rows with fewer than two children are skipped. The first child gives the key and the
        // second gives the value.
        specs.putAll(
            all.select("div.features_list > div > div")
                .toList()
                .filter { it.childrenSize() > 1 }
                .map {
                    Pair(
                        it.child(0).text(),
                        it.child(1).text()
                    )
                }
        )
        if (all.exists("div.variant_product > span"))
            specs["MOD-Color"] = all.textFirst("div.variant_product > span")
        val images = Util
            .href(all.select("div.img_list > a"), "https://beltavex.com/")
            .toMutableList()
        // The main photo is inserted at index 0, so it comes before the gallery images in the
        // ";"-joined string.
        all.selectFirst("div.general_photo a")?.let {
            images.add(0, it.href("https://beltavex.com/"))
        }
        // The first breadcrumb is dropped. For example, crumbs A, B, C give the category "B/C".
        return Product(
            name = all.textFirst("h1[itemprop=\"name\"]"),
            category = all.select("div.breadcrumbs a").drop(1).joinToString("/") { it.text() },
            images = images.joinToString(";"),
            description = all.htmlFirst("div#tab-body", ""),
            price = if (all.exists("""link[itemprop="availability"][href="https://schema.org/InStock"]""")) {
                // A price is read only when the page marks the item InStock. Otherwise price stays
                // empty.
                all.contentFirst("""meta[itemprop="price"]""") {
                    // The fallback keeps the text before the first 'г' and strips spaces, so "1
                    // 299 грн" becomes "1299".
                    all.textFirst("div.price", "").substringBefore('г').remove(' ')
                }
            } else "",
            discountPrice = "",
            sku = codes["Артикул"]!!,
            barcode = "",
            available = all.exists("""link[itemprop="availability"][href="https://schema.org/InStock"]"""),
            specs = specs,
            link = link
        )
    }

    private fun category(link: String): Collection<String> {
        println(link)
        val res = mutableSetOf<String>()
        var i = 1
        // Walks at most 100 pages, stopping at the last pagination page
        while (i < 101) {
            // Later pages append "?page=i" to the link, so the category link must not already
            // carry a query string.
            val all = Util.gget(if (i == 1) link else "$link?page=$i")
            if (i == 1) println("Категория ${all.textFirst("h1.h1", "")}")
            println("Страница $i")
            // res is a set, so a link seen on several pages is stored once.
            res += Util.href(all.select("div.image > a"))
            // The loop stops when there is no pagination list, or when its last item has
            // aria-current, meaning the current page is the final one.
            if (!all.exists("ul.pagination > li") || all.select("ul.pagination > li").last()!!.hasAttr("aria-current")) {
                println("В категории ${all.textFirst("h1.h1", "")} найдено ${res.size} товаров")
                break
            }
            i++
        }
        return res
    }
}
