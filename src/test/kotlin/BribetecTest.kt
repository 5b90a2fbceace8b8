/*
 * Feeds kaw.txt to the run and checks two rows in link order. Each row has a category path joined
 * by "/", images joined by ";" and spec names as columns, and the second product is unavailable.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BribetecTest {
    @Test
    fun `links in kaw txt become rows of bribetec xlsx`() {
        val rows = Jobs.run("bribetec.BribetecUa", inputs = listOf("kaw.txt")).xlsx("bribetec.xlsx")
        assertEquals(listOf("Камін A", "Камін B"), rows.map { it["name"] })
        val a = rows[0]
        assertEquals("Каміни і печі/Каміни", a["category"])
        assertEquals("https://bribetec.ua/img/a1.jpg;https://bribetec.ua/img/a2.jpg", a["images"])
        assertEquals("12500", a["price"])
        assertEquals("BR-101", a["sku"])
        assertEquals("true", a["available"])
        assertEquals("9 кВт", a["Потужність"])
        assertEquals("A+", a["Клас енергоефективності"])
        assertEquals("false", rows[1]["available"])
    }
}
