/*
 * Gatling load test in which each virtual user takes a random CSV row, stores its page title
 * URL-encoded as pageTitle, then runs the Confluence CQL search.
 */
package application.confluence

import java.net.URLEncoder

import scala.concurrent.duration._
import scala.util.Random

import io.gatling.core.Predef._
import io.gatling.http.Predef._

class SearchPage extends Simulation with Confluence {
  val csvFeeder = csv("Confluence_Pages.csv").random
			
	def randomID() = {
	  Random.nextInt(Int.MaxValue)
	}

	val searchAPage = scenario("Search a confluence page")
	.feed(csvFeeder)
  .exec(session => {
    val pageTitle = session("page-title").as[String]
    // Spaces become plus signs, so "Team Notes" is stored as "Team+Notes".
    val enPageName = URLEncoder.encode(pageTitle, "UTF-8")
    session.set("pageTitle", enPageName)
  })
	.group("Confluence - Search Page") {
	  exec(Confluence.getCQLSearch)
	}
  var testName = "Search a confluence page"
	// Users start along a Heaviside ramp after five idle seconds, and the run fails if over 5% of
	// requests fail.
	setUp(searchAPage.inject(nothingFor(5 seconds), heavisideUsers(numberOfUsers) during (durationInSeconds))).protocols(httpProtocol)
	.assertions(global.failedRequests.percent.lte(5))
}
