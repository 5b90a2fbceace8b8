/*
 * Feeds search terms from cb.txt. A term with no result must land in not-found-dormelor.txt. Found
 * products fill the sheet with lower-case sku values and the price kept as the displayed text,
 * spaces and currency sign included.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DormelorTest {
    @Test
    fun `search terms in cb txt find products`() {
        val run = Jobs.run("dormelor.DormelorNetUa", inputs = listOf("cb.txt"))
        assertEquals("nohit", run.text("not-found-dormelor.txt").trim())
        val (a, b) = run.xlsx("dormelor.xlsx")
        assertEquals("Автокрісло A", a["name"])
        assertEquals("cybex", a["sku"])
        assertEquals("https://dormelor.com.ua/img/a1.jpg;https://dormelor.com.ua/img/a2.jpg", a["images"])
        assertEquals("8 400 ₴", a["price"])
        assertEquals("5 кг", a["Вага"])
        assertEquals("Група 1", a["SHORT-description"])
        assertEquals("Чорний", a["MOD"])
        assertEquals("Візок B", b["name"])
        assertEquals("joie", b["sku"])
    }
}
