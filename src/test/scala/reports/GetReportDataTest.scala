package reports

import java.nio.file.{Files, Path}

import org.junit.Assert.assertEquals
import org.junit.Test

class GetReportDataTest {

  private val root = Files.createTempDirectory("reports")

  // One Gatling result folder: the last group under "contents" is the operation.
  private def run(folder: String, description: String, operation: String, mean: Int, percentile95: Int): Path = {
    val js = Files.createDirectories(root.resolve(folder).resolve("js"))
    Files.write(js.resolve("assertions.json"), s"""{"description":"$description","assertions":[]}""".getBytes)
    Files.write(js.resolve("stats.json"), (s"""{"name":"Global Information","stats":{"name":"Global Information"},""" +
      s""""contents":{"group":{"stats":{"name":"$operation","meanResponseTime":{"total":$mean},"percentiles3":{"total":$percentile95}}}}}""").getBytes)
    Files.write(root.resolve(folder).resolve("index.html"), "<html></html>".getBytes)
  }

  private def report(app: String, name: String) = {
    val destination = Files.createDirectories(root.resolve("out-" + app))
    Seq("rp" -> root.toString, "reportDestination" -> destination.toString, "app" -> app, "userCount" -> "3", "timeInSeconds" -> "60")
      .foreach { case (key, value) => System.setProperty(key, value) }
    GetReportData.main(Array())
    new String(Files.readAllBytes(destination.resolve(name)))
  }

  @Test
  def writesTheFourDataFilesFromTheReportFolders(): Unit = {
    val html = Seq(run("a1", "Run A", "Login", 100, 150), run("a2", "Run A", "Search", 200, 250),
      run("b", "Run B", "Login", 110, 160), run("c", "Baseline-Run-1", "Login", 120, 170))

    assertEquals("var array = [['Operations','Run A','Run B'],['Login',100,110],['Search',200,null]];    " +
      "var lineChartArray = [['Run A',100,200],['Run B',110,null]];", report("jira", "mean-data.js"))
    assertEquals("var array = [['Operations','Run A','Run B'],['Login',150,160],['Search',250,null]];    " +
      "var lineChartArray = [['Run A',150,250],['Run B',160,null]];", report("jira", "percentile-data.js"))
    assertEquals("var array = [['Operations','Baseline-Run-1'],['Login',120],['Search',null]];    " +
      "var lineChartArray = [['Baseline-Run-1',120,null]];", report("jira", "variance-data.js"))

    val tail = "var userLoad = '3';        var durationInSecond = '60';        var operationsArray = ['Login','Search'];        " +
      html.mkString("var htmlReportLocations = ['", "','", "'];")
    assertEquals("var baseUrl = 'http://localhost:8080';           var appVersion = 'stand-in 1.0';           " +
      "var projectsCount = '3';           var issueCount = '6';           " + tail, report("jira", "misc-data.js"))
    assertEquals("var baseUrl = 'http://localhost:8080';           var appVersion = 'stand-in 1.0';           " +
      " " * 22 + tail, report("confluence", "misc-data.js"))
  }

  @Test
  def anOperationOfTheVarianceRunsAloneStillGetsARowInEveryChart(): Unit = {
    run("a", "Run A", "Login", 100, 150)
    run("b", "Baseline-Run-1", "Logout", 120, 170)
    assertEquals("var array = [['Operations','Run A'],['Login',100],['Logout',null]];    " +
      "var lineChartArray = [['Run A',100,null]];", report("jira", "mean-data.js"))
  }
}
