/*
 * Checks the parser on hotline.txt, whose second link answers with a page lacking the product
 * title. When that page's cached copy is given as an input, the run completes. The sheet then has
 * Russian column names and a description that keeps the spec text, with empty hrefs and no
 * tooltip. Without the copy, the cookie prompt for that link appears twice, once at first and once
 * after Enter, and the run exits nonzero.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HotlineTest {
    @Test
    fun `links in hotline txt become rows of hot-ua xlsx`() {
        // kofe-b is a captcha page; its cached copy (MD5 of the link) stands for it after the cookie step.
        val rows = Jobs.run("hotline.HotlineUa", inputs = listOf("hotline.txt", "cache/c522178da96209d35f76e923469f4054.html")).xlsx("hot-ua.xlsx")
        assertEquals(listOf("Кавоварка A", "Кавоварка B"), rows.map { it["название"] })
        val a = rows[0]
        assertEquals("https://hotline.ua/ua/kofe-a", a["ссылка"])
        assertEquals("https://hotline.ua/i/a1.jpg;https://hotline.ua/i/a2.jpg", a["фото"])
        assertEquals("HL-7", a["sku"])
        assertTrue("15 бар" in a["описание"]!! && "href=\"\"" in a["описание"]!! && "tooltip" !in a["описание"]!!)
        assertEquals("HL-8", rows[1]["sku"])
    }

    @Test
    fun `a page without its title asks for cookies and retries after Enter`() {
        val run = Jobs.run("hotline.HotlineUa", stdin = "\n", inputs = listOf("hotline.txt"))
        assertEquals(2, run.out.split("Перейдите по ссылке https://hotline.ua/ua/kofe-b").size - 1)
        assertNotEquals(0, run.exit)
    }
}
