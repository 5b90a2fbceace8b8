/*
 * Drives one main class through stdin and arguments: a language, a command and, for category, a
 * URL. "both" with a category writes a ua and a ru sheet plus one sheet per category, in ua/ and
 * ru/ under the category's name, without the "main image" column and with variants grouped by
 * parent. The "xml" argument walks the categories, saves their product links and writes one YML
 * file per category under ibis/. "xml file" reads links from ibis-links.txt instead. An unknown
 * command exits with 2.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IbisNetUaTest {
    private val main = "ibis.IbisNetUa"
    private val site = "https://ibis.net.ua/"

    @Test
    fun `category in both languages writes ua and ru sheets and a file per category`() {
        val run = Jobs.run(main, stdin = "both\ncategory\n${site}ua/products/rybolovnye-tovary\n\n")
        val rows = run.xlsx("ibis-ua.xlsx")
        assertEquals(listOf("Спінінг Ibis 2.1", "Спінінг Ibis 2.4", "Котушка Ibis 1000"), rows.map { it["name"] })
        val a = rows[0]
        assertFalse("main image" in a)
        assertEquals("Рибальські товари/Вудилища/Спінінги", a["category"])
        assertEquals("${site}img/s21a.jpg;${site}img/s21b.jpg", a["images"])
        assertEquals(listOf("1400.0", "1250.0", "SP-21", "true"), listOf(a["price"], a["discountPrice"], a["sku"], a["available"]))
        assertEquals(listOf("SP-21", "SP-21", ""), rows.map { it["parent"] })
        assertEquals(listOf("2.1 м", "2.4 м", ""), rows.map { it["Mod-Довжина"] })
        assertEquals("Ibis", rows[2]["Бренд"])
        assertEquals("${site}img/k1.jpg", rows[2]["images"])
        assertEquals("false", rows[2]["available"])
        // An item without a discount has discountPrice equal to price, so Writer gives it no
        // oldprice in the XML.
        assertEquals(listOf("800.0", "800.0"), listOf(rows[2]["price"], rows[2]["discountPrice"]))
        assertEquals(listOf("SP-21", "SP-24"), run.xlsx("ua/Спінінги.xlsx").map { it["sku"] })
        assertEquals("Катушка Ibis 1000", run.xlsx("ru/Катушки.xlsx")[0]["name"])
        assertEquals("2.4 м", run.xlsx("ibis-ru.xlsx")[1]["Mod-Длина"])
    }

    @Test
    fun `xml walks the categories into ibis-links and one xml per category`() {
        val run = Jobs.run(main, "xml", stdin = "\n")
        assertEquals("${site}ua/products/spin-21\n${site}ua/products/kot-1\n${site}ua/products/nizh-7\n", run.text("ibis-links.txt"))
        assertTrue("<offer id=\"NZ-7\"" in run.text("ibis/Складные ножи.xml"))
        val xml = run.text("ibis/Удилища.xml")
        // The offer id is the sku, not a position, so the run sets offerID; group_id comes from
        // the parent of a variant group.
        assertTrue("<offer id=\"SP-24\" available=\"true\" group_id=\"SP-21\"><name>Спиннинг Ibis 2.4</name>" in xml, xml)
        assertTrue("<param name=\"Mod-Длина\">2.1 м</param>" in xml, xml)
    }

    @Test
    fun `xml file reads ibis-links, first link of a joined line`() {
        val run = Jobs.run(main, "xml", "file", stdin = "\n", inputs = listOf("ibis-links.txt"))
        assertEquals(2, run.text("ibis/Удилища.xml").split("<offer ").size - 1)
        // The single reel has an empty parent, so Writer writes no group_id for it.
        assertTrue("<offer id=\"KT-1\" available=\"false\"><name>Катушка Ibis 1000" in run.text("ibis/Катушки.xml"))
    }

    @Test
    fun `unknown command exits 2`() {
        val run = Jobs.run(main, stdin = "ua\nfoo\n")
        assertEquals(2, run.exit)
        assertTrue("Unknown command" in run.out, run.out)
    }
}
