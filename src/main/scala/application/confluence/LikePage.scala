/*
 * Load simulation that feeds each virtual user a random row of Confluence_Pages.csv and stores its
 * URL-encoded page-title in the session. It then runs viewAConfluencePage and
 * Confluence.postPageLikes as one timed group, and the run fails above 5% failed requests.
 */
package application.confluence

import java.net.URLEncoder

import io.gatling.core.Predef._
import io.gatling.core.structure.ScenarioBuilder
import scala.concurrent.duration._

class LikePage extends Simulation with Confluence {

  def randomID(): Int = {
    scala.util.Random.nextInt(Int.MaxValue)
  }

  val csvFeeder = csv("Confluence_Pages.csv").random

  val likeAPage: ScenarioBuilder = scenario("Like a confluence page")
    .feed(csvFeeder)
    .exec { session =>
      val pageTitle = session("page-title").as[String]
      // Form encoding turns spaces into plus signs, so "My Page" is stored as "My+Page".
      val enPageName = URLEncoder.encode(pageTitle, "UTF-8")
      session.set("encodedPageName", enPageName)
    }
    .group("Confluence - Like Page") {
      exec(viewAConfluencePage)
        .exec(Confluence.postPageLikes)
    }

  var testName = "Like a confluence page"

  setUp(
    likeAPage.inject(
      nothingFor(5 seconds),
      heavisideUsers(numberOfUsers) during (durationInSeconds)
    )
  ).protocols(httpProtocol).assertions(global.failedRequests.percent.lte(5))
}
