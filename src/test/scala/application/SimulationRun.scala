package application

import java.nio.file.{Files, Paths}

import io.gatling.app.Gatling
import io.gatling.core.config.GatlingPropertiesBuilder
import stubs.StandIn

import scala.collection.JavaConverters._

/** Runs a simulation in-process, as gatling:test runs it, against the in-process stand-in. */
object SimulationRun {

  lazy val port: Int = StandIn.start(0)

  /** True when Gatling passes a run of 3 users over a second in which no request or group failed. */
  def passes(simulation: Class[_]): Boolean = {
    Seq("baseUrl" -> s"http://localhost:$port", "userCount" -> "3", "timeInSeconds" -> "1")
      .foreach { case (key, value) => System.setProperty(key, value) }
    val results = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "gatling")
    val status = Gatling.fromMap(new GatlingPropertiesBuilder().simulationClass(simulation.getName)
      .resultsDirectory(results.toString).noReports().build)
    val log = Files.walk(results).iterator.asScala.filter(_.endsWith("simulation.log"))
      .flatMap(Files.readAllLines(_).asScala).toList
    status == 0 && log.exists(_.startsWith("REQUEST")) &&
      !log.exists(line => line.startsWith("ERROR") || line.split("\t").contains("KO"))
  }
}
