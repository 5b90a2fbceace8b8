/*
 * Scrapes the description and SKU of toy product pages. `main` feeds each link from the "igr" list
 * through `product` and writes the results to an xlsx. `links` fills that same "igr" file: it
 * pages through a JSON listing for every category in "igr-cats" and writes the distinct product
 * links. `product` fetches a page with stored cookies, reads the SKU from an embedded JSON script
 * and builds a cleaned description.
 */
package quatefen

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jsoup.nodes.Element
import util.Util
import util.Util.addCookies
import util.Util.castTo
import util.Util.connect
import util.Util.exists
import util.Util.gget
import util.Util.htmlFirst
import util.Util.parseHtml
import util.Util.readLines
import util.Util.writeFile
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object Igrushki7Ua {

    @JvmStatic
    fun main(args: Array<String>) {
        val collector = Collector { link: String -> listOf(product(link)) }
        Writer.writeXlsx("igr", collector.collectProducts(readLines("igr")))
    }

    private fun links() {
        val links = readLines("igr-cats").flatMap { cat ->
            Util.print(cat)
            val res = mutableListOf<String>()
            for (i in 1..100) {
                Util.print(i)
                // `ignoreContentType` lets jsoup return the JSON body instead of rejecting a
                // non-HTML content type.
                val json = "$cat&page=$i&getJSON=1".connect()
                    .ignoreContentType(true)
                    .execute().body()
                val map = Gson().fromJson<Map<*, *>>(
                    json, object : TypeToken<Map<*, *>>() {}.type
                )
                // Reads the list under the key "cotent" as it stands, taking `PRODUCTS_LINK` from
                // each entry.
                val pageLinks = map["cotent"].castTo<Iterable<Map<*, *>>>().map {
                    it["PRODUCTS_LINK"].castTo<String>()
                }
                // Stop once a page repeats known links or comes back empty
                if (pageLinks.any(res::contains) || pageLinks.isEmpty()) {
                    // Unlike a plain repeat check, the last page's links are appended before
                    // stopping; the `distinct` below removes any duplicates this adds.
                    res += pageLinks
                    break
                }
                res += pageLinks
            }
            res
        }.distinct()
        writeFile(links, "igr")
    }

    fun product(link: String): Product {
        // The request carries the cookies from "f.json" before the page is fetched.
        val all = link.connect()
            .addCookies("f.json")
            .gget(liveUrl = true)
        val scripts = all.select("script")
            .map(Element::html)
        // The first script whose text contains a quoted "sku" key is parsed as the whole product
        // data map.
        val dataJson = scripts
            .firstOrNull {
                "\"sku\"" in it
            } ?: run {
            // No product data on the page: wait for a key press and retry
            System.err.println("Err")
            readln()
            // The retry is a recursive call that fetches the page again after Enter is pressed.
            return product(link)
        }
        val data = Gson().fromJson<Map<*, *>>(dataJson, object : TypeToken<Map<*, *>>() {}.type)

        // Child divs of the product info that hold an article paragraph are removed, so `addDesc`
        // leaves them out.
        all.select("div.product-info > div")
            .toList()
            .filter {
                it.exists(":root p.article")
            }
            .forEach { it.remove() }
        val addDesc = all.htmlFirst("div.product-info")
        // Joins the description and the remaining product info with a line break. It re-parses the
        // result, strips links, images, iframes and videos, and keeps the body's inner HTML.
        val desc = all.htmlFirst("div.description", "")
            .let {
                "<body>$it<br>$addDesc</body>".parseHtml()
            }
            .apply { select("a, img, iframe, video").remove() }
            .run { body().html() }

        // Only the description, SKU and link are filled in; the other fields stay empty or false.
        return Product(
            "",
            "",
            "",
            desc,
            "",
            "",
            data["sku"].castTo(),
            "",
            false,
            mutableMapOf(),
            link
        )
    }
}
