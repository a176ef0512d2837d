/*
 * Gatling load test in which each virtual user takes a page title from a random CSV row, views
 * that page, loads it for editing, saves the edit and views it again, all inside one timed group.
 */
package application.confluence

import java.net.URLEncoder

import io.gatling.core.Predef._
import io.gatling.http.Predef._

import scala.concurrent.duration._

class EditPage extends Simulation with Confluence {

  val csvFeeder = csv("Confluence_Pages.csv").random

  val editAPage = scenario("Edit a confluence page")
      .feed(csvFeeder)
      .exec((session: Session) => {
        // Requires a page-title column; for example "My Page" is kept raw as pageName and stored
        // as "My+Page" in encodedPageName.
        val pageTitle = session("page-title").as[String]
        val enPageName = URLEncoder.encode(pageTitle, "UTF-8")
        session.set("encodedPageName", enPageName).set("pageName", pageTitle)
      })
      .group("Confluence - Edit Page") {
        exec(viewAConfluencePage)
          .exec(
              Confluence.getPageContent.resources(
                Confluence.getJiraAnywhereServers,
                Confluence.postStartHeartBeatActivityWithID,
                Confluence.getContent,
                Confluence.getShortcutLinkConfig,
                Confluence.getContentLabels
              )
          )
          .exec(
            Confluence.putEditedContent.resources(Confluence.postStopHeartBeatActivity)
          )
          .exec(viewAConfluencePage)
      }

  var testName = "Edit a confluence page"

  // After a 5-second pause, users arrive along a Heaviside curve; over 5 percent failed requests
  // fails the run.
  setUp(editAPage.inject(nothingFor(5 seconds),
    heavisideUsers(numberOfUsers) during (durationInSeconds))
  ).protocols(httpProtocol)
    .assertions(
      global.failedRequests.percent.lte(5)
    )
}
