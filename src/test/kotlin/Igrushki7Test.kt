/*
 * Runs the Igrushki7Ua job on igr.txt with a single Enter on stdin, then checks both its console
 * output and igr.xlsx: two error lines, two product rows in input order, and a description
 * stripped of the article label, images and stray words.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Igrushki7Test {
    @Test
    fun `igr txt gives igr xlsx, a page without data waits for Enter and retries`() {
        val run = Jobs.run("quatefen.Igrushki7Ua", stdin = "\n", inputs = listOf("igr.txt"))
        // robot has no product data: Enter retries it once, then stdin's end drops it.
        assertEquals(2, run.out.split("Err\n").size - 1)
        val rows = run.xlsx("igr.xlsx")
        assertEquals(listOf("https://igrushki7.ua/p/kubik", "https://igrushki7.ua/p/lyalka"), rows.map { it["link"] })
        assertEquals(listOf("IG-1", "IG-2"), rows.map { it["sku"] })
        val d = rows[0]["description"]!!
        assertTrue("Кубики" in d && "Вік: 3+" in d)
        assertTrue("Артикул" !in d && "<img" !in d && "тут" !in d)
        assertTrue("Лялька" in rows[1]["description"]!!)
    }
}
