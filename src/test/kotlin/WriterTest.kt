/*
 * Checks Writer directly in a temporary folder with products built by UtilTest, reading each
 * workbook back through Run.xlsx and each XML file as text. Covers column order, skipped columns,
 * splitting by count and into parts, and the YML offer layout.
 */
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import util.parser.Writer

class WriterTest {
    private val dir = Files.createTempDirectory("writer").toFile()
    /**
     * Product pN has spec kN plus a shared key "all", so each product brings one new column.
     */
    private val products = (1..5).map { UtilTest.product("p$it", mapOf("k$it" to "v", "all" to "$it")) }

    private fun rows(name: String) = Run(dir, 0, "").xlsx(name)

    @Test
    fun `xlsx columns are the product's, then every spec key in first-seen order`() {
        Writer.writeXlsx("$dir/a", products.take(2))
        val rows = rows("a.xlsx")
        assertEquals(
            listOf("name", "category", "images", "main image", "description", "price", "discountPrice", "sku",
                "barcode", "available", "parent", "link", "k1", "all", "k2"),
            rows[0].keys.toList()
        )
        // p2 has no k1, so that cell reads back empty; main image is the first of the
        // semicolon-joined images.
        assertEquals(listOf("p1.jpg", "", "2"), listOf(rows[0]["main image"], rows[1]["k1"], rows[1]["all"]))
        Writer().apply { skipColumns(arrayOf("main image")) }.writeXlsx(products, "$dir/b.xlsx")
        assertTrue("main image" !in rows("b.xlsx")[0])
    }

    @Test
    fun `split files by count and into parts`() {
        Writer().apply { splitFilesByCount(2) }.writeXlsx(products, "$dir/c")
        // Five products at two per file give files of 2, 2 and 1, with suffixes -1 to -3.
        assertEquals(listOf(2, 2, 1), (1..3).map { rows("c-$it.xlsx").size })
        Writer().apply { splitFilesByCount(5) }.writeXlsx(products, "$dir/d")
        // When a single file holds everything, its name gets no suffix.
        assertEquals(5, rows("d.xlsx").size)
        Writer().splitFilesIntoParts(3).writeXlsx("$dir/e", products)
        // Five split into three parts puts the smaller part first: 1, 2 and 2.
        assertEquals(listOf(listOf("p1"), listOf("p2", "p3"), listOf("p4", "p5")), (1..3).map { i -> rows("e-$i.xlsx").map { it["name"] } })
    }

    @Test
    fun `yml offers take ids, group ids, prices, params and tags as elements`() {
        val group = listOf(UtilTest.product("a", mapOf("name_ua" to "Назва", "Колір" to "red & blue")).copy(discountPrice = "1"),
            UtilTest.product("b", category = "d").copy(discountPrice = "0.5"))
        group.forEach { it.parent = "a" }
        // A new Writer test instance has a fresh folder, so the ibis subfolder does not exist yet
        // and the writer has to create it.
        Writer().apply { offerID { it.sku } }.writeXml("$dir/ibis/x.xml", group, arrayOf("name_ua"), true)
        val xml = File(dir, "ibis/x.xml").readText()
        assertTrue("""<category id="2">d</category>""" in xml, xml)
        assertTrue("""<offer id="a" available="true" group_id="a"><name>a</name><categoryId>1</categoryId>""" in xml, xml)
        assertTrue("<categoryId>1</categoryId><price>1</price><picture>" in xml, xml)
        // b's discount of 0.5 becomes the price and the regular 1 becomes oldprice; a's discount
        // equals its price, so it gets no oldprice.
        assertTrue("<categoryId>2</categoryId><price>0.5</price><oldprice>1</oldprice><picture>" in xml, xml)
        assertTrue("<name_ua>Назва</name_ua>" in xml && """<param name="Колір">red &amp; blue</param>""" in xml, xml)
        Writer().writeXml(group.take(1).onEach { it.parent = "" }, "$dir/y.xml")
        // With no offerID and an empty parent, ids count from 1 and group_id is left out.
        assertTrue("""<offer id="1" available="true"><name>""" in File(dir, "y.xml").readText())
    }
}
