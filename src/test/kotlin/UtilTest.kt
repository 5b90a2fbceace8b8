/*
 * Checks the util helpers without starting a job: prefixing links and image sources on a small
 * parsed page, first-match text and HTML reads with fallbacks, default file names, the sequential
 * and threaded product collectors, parent assignment in a variant group and the language prompt
 * read from stdin. WriterTest reuses the companion's product builder, so it depends on that
 * builder's argument order and on the spec map being mutable.
 */
import java.nio.file.Paths
import org.jsoup.Jsoup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import util.Util
import util.Util.href
import util.Util.src
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product

class UtilTest {
    /**
     * Holds a root-relative, a relative and an absolute link, plus an image and a paragraph with
     * nested bold text.
     */
    private val page = Jsoup.parse(
        """<a href="/p/1">1</a><a href="p/2">2</a><a href="https://x.ua/3">3</a><img src="i.jpg"><p>text <b>bold</b></p>"""
    )

    @Test
    fun `a prefix joins relative links with one slash and leaves absolute ones`() {
        // Whether or not the prefix ends in a slash, "/p/1" and "p/2" both come out with exactly
        // one slash after the host.
        assertEquals(listOf("https://s.ua/p/1", "https://s.ua/p/2", "https://x.ua/3"), page.select("a").href("https://s.ua/"))
        assertEquals(listOf("https://s.ua/p/1", "https://s.ua/p/2", "https://x.ua/3"), Util.href(page.select("a"), "https://s.ua"))
        assertEquals(listOf("/p/1", "p/2", "https://x.ua/3"), page.select("a").href())
        assertEquals("https://s.ua/p/1", page.selectFirst("a")!!.href("https://s.ua"))
        assertEquals(listOf("https://s.ua/i.jpg"), page.select("img").src("https://s.ua"))
    }

    @Test
    fun `first match reads fall back only when nothing matches and throw without a default`() {
        assertEquals("text bold", page.textFirst("p"))
        assertEquals("-", page.textFirst("div", "-"))
        // The fallback raises if it is called, so this fails if htmlFirst evaluates it when a
        // match exists.
        assertEquals("text <b>bold</b>", Util.htmlFirst(page, "p") { error("fallback ran") })
        assertEquals("none", Util.htmlFirst(page, "div") { "none" })
        assertThrows<NoSuchElementException> { Util.ownTextFirst(page, "div") }
    }

    @Test
    fun `a file name without an extension takes txt`() {
        assertEquals(Paths.get("ibis-links.txt"), Util.toPath("ibis-links"))
        assertEquals(Paths.get("not-found-dormelor.txt"), Util.toPath("not-found-dormelor.txt"))
        assertEquals("[]", Util.readString("missing.json", "[]"))
    }

    @Test
    fun `collectors keep the items' order and skip a failing item`() {
        val collector = Collector { item ->
            Thread.sleep(50L - item.length * 10)
            if (item == "bad") error("no page") else listOf(product(item))
        }
        val items = listOf("a", "bad", "ccc", "dddd")
        assertEquals(listOf("a", "ccc", "dddd"), collector.collectProducts(items).map { it.name })
        collector.threads(4)
        assertEquals(listOf("a", "ccc", "dddd"), collector.collectProductsAsync(items).map { it.name })
    }

    @Test
    fun `a variant group takes the first product's sku as parent`() {
        assertEquals(listOf("a", "a"), Util.addParent(listOf(product("a"), product("b"))).map { it.parent })
        assertEquals(listOf(""), Util.addParent(listOf(product("a"))).map { it.parent })
    }

    @Test
    fun `the language is asked until a line names an allowed one`() {
        val stdin = System.`in`
        // "de" is not allowed and is asked again; "Ru" is accepted as RU, so the match ignores
        // case.
        System.setIn("de\nRu\n".byteInputStream())
        try {
            assertEquals(Collector.Companion.Language.RU, Collector.handleLanguage(arrayOf("ua", "ru")))
        } finally {
            System.setIn(stdin)
        }
    }

    companion object {
        fun product(name: String, specs: Map<String, String> = emptyMap(), category: String = "c") =
            Product(name, category, "$name.jpg;x.jpg", "", "1", "", name, "", true, specs.toMutableMap(), "https://s.ua/$name")
    }
}
