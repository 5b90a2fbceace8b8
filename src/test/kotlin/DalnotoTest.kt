/*
 * Runs the main class with no stdin or inputs. The text file must list the product links found,
 * and the sheet needs a row per link with category, ";"-joined images, price, sku and
 * availability.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DalnotoTest {
    @Test
    fun `the fixed categories give dalnoto txt and xlsx`() {
        val run = Jobs.run("dalnoto.DalnotoNet")
        assertEquals(listOf("https://dalnoto.net/product/a", "https://dalnoto.net/product/b"), run.text("dalnoto.txt").trim().lines())
        val (a, b) = run.xlsx("dalnoto.xlsx")
        assertEquals("Топ A", a["name"])
        assertEquals("Топи", a["category"])
        assertEquals("https://dalnoto.net/img/a1.jpg;https://dalnoto.net/img/a2.jpg", a["images"])
        assertEquals("250", a["price"])
        assertEquals("DN-A", a["sku"])
        assertEquals("true", a["available"])
        assertEquals("false", b["available"])
    }
}
