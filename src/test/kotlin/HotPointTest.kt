/*
 * Runs the main class twice, without and with the "ua" argument, and checks the text file and the
 * sheet. By default every link in the sheet carries /ru/, even one the text file lists without it,
 * and names, categories and spec names are Russian. With "ua" the links have no /ru/ and the names
 * come in Ukrainian.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HotPointTest {
    @Test
    fun `catalog groups give ht txt and hot-point-0 xlsx with ru links`() {
        val run = Jobs.run("hotpoint.HotPointComUa")
        assertEquals("https://hot-point.com.ua/ru/kotel-a/\nhttps://hot-point.com.ua/kotel-b/\n", run.text("ht.txt"))
        val rows = run.xlsx("hot-point-0.xlsx")
        assertEquals(listOf("https://hot-point.com.ua/ru/kotel-a/", "https://hot-point.com.ua/ru/kotel-b/"), rows.map { it["link"] })
        val a = rows[0]
        assertEquals("Котел A", a["name"])
        assertEquals("Главная/Котлы", a["category"])
        assertEquals("https://hot-point.com.ua/i/a1.jpg;https://hot-point.com.ua/i/a2.jpg", a["images"])
        assertEquals("12500", a["price"])
        assertEquals("1025-HP", a["sku"])
        assertEquals("true", a["available"])
        assertEquals("24 кВт", a["Мощность"])
        assertEquals("Ariston", a["Бренд"])
        assertEquals("https://hot-point.com.ua/i/b.jpg", rows[1]["images"])
        assertEquals("false", rows[1]["available"])
    }

    @Test
    fun `ua takes links without ru`() {
        val rows = Jobs.run("hotpoint.HotPointComUa", "ua").xlsx("hot-point-0.xlsx")
        assertEquals(listOf("https://hot-point.com.ua/kotel-a/", "https://hot-point.com.ua/kotel-b/"), rows.map { it["link"] })
        assertEquals(listOf("Котел A укр", "Котел B укр"), rows.map { it["name"] })
    }
}
