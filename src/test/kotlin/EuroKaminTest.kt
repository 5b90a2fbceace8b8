/*
 * Feeds ek.txt and checks that one run writes two sheets, kamin-ua.xlsx and kamin-ru.xlsx. They
 * hold the same products in the same order, with names and categories in each language, and links
 * and availability set per product.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EuroKaminTest {
    @Test
    fun `links in ek txt give a Ukrainian and a Russian sheet`() {
        val run = Jobs.run("cylavia.EuroKaminComUa", inputs = listOf("ek.txt"))
        val ua = run.xlsx("kamin-ua.xlsx")
        val ru = run.xlsx("kamin-ru.xlsx")
        assertEquals(listOf("Піч A", "Піч B"), ua.map { it["name"] })
        assertEquals(listOf("Печь A", "Печь B"), ru.map { it["name"] })
        val a = ua[0]
        assertEquals("Печі", a["category"])
        assertEquals("https://euro-kamin.com.ua/img/a.jpg", a["images"])
        assertEquals("21000", a["price"])
        assertEquals("EK-A", a["sku"])
        assertEquals("8 кВт", a["Потужність"])
        assertEquals(listOf("true", "false"), ua.map { it["available"] })
        assertEquals("https://euro-kamin.com.ua/p/b", ru[1]["link"])
        assertEquals("Печи", ru[1]["category"])
    }
}
