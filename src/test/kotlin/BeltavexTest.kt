/*
 * Runs one main class three ways through stdin commands. "category" gets a URL and a cookies file,
 * "all" gets nothing more, and an unknown word should end the run. Variants of one product share
 * the first sku as parent, the pattern addParent produces, while the lone C-3 keeps an empty
 * parent.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BeltavexTest {
    private val main = "beltavex.BeltavexCom"

    @Test
    fun `category walks its pages and splits variants`() {
        val rows = Jobs.run(main, stdin = "category\nhttps://beltavex.com/uk/c7-kolyaski.html\n", inputs = listOf("cookies.json"))
            .xlsx("beltavex.xlsx")
        assertEquals(listOf("A-1", "A-2", "C-3"), rows.map { it["sku"] })
        val (a, b, c) = rows
        assertEquals("Коляска A червона", a["name"])
        assertEquals("Коляски", a["category"])
        assertEquals("https://beltavex.com/img/a1.jpg;https://beltavex.com/img/a2.jpg", a["images"])
        assertEquals("9900", a["price"])
        assertEquals("9 кг", a["Вага"])
        assertEquals("Синій", b["MOD-Color"])
        assertEquals(listOf("A-1", "A-1", ""), rows.map { it["parent"] })
        assertEquals("9950", b["price"])
        // A product without a price gives an empty cell, not 0, and is marked unavailable.
        assertEquals("", c["price"])
        assertEquals("false", c["available"])
    }

    @Test
    fun `all walks the fixed categories`() {
        val rows = Jobs.run(main, stdin = "all\n").xlsx("beltavex.xlsx")
        assertEquals(listOf("A-1", "A-2", "C-3", "T-4"), rows.map { it["sku"] })
        assertEquals("150", rows[3]["price"])
    }

    @Test
    fun `an unknown command exits 1`() {
        val run = Jobs.run(main, stdin = "foo\n")
        assertEquals(1, run.exit)
        // The message has to be the last line printed before the exit.
        assertEquals("Команда не найдена", run.out.trim().lines().last())
    }
}
