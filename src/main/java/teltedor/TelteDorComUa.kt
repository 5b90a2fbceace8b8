/*
 * Scrapes a product catalog in two passes. First, links crawls a fixed list of category pages and
 * writes every product URL to agr.txt. Then main reads that file back, turns each URL into a
 * Product through the Collector, and writes the results to an agro spreadsheet. Every page request
 * goes through getWithCookies, which attaches cookies from s.json and retries the same URL after
 * an exception. Because main calls links first, the link file is rebuilt on every run before any
 * product page is fetched.
 */
package teltedor

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jsoup.nodes.Document
import util.Util
import util.Util.addCookies
import util.Util.connect
import util.Util.contentFirst
import util.Util.get
import util.Util.href
import util.Util.htmlFirst
import util.Util.textFirst
import util.Util.toMutableMap
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object TelteDorComUa {
    @JvmStatic
    fun main(args: Array<String>) {
        links()
        val links = Util.readLines("agr.txt")
        // Each URL is mapped to a single-element list, so one product page yields exactly one
        // Product.
        val collector = Collector { url: String ->
            listOf(product(url))
        }
        val items = collector.collectProducts(links)
        Writer.writeXlsx("agro", items)
    }

    private fun getWithCookies(url: String): Document {
        // Retries recursively, one attempt per line read from standard input, so the caller only
        // ever receives a successfully fetched Document.
        return try {
            url.connect().addCookies("s.json").get()
        } catch (e: Exception) {
            e.printStackTrace(System.err)
            System.err.println("Err")
            // Blocks the whole run until a line is entered, pausing before the same request is
            // repeated.
            readln()
            getWithCookies(url)
        }
    }

    private fun links() {
        val categories = arrayOf(
            "https://agro-sfera.com.ua/ua/g7352498-komplekty-pereoborudovaniya",
            "https://agro-sfera.com.ua/ua/g4931172-porshnevaya-gruppa",
            "https://agro-sfera.com.ua/ua/g4038739-turbokompressor",
            "https://agro-sfera.com.ua/ua/g4041045-vodyanye-nasosy",
            "https://agro-sfera.com.ua/ua/g4041364-gidrotsilindry",
            "https://agro-sfera.com.ua/ua/g4041011-gidroraspredeliteli",
            "https://agro-sfera.com.ua/ua/g4039054-nasosy-shesterennye-nsh",
            "https://agro-sfera.com.ua/ua/g5626743-nasosy-dozatory",
            "https://agro-sfera.com.ua/ua/g5182281-remkomplekty-prokladki-nabory",
            "https://agro-sfera.com.ua/ua/g4046725-korziny-diski-stsepleniya",
            "https://agro-sfera.com.ua/ua/g5133632-svetotehnika",
            "https://agro-sfera.com.ua/ua/g4041224-startera",
            "https://agro-sfera.com.ua/ua/g4043794-generatory",
            "https://agro-sfera.com.ua/ua/g4054947-toplivnaya-apparatura-tnvd",
            "https://agro-sfera.com.ua/ua/g4099965-zapchasti-traktoram-mtz",
            "https://agro-sfera.com.ua/ua/g4364666-zapchasti-traktoram-yumz",
            "https://agro-sfera.com.ua/ua/g4122598-zapchasti-traktoram-htz",
            "https://agro-sfera.com.ua/ua/g6424549-zapchasti-seyalkam",
            "https://agro-sfera.com.ua/ua/g4627867-zapchasti-pochvoobrabatyvayuschej-tehnike",
            "https://agro-sfera.com.ua/ua/g75262564-zapchasti-zhatkam-psp",
            "https://agro-sfera.com.ua/ua/g4197465-zapchasti-kombajna-niva",
            "https://agro-sfera.com.ua/ua/g4234363-zapchasti-kombajna-don",
            "https://agro-sfera.com.ua/ua/g28080541-zapchasti-importnoj-selhoztehnike",
            "https://agro-sfera.com.ua/ua/g6046814-zapchasti-kombana-enisej",
            "https://agro-sfera.com.ua/ua/g11836806-zapchasti-kombajna-akros",
            "https://agro-sfera.com.ua/ua/g71429393-zapchasti-kombajna-palesse",
            "https://agro-sfera.com.ua/ua/g4272528-segment-zhatki",
            "https://agro-sfera.com.ua/ua/g4234500-remni-privodnye",
            "https://agro-sfera.com.ua/ua/g5824353-tsepi-rolikovye-zvenya",
            "https://agro-sfera.com.ua/ua/g5094047-podshipniki",
            "https://agro-sfera.com.ua/ua/g4074574-radiatory-traktorov-kombajnov",
            "https://agro-sfera.com.ua/ua/g6731354-vyazkostnaya-mufta-viskomufta",
            "https://agro-sfera.com.ua/ua/g29143718-avtohimiya-smazki-masla",
            "https://agro-sfera.com.ua/ua/g27891135-raznoe",
            "https://agro-sfera.com.ua/ua/g30308337-katalogi-zapchastej",
            "https://agro-sfera.com.ua/ua/g84721588-filtra",
            "https://agro-sfera.com.ua/ua/g92348090-zapchasti-gruzovym-avtomobilyam"
        )
        val categoryLinks = categories.map { link ->
                val res = ArrayList<String>()
                // Reads at most 20 pages of 48 products per category, so one category contributes
                // at most 960 links unless the repeat check stops it earlier.
                for (i in 1..20) {
                    Util.print(i)
                    val all: Document =
                        getWithCookies("$link/page_$i?product_items_per_page=48")
                    val pageLinks = all.select("a.b-product-gallery__title").href("https://agro-sfera.com.ua")
                    // A page repeating already collected links means the category has no more pages
                    if (pageLinks.any { res.contains(it) }) {
                        // The overlapping page is still appended whole, so res can hold
                        // duplicates. For example, if page 3 returns the same 48 links as page 2,
                        // all 48 are added again before the loop stops.
                        res.addAll(pageLinks)
                        break
                    }
                    res.addAll(pageLinks)
                }
                res
        }
        // Flattening then distinct removes both the repeats from the last page and products listed
        // under several categories, keeping each URL's first occurrence in order.
        Util.writeFile(categoryLinks.flatten().distinct(), "agr.txt")
    }

    fun product(link: String): Product {
        val all = getWithCookies(link)
        val name = all.textFirst("span[data-qaid=\"product_name\"]")
        val crumbsPath = all.select("div[data-crumbs-path]").attr("data-crumbs-path")
        // The crumbs attribute is parsed as a JSON array of objects. The first entry is dropped
        // and the remaining name values are joined with slashes, so names A, B, C give "B/C". A
        // missing name appears as the text null.
        val category = Gson().fromJson<List<Map<*, *>>>(crumbsPath, object : TypeToken<List<Map<*, *>>>() {}.type).drop(1)
            .joinToString("/") { "${it["name"]}" }
        val sku = all.textFirst("span[data-qaid=\"product_code\"]", "").trim()
        val specs = all.select("li[data-qaid=\"attributes\"] li > div")
            .map { it.child(0).text() to it.child(1).text() }.toMutableMap()
        val keywords = all.selectFirst("meta[name=\"keywords\"]")?.get("content")
        if (keywords != null) {
            // Keywords are stored as one more spec entry, replacing any attribute whose key is
            // literally keywords.
            specs["keywords"] = keywords
        }
        val desc = all.htmlFirst("div[data-qaid=\"product_description\"]", "")
        // The set collapses repeated gallery links. When the gallery is empty, the og:image
        // content is used instead, and the images are joined with semicolons.
        val images = all.select("a.b-extra-photos__item").href().toMutableSet()
        if (images.isEmpty()) {
            images.add(all.contentFirst("meta[property=\"og:image\"]"))
        }
        // Only name, category, images, description, sku, specs and the source link carry scraped
        // data; the remaining positional arguments are empty strings and false.
        return Product(
            name, category, images.joinToString(";"), desc, "", "", sku, "", false,
            specs, link
        )
    }
}
