/*
 * Runs the IxritixComUa job on sf.txt and checks each column of ixritix.xlsx for two TV rows: the
 * category path joined by a slash, image links made absolute and joined by semicolons, a plain
 * price, sku, an availability flag and spec columns keyed by their Ukrainian names.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IxritixTest {
    @Test
    fun `links in sf txt become rows of ixritix xlsx`() {
        val rows = Jobs.run("ixritix.IxritixComUa", inputs = listOf("sf.txt")).xlsx("ixritix.xlsx")
        assertEquals(listOf("Телевізор A", "Телевізор B"), rows.map { it["name"] })
        val a = rows[0]
        assertEquals("Електроніка/ТВ", a["category"])
        assertEquals("https://ixritix.com.ua/i/a1.jpg;https://cdn.ixritix.com.ua/a2.jpg", a["images"])
        assertEquals("15999", a["price"])
        assertEquals("IX-55", a["sku"])
        assertEquals("true", a["available"])
        assertEquals("55 дюймів", a["Діагональ"])
        assertEquals("Чорний", a["Колір"])
        assertTrue("Опис A" in a["description"]!!)
        assertTrue("Опис B" in rows[1]["description"]!!)
        assertEquals("Білий", rows[1]["Колір"])
        // An unavailable product is written as the text "false", not left blank.
        assertEquals("false", rows[1]["available"])
    }
}
