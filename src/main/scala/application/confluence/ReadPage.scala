/*
 * Load simulation that gives each virtual user a random row of Confluence_Pages.csv and stores its
 * URL-encoded page-title. It then times viewAConfluencePage alone as one group, starting users
 * after five idle seconds and failing the run above 5% failed requests.
 */
package application.confluence

import java.net.URLEncoder

import io.gatling.core.Predef._
import io.gatling.core.structure.ScenarioBuilder
import io.gatling.http.Predef._

import scala.concurrent.duration._

class ReadPage extends Simulation with Confluence {

  def randomID(): Int = {
    scala.util.Random.nextInt(Int.MaxValue)
  }

  val csvFeeder = csv("Confluence_Pages.csv").random

  val readAPage: ScenarioBuilder = scenario("Read a confluence page")
    .feed(csvFeeder)
    .exec { session =>
      val pageTitle = session("page-title").as[String]
      val enPageName = URLEncoder.encode(pageTitle, "UTF-8")
      // Gatling sessions are immutable, so the copy returned by set must be the function's result
      // for encodedPageName to persist.
      session.set("encodedPageName", enPageName)
    }
    .group("Confluence - Read Page") {
      exec(viewAConfluencePage)
    }

  var testName = "Read a confluence page"

  setUp(
    readAPage.inject(
      nothingFor(5 seconds),
      heavisideUsers(numberOfUsers) during (durationInSeconds)
    )
  ).protocols(httpProtocol).assertions(global.failedRequests.percent.lte(5))
}
