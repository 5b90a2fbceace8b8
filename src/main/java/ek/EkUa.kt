/*
 * Scrapes product pages with a single shared Chrome driver and writes the results to a
 * spreadsheet. The entry point reads product links, hands collectProduct to a Collector, and quits
 * the driver when done, even after a failure. Every page load goes through getLang, which adjusts
 * the URL for the language prefix and switches to the table view before the HTML is parsed.
 * collectSingle turns one page into a Product, loading a separate specification page when one is
 * linked. With collectChildren set, variant pages linked from a product are scraped too.
 */
package ek

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.jsoup.nodes.Document
import org.openqa.selenium.By
import org.openqa.selenium.chrome.ChromeDriver
import util.Util
import util.Util.addParent
import util.Util.count
import util.Util.href
import util.Util.parseHtml
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

@Suppress("unused")
object EkUa {
    const val LINK = "https://ek.ua/list/595/seiko/"
    /**
     * When false, collectProduct fetches only the given link and never looks for linked variant
     * pages.
     */
    private var collectChildren = false
    /**
     * Each line is split at its first colon, so a value that contains a colon keeps it.
     */
    private val headers = """
Host: torg-park.com.ua
User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 11_1_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/88.0.4324.150 Safari/537.36
Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8
Accept-Language: ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3
Accept-Encoding: gzip, deflate, br
Connection: keep-alive
Upgrade-Insecure-Requests: 1
Cache-Control: max-age=0
TE: Trailers
    """.trimIndent().lines().associate { it.substringBefore(':') to it.substringAfter(':').trim() }
    /**
     * Reads a JSON array of objects, or an empty array if the file is absent, and keeps each
     * object's "name" and "value" strings; an entry without them fails the cast.
     */
    private val cookies: Map<String, String> = Gson().fromJson<List<*>>(
        Util.readString("ek.json", "[]"), object : TypeToken<List<*>>() {}.type
    ).associate {
        it as Map<*, *>
        it["name"] as String to it["value"] as String
    }
    /**
     * Only "ru" or "ua" changes URLs in getLang; the initial value leaves every URL as it is.
     */
    private var lang = "unknown"
    private val driver: ChromeDriver

    init {
        // Expects the chromedriver binary in the working directory. The single driver is quit at
        // the end of main, also when it fails.
        System.setProperty("webdriver.chrome.driver", File("chromedriver").absolutePath)
        driver = ChromeDriver()
    }

    /**
     * Any failure, including a redirect without a Location header, is printed and the URL reached
     * so far is returned.
     */
    fun getFinalURL(url: URL): URL? {
        try {
            val con = url.openConnection() as HttpURLConnection
            con.instanceFollowRedirects = false
            con.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36"
            )
            con.addRequestProperty("Accept-Language", "en-US,en;q=0.8")
            con.addRequestProperty("Referer", "https://www.google.com/")
            con.connect()
            // Only 301, 302 and 303 are followed; any other code ends the chain at the current
            // URL.
            when (val resCode = con.responseCode) {
                HttpURLConnection.HTTP_MOVED_PERM,
                HttpURLConnection.HTTP_SEE_OTHER,
                HttpURLConnection.HTTP_MOVED_TEMP -> {
                    var location = con.getHeaderField("Location")
                    if (location.startsWith("/")) {
                        location = url.protocol + "://" + url.host + location
                    }
                    return getFinalURL(URL(location))
                }
            }
        } catch (e: Exception) {
            println(e.message)
        }
        return url
    }

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            val links = Util.readLines("links.txt")
            val collector = Collector(EkUa::collectProduct)
            Writer.writeXlsx(collector.collectProducts(links), "ek.xlsx")
        } finally {
            driver.quit()
        }
    }

    @Suppress("unused")
    private fun collectCategoryLinks(link: String): Collection<String> {
        val list = mutableSetOf<String>()
        var pageLink = link
        // Gives at most 334 page fetches; a set removes links seen on more than one page.
        for (i in 0..333) {
            Util.print(i)
            val page = if (i == 0) "" else i.toString()
            var actualLink = link + page + '/'
            if (page !== link) {
                actualLink = pageLink.replace("@page", page)
            }
            val all = getLang(actualLink)
            val elements = all.select("table.model-short-block a[data-url]")
            list.addAll(elements.href("https://ek.ua"))
            // After the first page, the link to page 1 becomes a template in which "@page" is
            // replaced by later page numbers; with no pager on the first page, the loop ends
            // there.
            if (pageLink === link && i == 0) {
                val firstPager = all.selectFirst("a#pager_1") ?: break
                pageLink = firstPager.href("https://ek.ua")
                    .replace("&page_=1", "&page_=@page")
            }
            // Ends when the last page-number link is the selected one, meaning the current page is
            // the final page.
            val element = all.select("div.ib.page-num > a").lastOrNull()
            if (element?.hasClass("select") == true)
                break
        }
        return list
    }

    // Opens the page in the selected site language and switches to the table view if it is not shown yet
    private fun getLang(url: String): Document {
        var link = url
        if (lang == "ru" && url.contains("/ua/")) {
            link = url.replace(".ua/ua/", ".ua/")
        }
        if (lang == "ua" && !url.contains("/ua/")) {
            link = url.replace(".ua/", ".ua/ua/")
        }
        driver.get(link)
        val pageSource = driver.pageSource
        val all = pageSource.parseHtml()
        // More than one row in the help table means the table view is already shown; otherwise the
        // table-view menu link is opened, and findElement throws if that link is absent.
        return if (all.count("table.help-table > tbody > tr") > 1) {
            driver.pageSource.parseHtml()
        } else {
            val element = driver.findElement(By.cssSelector("div.desc-menu > a[link*=\"view_=tbl\"]"))
            driver.get(Util.attrWithPrefix(element, "link", "https://ek.ua/"))
            driver.pageSource.parseHtml()
        }
    }

    private fun collectSingle(link: String, all: Document = getLang(link)): Product {
        val images = all.select("div.i15-section div.i15-item")
            .map { it.attr("onclick").substringAfter("prettyPhoto.open_pg('").substringBefore('\'') }
        val desc = Util.htmlFirst(
            all, "div.item-block > div:not([class])",
            ""
        ) + '\n' + Util.htmlFirst(all, "div#eski-i-other-txt-1", "")
        val element = all.selectFirst("div#item-bookmarks > a[data-no-mobile]")
        // Specifications come from the linked page when the bookmark link exists, else from the
        // product page itself.
        val specsDoc = element?.attr("link")?.let { getLang("https://ek.ua$it") } ?: all
        val specs = mutableMapOf<String, String>()
        specsDoc
            .select("table#help_table tbody tr")
            .filter { it.childrenSize() > 1 }
            .forEach {
                var values = it.child(1).html()
                // A color swatch yields its title; line breaks become semicolons, so "a<br>b<br>"
                // becomes "a;b;" and then "a;b" after the trim below.
                values = if (values.contains("<div") && values.contains("background-color:")) {
                    values.parseHtml().selectFirst("div")!!.attr("title")
                } else if (values.contains("<br>")) {
                    val vs = if (values.contains("<div")) {
                        values.parseHtml().select("div").eachText().joinToString("<br>")
                    } else values
                    vs.replace("<br>", ";")
                } else if (values.startsWith("<img") && values.endsWith('>')) {
                    values = values.replace(
                        "<img class=\"prop-y\" src=\"/img/icons/bul_141.gif\" width=\"8\" height=\"10\" border=\"0\" alt=\"\">",
                        "+"
                    )
                    if (values.contains("<span")) {
                        values.replace("+", "<span>+</span>").parseHtml().text()
                    } else values
                } else {
                    it.child(1).text()
                }
                // A repeated property name overwrites the earlier value.
                specs[it.child(0).text()] = values.trim(';')
            }
        return Product(
            all.textFirst("h1[itemprop=\"name\"]"),
            all.select("div.catalog-path > a").joinToString("/") { it.text() },
            images.joinToString(";"),
            desc,
            "",
            "",
            "",
            "",
            false,
            specs,
            link
        )
    }

    private fun collectProduct(link: String): Collection<Product> {
        if (!collectChildren) return listOf(collectSingle(link))
        val all = getLang(link)
        // The set drops duplicate variant links and keeps insertion order, so the given link is
        // scraped once, after its variants.
        val children = all.select("div.item-block div.m-c-f1-pl--inline a")
            .href().map { "https://ek.ua$it" }.toMutableSet()
        children.add(link)
        return children.map { collectSingle(it) }.addParent()
    }
}
