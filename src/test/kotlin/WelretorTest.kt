/*
 * Runs the WelretorComUa job with no inputs and checks tehno.xml by plain text search rather than
 * by parsing it.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WelretorTest {
    @Test
    fun `categories and subcategories give offers of tehno xml`() {
        val xml = Jobs.run("welretor.WelretorComUa").text("tehno.xml")
        // Splitting on the start of the offer tag leaves a header piece first, which is dropped so
        // that each remaining piece holds one offer.
        val offers = xml.split("<offer ").drop(1)
        assertEquals(3, offers.size)
        val a = offers[0]
        listOf(
            "available=\"true\"", "<name>Кондиционер A-9</name>", "<price>18999</price>", "<vendorCode>A-9</vendorCode>",
            "<picture>https://welretor.com.ua/img/a.jpg</picture><picture>https://welretor.com.ua/img/a2.jpg</picture><vendorCode>",
            "<param name=\"Площадь\">25 м²</param>", "<param name=\"Производитель\">Gree</param>"
        ).forEach { assertTrue(it in a, it) }
        assertTrue("<category id=\"1\">Климатическая техника/Кондиционеры</category>" in xml)
        assertTrue("available=\"false\"" in offers[1])
        assertTrue("<name>Обогреватель C</name>" in offers[2])
    }
}
