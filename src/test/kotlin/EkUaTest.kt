/*
 * Checks the browser-driven parser two ways. The first test runs its main class with a links file
 * and a driver executable as inputs, then fails if the process named in the run folder's pid file
 * is still alive. It then checks a multi-line description and ";"-joined multi-value specs in the
 * sheet. The second test serves a local redirect chain, /a to /b by 302 and /b to /c by 301, and
 * expects getFinalURL to return the last URL. Loading EkUa starts a driver from the working
 * folder, so a link to it is created there first and removed in finally.
 */
import com.sun.net.httpserver.HttpServer
import ek.EkUa
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class EkUaTest {
    // Ends the chromedriver the wrapper left, and what it still runs, where no driver was quit.
    private fun stop(pid: File) = ProcessHandle.of(pid.readText().trim().toLong()).ifPresent { p ->
        p.descendants().forEach { it.destroy() }
        p.destroy()
    }

    @Test
    fun `links read in Chrome, via table view and bookmark page, become rows of ek xlsx`() {
        val run = Jobs.run("ek.EkUa", inputs = listOf("links.txt", "chromedriver"))
        val pid = File(run.dir, "chromedriver.pid")
        // Whether the process is alive is read before stop, since stop ends it and would hide the
        // result.
        val left = ProcessHandle.of(pid.readText().trim().toLong()).isPresent
        stop(pid)
        assertFalse(left, "chromedriver outlived ek.EkUa")
        val (a, b) = run.xlsx("ek.xlsx")
        assertEquals("Seiko SNK809", a["name"])
        assertEquals("Годинники/Seiko", a["category"])
        assertEquals("https://ek.ua/jpg/809a.jpg;https://ek.ua/jpg/809b.jpg", a["images"])
        assertEquals("Механічний годинник\nСталевий корпус", a["description"])
        assertEquals("Чорний", a["Колір"])
        assertEquals("Сталь;Скло", a["Матеріал"])
        assertEquals("+", a["Водозахист"])
        assertEquals("7S26", a["Калібр"])
        assertEquals("Seiko SRPD55", b["name"])
        assertEquals("https://ek.ua/jpg/55.jpg", b["images"])
        assertEquals("4R36", b["Калібр"])
    }

    @Test
    fun `getFinalURL follows a 302 and a 301 to the page that answers`() {
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { x ->
            val hop = mapOf("/a" to (302 to "/b"), "/b" to (301 to "/c"))[x.requestURI.path]
            hop?.let { x.responseHeaders.add("Location", base + it.second) }
            // A length of -1 sends no body; a path without a hop answers 200.
            x.sendResponseHeaders(hop?.first ?: 200, -1)
            x.close()
        }
        server.start()
        // EkUa's object starts its driver from ./chromedriver as it loads: the project root here.
        val link = Files.createSymbolicLink(File("chromedriver").toPath(), File("stubs/chromedriver").absoluteFile.toPath())
        try {
            Jobs.hashCode() // the stand-in is Jobs' to start and stop; stubs/start then readies Chrome
            check(ProcessBuilder("stubs/start").inheritIO().start().waitFor() == 0)
            assertEquals(URL("$base/c"), EkUa.getFinalURL(URL("$base/a")))
        } finally {
            // The link is removed even when the assertion fails; createSymbolicLink throws if the
            // link already exists.
            Files.delete(link)
            server.stop(0)
            stop(File("chromedriver.pid"))
            File("chromedriver.pid").delete()
        }
    }
}
