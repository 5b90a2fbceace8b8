/*
 * Runs the RenviraComUa job on ley.txt and expects its three products spread across renvira-1.xlsx
 * to renvira-3.xlsx.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RenviraTest {
    @Test
    fun `links in ley txt are split into three renvira files`() {
        val run = Jobs.run("renvira.RenviraComUa", inputs = listOf("ley.txt"))
        // single() fails unless each file holds exactly one row, which fixes the split at one
        // product per file.
        val (a, b, c) = (1..3).map { run.xlsx("renvira-$it.xlsx").single() }
        assertEquals(listOf("Котел A", "Котел B", "Змішувач C"), listOf(a, b, c).map { it["name"] })
        assertEquals("Опалення/Котли", a["category"])
        assertEquals("https://renvira.com.ua/upload/a1.jpg;https://renvira.com.ua/upload/a2.jpg", a["images"])
        // The expected price ends in a space, so the check is exact and a trimmed value would
        // fail.
        assertEquals("12500 ", a["price"])
        assertEquals("RV-1", a["sku"])
        assertEquals("20 кВт", a["Потужність"])
        assertEquals("Дрова", a["Паливо"])
        // The description stays as HTML markup.
        assertEquals("<p>Твердопаливний котел</p>", a["description"])
        assertEquals("true", a["available"])
        assertEquals("false", b["available"])
    }
}
