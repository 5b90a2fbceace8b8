/*
 * End-to-end runs of the ValsatroUa job, which reads one line each from stdin: a language, a mode,
 * then a file name or a category link. Each mode writes its own workbook: search lines give
 * search.xlsx and list unmatched queries in not-found.txt, a category link gives category.xlsx
 * with variants tied by parent, and a links file gives links.xlsx in the chosen language. A
 * missing input file ends the run with exit code 1 and a message.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ValsatroTest {
    private val main = "valsatro.ValsatroUa"

    @Test
    fun `search lines give search xlsx with their queries and not-found txt`() {
        val run = Jobs.run(main, stdin = "ua\nsearch\nsearch.txt\n", inputs = listOf("search.txt"))
        val rows = run.xlsx("search.xlsx")
        assertEquals(listOf("Крісло Лофт", "Стіл Нордік 120", "Стіл Нордік 140"), rows.map { it["name"] })
        assertEquals("крісло", rows[0]["Поисковые запросы"])
        // The 140 cm table matches two queries, so both appear in its row, joined by "; " in the
        // order they were read.
        assertEquals("крісло; stil", rows[2]["Поисковые запросы"])
        assertEquals("Меблі/Крісла", rows[0]["category"])
        assertEquals("Мʼяке крісло", rows[0]["description"])
        assertEquals("4200", rows[0]["price"])
        assertEquals("Сірий", rows[0]["Колір"])
        assertEquals("xyz", run.text("not-found.txt").trim())
    }

    @Test
    fun `category pages give one product per offer tied by parent`() {
        val rows = Jobs.run(main, stdin = "ua\ncategory\nhttps://valsatro.ua/uk/mebli.html\n").xlsx("category.xlsx")
        assertEquals(listOf("KR-1", "ST-120", "ST-140"), rows.map { it["sku"] })
        // The first variant of a group carries its own sku as parent, while a lone product's
        // parent is left empty.
        assertEquals(listOf("", "ST-120", "ST-120"), rows.map { it["parent"] })
        val b = rows[2]
        assertEquals("https://valsatro.ua/i/s3.jpg;https://valsatro.ua/i/s.jpg;https://valsatro.ua/i/s2.jpg", b["images"])
        assertEquals("https://valsatro.ua/i/s2.jpg", rows[1]["main image"])
        assertEquals("140 см", b["Розмір"])
        assertEquals("N-140", b["Артикул"])
        assertEquals("Дуб", b["Матеріал"])
        assertEquals("7900", b["price"])
    }

    @Test
    fun `links are switched to ru and read once`() {
        val rows = Jobs.run(main, stdin = "ru\nlinks\nvalsatro-links.txt\n", inputs = listOf("valsatro-links.txt")).xlsx("links.xlsx")
        assertEquals(listOf("Кресло Лофт", "Стол Нордик 120", "Стол Нордик 140"), rows.map { it["name"] })
        assertEquals("https://valsatro.ua/ru/krislo.html", rows[0]["link"])
        assertEquals("https://valsatro.ua/ru/stil.html", rows[1]["link"])
        assertEquals("120 см", rows[1]["Размер"])
    }

    @Test
    fun `a missing file stops the run`() {
        val run = Jobs.run(main, stdin = "ua\nlinks\nnope.txt\n")
        assertEquals(1, run.exit)
        assertTrue("Файл не найден" in run.out)
    }
}
