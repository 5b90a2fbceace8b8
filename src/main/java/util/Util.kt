/*
 * Wraps jsoup, file and spreadsheet calls for the parsers. Pages are fetched with up to three
 * tries and kept in a ./cache folder, one file per URL named by its MD5. They are then queried
 * through selector helpers that either throw or fall back to a default, and results go to text
 * files or .xlsx sheets. gget reads the cache whenever a file is there and liveUrl is false, but
 * in this object only getCached writes to it, so a stored page is reused on later runs until its
 * file is deleted. Most helpers come twice, as a plain function and as an extension given its own
 * JvmName.
 */
package util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.Connection
import org.jsoup.HttpStatusException
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.Elements
import org.openqa.selenium.WebElement
import util.parser.Product

/** Fetching, reading and writing helpers shared by the parsers; most come as `Util.x(receiver, …)` and as `receiver.x(…)`. */
object Util {
    /**
     * A desktop browser's agent string, applied only by defaultUserAgent.
     */
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    /**
     * Total attempts in gget, the first included: failures sleep 1 s and then 2 s, and the third
     * failure is thrown.
     */
    private const val TRIES = 3
    /**
     * Matches a URI scheme at the start, such as "https:" or "mailto:", so withPrefix leaves such
     * values as they are.
     */
    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

    // Connections and pages

    fun connect(url: String): Connection = Jsoup.connect(url)

    /**
     * The JvmName keeps this extension apart from connect(String), which has the same JVM
     * signature once the receiver becomes a parameter.
     */
    @JvmName("connectUrl")
    fun String.connect() = connect(this)

    /** Adds the cookies of a browser export (a JSON list of objects with name and value); a missing file adds none. */
    fun Connection.addCookies(fileName: String): Connection {
        val file = File(fileName)
        if (!file.exists()) return this
        // Each entry's name and value go through toString, so a missing key becomes the text
        // "null", and a number, which Gson reads as a Double here, gains ".0" (5 becomes "5.0");
        // other fields of an entry are ignored.
        Gson().fromJson<List<Map<String, Any?>>>(file.readText(), object : TypeToken<List<Map<String, Any?>>>() {}.type)
            .forEach { cookie(it["name"].toString(), it["value"].toString()) }
        return this
    }

    fun defaultUserAgent(connection: Connection): Connection = connection.userAgent(USER_AGENT)

    @JvmName("defaultUserAgentOf")
    fun Connection.defaultUserAgent() = defaultUserAgent(this)

    /**
     * Sets the header that script-made requests carry, for servers that check it.
     */
    fun Connection.xhr(): Connection = header("X-Requested-With", "XMLHttpRequest")

    /**
     * Fetches and parses the page, from the cache that [getCached] fills unless [liveUrl]. A failure is
     * tried again [TRIES] times in all, a 404 at once thrown when [doNotRetryOn404]; [timeout] is in seconds.
     */
    fun gget(connection: Connection, liveUrl: Boolean = false, doNotRetryOn404: Boolean = false, timeout: Int = 30): Document {
        // The cache key is the URL exactly as the connection holds it, so the same page under
        // another query string or trailing slash is a separate entry.
        val url = connection.request().url().toString()
        val cached = cacheFile(url)
        // A cached copy is parsed with the URL as base URI, so abs: attributes still resolve; it
        // skips the timeout and the retries entirely.
        if (!liveUrl && Files.exists(cached)) return Jsoup.parse(cached.toFile(), "UTF-8", url)
        // jsoup takes milliseconds, so the default 30 becomes 30000.
        connection.timeout(timeout * 1000)
        var tries = 0
        while (true) {
            try {
                return connection.get()
            } catch (e: IOException) {
                // && binds tighter than ||, so a 404 with doNotRetryOn404 ends at once whatever
                // the count; any other IOException, other HTTP statuses and timeouts included, is
                // retried until the third failure, and exceptions that are not IOException pass
                // straight out.
                if (++tries >= TRIES || doNotRetryOn404 && e is HttpStatusException && e.statusCode == 404) throw e
                // Linear back-off: 1 s after the first failure, 2 s after the second.
                Thread.sleep(1000L * tries)
            }
        }
    }

    /**
     * Uses gget's defaults for the 404 flag and the timeout.
     */
    fun gget(url: String, liveUrl: Boolean = false) = gget(connect(url), liveUrl)

    @JvmName("ggetConnection")
    fun Connection.gget(liveUrl: Boolean = false, doNotRetryOn404: Boolean = false, timeout: Int = 30) =
        gget(this, liveUrl, doNotRetryOn404, timeout)

    @JvmName("ggetUrl")
    fun String.gget(liveUrl: Boolean = false) = gget(this, liveUrl)

    /** The page from the cache folder when it is there, else fetched and stored there. */
    fun getCached(url: String) = connect(url).getCached()

    @JvmName("getCachedUrl")
    fun String.getCached() = getCached(this)

    fun Connection.getCached(): Document {
        val url = request().url().toString()
        val cached = cacheFile(url)
        // When the file is there, gget with liveUrl false reads it back and makes no request.
        if (Files.exists(cached)) return gget(this)
        // Passing true skips gget's own cache check, which would find nothing here; if all three
        // tries fail, nothing is written.
        val document = gget(this, true)
        // The cache folder is made on first use, relative to the working directory.
        Files.createDirectories(cached.parent)
        // What is stored is jsoup's re-serialised document, not the raw response, and
        // Files.writeString writes UTF-8, the charset gget reads it back with.
        Files.writeString(cached, document.outerHtml())
        return document
    }

    /**
     * Each digest byte, negative ones included, becomes two lower-case hex digits, so every name
     * is 32 hex characters plus ".html".
     */
    private fun cacheFile(url: String): Path = Paths.get(
        "cache",
        MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) } + ".html"
    )

    /** Parses without pretty printing, so that html() gives the markup as it came. */
    fun parseHtml(s: String): Document = Jsoup.parse(s).apply { outputSettings().prettyPrint(false) }

    @JvmName("parseHtmlOf")
    fun String.parseHtml() = parseHtml(this)

    // The first match of a selector: the forms without a default throw when nothing matches

    private fun Element.first(css: String) = selectFirst(css) ?: throw NoSuchElementException("Не найдено: $css")

    fun exists(element: Element, css: String) = element.selectFirst(css) != null

    @JvmName("existsIn")
    fun Element.exists(css: String) = exists(this, css)

    fun Element.contains(css: String) = exists(this, css)

    fun Element.count(css: String) = select(css).size

    /**
     * text() joins the text of the match and all its descendants with whitespace normalised.
     */
    fun textFirst(element: Element, css: String) = element.first(css).text()

    /**
     * A match with empty text gives "", not default; default covers only the case of no match.
     */
    fun textFirst(element: Element, css: String, default: String) = element.selectFirst(css)?.text() ?: default

    @JvmName("textFirstIn")
    fun Element.textFirst(css: String) = textFirst(this, css)

    /**
     * Both extensions share the JVM name textFirstIn; their parameter counts keep them apart.
     */
    @JvmName("textFirstIn")
    fun Element.textFirst(css: String, default: String) = textFirst(this, css, default)

    /**
     * ownText keeps only the text nodes directly inside the match and leaves out the text of child
     * elements.
     */
    fun ownTextFirst(element: Element, css: String) = element.first(css).ownText()

    @JvmName("ownTextFirstIn")
    fun Element.ownTextFirst(css: String) = ownTextFirst(this, css)

    /**
     * html() is the inner markup; after parseHtml it is as served, while a pretty-printed document
     * gives jsoup's reformatted markup.
     */
    fun htmlFirst(element: Element, css: String) = element.first(css).html()

    fun htmlFirst(element: Element, css: String, default: String) = element.selectFirst(css)?.html() ?: default

    /**
     * fallback runs only when nothing matches, so it may compute a value or throw its own error.
     */
    fun htmlFirst(element: Element, css: String, fallback: () -> String) = element.selectFirst(css)?.html() ?: fallback()

    @JvmName("htmlFirstIn")
    fun Element.htmlFirst(css: String) = htmlFirst(this, css)

    @JvmName("htmlFirstIn")
    fun Element.htmlFirst(css: String, default: String) = htmlFirst(this, css, default)

    @JvmName("htmlFirstIn")
    fun Element.htmlFirst(css: String, fallback: () -> String) = htmlFirst(this, css, fallback)

    /**
     * outerHtml includes the matched element's own tag, unlike htmlFirst.
     */
    fun Element.outerHtmlFirst(css: String, default: String) = selectFirst(css)?.outerHtml() ?: default

    /**
     * attr gives "" when the match has no content attribute; default applies only when nothing
     * matches.
     */
    fun contentFirst(element: Element, css: String, default: String) = element.selectFirst(css)?.attr("content") ?: default

    @JvmName("contentFirstIn")
    fun Element.contentFirst(css: String) = first(css).attr("content")

    @JvmName("contentFirstIn")
    fun Element.contentFirst(css: String, default: String) = contentFirst(this, css, default)

    fun Element.contentFirst(css: String, fallback: () -> String) = selectFirst(css)?.attr("content") ?: fallback()

    fun Element.valueFirst(css: String) = first(css).attr("value")

    fun Element.get(name: String): String = attr(name)

    // Links: with a prefix a relative value becomes prefix + value with one "/" between them

    private fun withPrefix(value: String, prefix: String) =
        if (prefix.isEmpty() || value.isEmpty() || SCHEME.containsMatchIn(value)) value
        else prefix.trimEnd('/') + "/" + value.trimStart('/')

    fun attrWithPrefix(elements: Elements, name: String, prefix: String = "") = elements.map { withPrefix(it.attr(name), prefix) }

    @JvmName("attrWithPrefixOf")
    fun Elements.attrWithPrefix(name: String, prefix: String = "") = attrWithPrefix(this, name, prefix)

    /**
     * getDomAttribute reads the attribute as written in the markup, not a property the browser
     * resolved; a missing attribute counts as "" and so stays empty.
     */
    fun attrWithPrefix(element: WebElement, name: String, prefix: String) = withPrefix(element.getDomAttribute(name) ?: "", prefix)

    fun href(elements: Elements, prefix: String = "") = attrWithPrefix(elements, "href", prefix)

    @JvmName("hrefOf")
    fun Elements.href(prefix: String = "") = href(this, prefix)

    /**
     * jsoup's attr gives "" when href is absent, and withPrefix returns that unchanged.
     */
    fun href(node: Node, prefix: String = "") = withPrefix(node.attr("href"), prefix)

    @JvmName("hrefOf")
    fun Node.href(prefix: String = "") = href(this, prefix)

    fun src(elements: Elements, prefix: String = "") = attrWithPrefix(elements, "src", prefix)

    @JvmName("srcOf")
    fun Elements.src(prefix: String = "") = src(this, prefix)

    fun Element.src(): String = attr("src")

    fun Elements.eachHtml(): List<String> = map { it.html() }

    // Strings and collections

    fun String.remove(c: Char) = replace(c.toString(), "")

    fun remove(text: String, s: String) = text.replace(s, "")

    /**
     * Drops empty strings and whitespace-only ones alike.
     */
    fun filterNotBlank(list: Collection<String>) = list.filter { it.isNotBlank() }

    @JvmName("filterNotBlankOf")
    fun Collection<String>.filterNotBlank() = filterNotBlank(this)

    fun moreOne(collection: Collection<*>) = collection.size > 1

    @Suppress("UNCHECKED_CAST")
    fun <T> Any?.castTo(): T = this as T

    /**
     * In a LinkedHashMap a later pair with a repeated key overwrites the value but keeps the key's
     * first position.
     */
    fun <K, V> toMutableMap(pairs: Iterable<Pair<K, V>>): MutableMap<K, V> = LinkedHashMap<K, V>().apply { putAll(pairs) }

    @JvmName("toMutableMapOf")
    fun <K, V> Iterable<Pair<K, V>>.toMutableMap() = toMutableMap(this)

    /** In a list of two or more, every product's parent becomes the first one's sku. */
    fun addParent(products: List<Product>): List<Product> {
        // Changes the products in place and returns the same list. A single product or an empty
        // list keeps parent "". Skus A-1 and A-2 both get parent A-1, the first one included.
        if (moreOne(products)) products.forEach { it.parent = products.first().sku }
        return products
    }

    @JvmName("addParentOf")
    fun List<Product>.addParent() = addParent(this)

    // Files in the working folder; a name without an extension takes ".txt"

    fun toPath(name: String): Path = Paths.get(if (File(name).name.contains('.')) name else "$name.txt")

    /**
     * toPath looks for a dot only in the last part of the name, so "out/links" reads out/links.txt
     * while "a.b" is taken as it stands; readAllLines decodes UTF-8 and throws on a missing file,
     * whereas readString falls back to default.
     */
    fun readLines(name: String): List<String> = Files.readAllLines(toPath(name))

    fun readString(name: String, default: String) = toPath(name).let { if (Files.exists(it)) Files.readString(it) else default }

    fun writeFile(lines: Collection<String>, name: String) {
        // With no options the file is created or truncated, and each string is written as a UTF-8
        // line; a missing folder is not created.
        Files.write(toPath(name), lines)
    }

    /** One sheet: a header of the maps' keys in first-seen order, then a row a map. */
    fun writeRowsXlsx(rows: List<Map<String, String>>, fileName: String) {
        // Keys are gathered over all rows, so a spec that only some products have still gets a
        // column.
        val header = rows.flatMap { it.keys }.distinct()
        // use closes the workbook once the file is written.
        XSSFWorkbook().use { book ->
            val sheet = book.createSheet()
            val top = sheet.createRow(0)
            header.forEachIndexed { i, key -> top.createCell(i).setCellValue(key) }
            rows.forEachIndexed { r, row ->
                val line = sheet.createRow(r + 1)
                // A row lacking a key gets an empty cell, so every row spans the whole header.
                header.forEachIndexed { i, key -> line.createCell(i).setCellValue(row[key] ?: "") }
            }
            // The extension is added only when missing: "out" becomes out.xlsx. The file stream is
            // closed by its own use block before the workbook closes.
            File(if (fileName.endsWith(".xlsx")) fileName else "$fileName.xlsx").outputStream().use(book::write)
        }
    }

    fun print(x: Any?) = println(x)

    @JvmName("printOf")
    fun Any?.print() = print(this)
}
