/*
 * Passes the main class name to Jobs.run with no stdin or inputs and checks the outputs. art.txt
 * must list the two category links in order, one per line with a final newline. The sheet must
 * have one row per product, with spec names as their own columns.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ArtInDetailTest {
    @Test
    fun `category pages give art txt and art xlsx`() {
        val run = Jobs.run("norvavan.ArtInDetailPro")
        assertEquals("https://art-in-detail.pro/baza-a\nhttps://art-in-detail.pro/baza-b\n", run.text("art.txt"))
        val rows = run.xlsx("art.xlsx")
        assertEquals(listOf("База A", "База B"), rows.map { it["name"] })
        val a = rows[0]
        assertEquals("Бази", a["category"])
        assertEquals("https://art-in-detail.pro/i/a.jpg", a["images"])
        assertTrue("Каучукова база" in a["description"]!!)
        assertEquals("320", a["price"])
        assertEquals("AD-1", a["sku"])
        assertEquals("true", a["available"])
        assertEquals("15 мл", a["Обʼєм"])
        assertEquals("AD-2", rows[1]["sku"])
    }
}
