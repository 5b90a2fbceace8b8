/*
 * Runs the TelteDorComUa job with no input files and checks both of its outputs: agr.txt with the
 * product links gathered from category pages, and agro.xlsx with one row per link.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TelteDorTest {
    @Test
    fun `category pages give agr txt and agro xlsx`() {
        val run = Jobs.run("teltedor.TelteDorComUa")
        val links = listOf("https://agro-sfera.com.ua/ua/p1", "https://agro-sfera.com.ua/ua/p2")
        // Blank lines, such as the one after a final newline, are dropped before comparing.
        assertEquals(links, run.text("agr.txt").lines().filter { it.isNotEmpty() })
        val (a, b) = run.xlsx("agro.xlsx")
        assertEquals("Насос НШ-10", a["name"])
        assertEquals("Насоси/НШ", a["category"])
        assertEquals("NSH-10", a["sku"])
        assertEquals("https://agro-sfera.com.ua/img/1a.jpg;https://agro-sfera.com.ua/img/1b.jpg", a["images"])
        assertEquals("16 МПа", a["Тиск"])
        assertEquals("насос, НШ", a["keywords"])
        assertEquals("Фільтри", b["category"])
        // A product with one picture has no semicolon in images.
        assertEquals("https://agro-sfera.com.ua/img/2.jpg", b["images"])
    }
}
