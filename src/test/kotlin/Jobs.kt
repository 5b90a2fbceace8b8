import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory

/** What a program left in its working folder, and its exit code and output. */
class Run(val dir: File, val exit: Int, val out: String) {
    fun text(name: String) = File(dir, name).readText()

    /** The first sheet's rows, each keyed by the header row. */
    fun xlsx(name: String): List<Map<String, String>> = WorkbookFactory.create(File(dir, name)).use { book ->
        val rows = book.getSheetAt(0).map { row -> row.map { DataFormatter().formatCellValue(it) } }
        rows.drop(1).map { rows[0].zip(it).toMap() }
    }
}

/** Starts a program the way its users do (stubs/run), against the stand-in shops, in a fresh folder. */
object Jobs {
    private val root = File("").absoluteFile

    init {
        val pid = File(root, "target/stub/pid").also { it.delete() }
        check(ProcessBuilder("$root/stubs/start").inheritIO().start().waitFor() == 0)
        // Stops the stand-in when this run started it.
        if (pid.exists()) Runtime.getRuntime().addShutdownHook(Thread { ProcessHandle.of(pid.readText().trim().toLong()).ifPresent { it.destroy() } })
    }

    fun run(main: String, vararg args: String, stdin: String = "", inputs: List<String> = emptyList(), seconds: Long = 120): Run {
        val dir = Files.createTempDirectory("job").toFile()
        inputs.forEach { File(root, "stubs/input/$it").let { from -> from.copyTo(File(dir, it)).setExecutable(from.canExecute()) } }
        val log = File(dir, "out.log")
        val process = ProcessBuilder(listOf("$root/stubs/run", main) + args).directory(dir)
            .redirectErrorStream(true).redirectOutput(log).start()
        process.outputStream.use { it.write(stdin.toByteArray()) }
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) process.destroyForcibly()
        return Run(dir, process.waitFor(), log.readText())
    }
}
